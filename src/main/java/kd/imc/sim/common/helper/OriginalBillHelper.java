/*
 * Fills in and checks invoice application bills (sim_original_bill): drawer, payee and reviewer
 * come from a drawer strategy, seller bank and address from the mapping settings for the seller
 * tax number, and detail lines are matched to goods info records. It also tells whether a bill is
 * fully issued and loads bills by id, split into pages when the id list exceeds a configured size.
 * On delete it sets the occupy status of the linked invoices (sim_vatinvoice) back to "0". For red
 * bills it first refills the caller's pair list with the blue invoice code and number pairs, then
 * adjusts the remaining red-offset amounts of the matched blue invoice lines. Both delete paths
 * find their invoices through queryInvoice.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.goodsinfo.UnitConversionHelp;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.match.BillMatchHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 申请单 property helper
 *
 */
public class OriginalBillHelper {
    private static Log LOGGER = LogFactory.getLog(OriginalBillHelper.class);

    /**
     * 设置申请单的开票人、收款人、复核人
     * 
     * @param list
     */
    public void setDrawer(List<DynamicObject> list) {
        // Each bill gets all three fields from the strategy result for its jqbh value; the bills
        // are changed in memory and not saved here.
        for (DynamicObject originalBill : list) {
            // 根据业务策略设置开票人、收款人、复核人
            DrawerInfo drawerInfo = DrawerStrategyHelper.getOriginalBillDrawerStrategy(originalBill.get("jqbh"),
                originalBill);
            originalBill.set("drawer", drawerInfo.getDrawer());
            originalBill.set("payee", drawerInfo.getPayee());
            originalBill.set("reviewer", drawerInfo.getReviewer());
        }
    }

    /**
     * 处理销方信息
     * 
     * @param bills tb_sim_original_bill
     */
    public void setSaleInfo(List<DynamicObject> bills) {
        // The whole bill list is serialized into the log, so the message grows with the batch.
        LOGGER.info(String.format("OriginalBillMappingServiceImpl sellerMapping bills:%s",
            SerializationUtils.toJsonString(bills)));

        // 遍历申请单,查询数据库,获取
        Set<String> taxNoSet = new HashSet<>(bills.size());
        // Collecting tax numbers into a set means the settings lookup runs once for the whole
        // batch, even when many bills share a seller.
        for (DynamicObject bill : bills) {
            // 申请单上的销方税号
            taxNoSet.add(bill.getString("salertaxno"));
        }
        // 销方映射信息
        Map<Object, List<DynamicObject>> settingByTaxNo = BillValidaterHelper.getSettingByTaxNo(taxNoSet);
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        for (DynamicObject bill : bills) {
            List<DynamicObject> settings = settingByTaxNo.get(bill.getString("salertaxno"));
            // Bills whose tax number has no mapping settings keep their seller bank and address as
            // they are.
            if (CollectionUtils.isEmpty(settings)) {
                // 不需要纳税人映射, 直接拦截
                continue;
            }
            // 匹配纳税人地址和银行
            billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
            // 更新映射的纳税人开户行，地址
            String salerBank = bill.getString("salerbank");
            if (StringUtils.isNotBlank(salerBank)) {
                bill.set("salerbank", salerBank);
            }
            String salerAddr = bill.getString("saleraddr");
            if (StringUtils.isNotBlank(salerAddr)) {
                bill.set("saleraddr", salerAddr);
            }
        }
    }

    /**
     * 纳税人新增申请单时商品信息匹配
     *
     * @param list
     * @return
     */
    public static Map<String, Object> setGoodsInfoMapping(List<DynamicObject> list) {
        // Uses "0" as the push match rule.
        return setGoodsInfoMapping(list, "0");
    }

    /**
     * Turns each bill into a BillVo tagged with the given match rule, checks the batch, loads
     * candidate goods info once and maps every detail line. The returned map always has "data"
     * (the BillVo list carrying the results), has "failInfo" when any line found no goods info,
     * and has "msg" when no goods info was loaded at all.
     */
    public static Map<String, Object> setGoodsInfoMapping(List<DynamicObject> list, String pushMatchRules) {
        LOGGER.info(String.format("OriginalBillHelper goodsInfoMapping bills:%s", SerializationUtils.toJsonString(list)));
        ArrayList<BillVo> bills = Lists.newArrayListWithExpectedSize(list.size());
        for (DynamicObject obj : list) {
            BillVo vo = (BillVo) DynamicObjectUtil.dynamicObject2Bean(BillVo.class, obj);
            vo.setPushMatchRules(pushMatchRules);
            bills.add(vo);
        }
        Map<String, Object> resultMap = Maps.newHashMap();
        List<String> failBillList = Lists.newArrayList();
        // This check runs after conversion, so an empty input list still throws here rather than
        // returning an empty result.
        if (CollectionUtils.isEmpty(bills)) {
            throw new KDBizException(ResManager.loadKDString("申请单数据不能为空", "OriginalBillHelper_0", "imc-sim-service"));
        }
        for (BillVo bill : bills) {
            // A single bill with a null detail list stops the whole batch before any matching is
            // done.
            if (null == bill.getBillDetail()) {
                throw new KDBizException(String.format(ResManager.loadKDString("申请单:%s明细不能为空",
                    "OriginalBillHelper_1", "imc-sim-service"), bill.getBillNo()));
            }
        }
        // The org id of the first bill is used to load goods info for the whole batch.
        Long orgId = bills.get(0).getOrgId();
        Map<String, DynamicObject> pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(orgId, bills);
        for (BillVo bill : bills) {
            List<BillDetailVo> billDetail = bill.getBillDetail();
            for (BillDetailVo detailVo : billDetail) {
                DynamicObject goodsInfo =
                    MaterialToGoodsInfoHelp.getMappingGoodsInfo(detailVo, bill.getPushMatchRules(), pushGoodsInfoData);
                if (null != goodsInfo) {
                    MaterialToGoodsInfoHelp.setDetail(detailVo, goodsInfo, bill.getFillValueRule());
                    // Unit conversion runs only after a goods info record was found and copied
                    // into the line.
                    new UnitConversionHelp().setUnitConversion(goodsInfo, detailVo);
                } else {
                    // Each failed line adds one message with its bill number and goods name, so
                    // one bill can add several entries.
                    failBillList.add(String.format(ResManager.loadKDString("单据编号：%1$s明细行：%2$s 匹配失败",
                        "OriginalBillHelper_7",
                        "imc-sim-service"), bill.getBillNo(), detailVo.getGoodsName()));
                }
            }
        }

        // An empty goods info map adds a general message on top of any per-line failures.
        if (CollectionUtils.isEmpty(pushGoodsInfoData)) {
            LOGGER.info("goodsInfoMapping 没有找到对应的开票项");
            resultMap.put("msg", ResManager.loadKDString("映射失败，没有找到对应的开票项", "OriginalBillHelper_5", "imc-sim-service"));
        }
        if (!CollectionUtils.isEmpty(failBillList)) {
            resultMap.put("failInfo", failBillList);
        }
        resultMap.put("data", bills);
        return resultMap;
    }

    /**
     * 判断申请单是否为全部已开票
     * 
     * @param billno 申请单号
     * @return 是否为全部已开票
     */
    public boolean isBillAllIssue(String billno) {
        // A blank bill number is rejected before any query runs.
        if (StringUtils.isBlank(billno)) {
            throw new MsgException(ErrorType.EMPTY_PARAM);
        }
        QFilter filter = new QFilter("billno", "=", billno);
        String fields = String.join(",", "confirmstate", "surplusamount",
            "surplustax");
        DynamicObject originalBill =
            BusinessDataServiceHelper.loadSingle("sim_original_bill", fields, filter.toArray());
        if (originalBill == null) {
            throw new MsgException(ResManager.loadKDString("查无此单据", "OriginalBillHelper_6", "imc-sim-service"));
        }
        String confirmState = originalBill.getString("confirmstate");
        // A confirm state of "0" or "1" returns false at once, whatever the remaining amounts are.
        if ("0".equals(confirmState) || "1".equals(confirmState)) {
            // 确认状态为0或1时不视为全部已开票
            return false;
        }
        BigDecimal surplusAmount = originalBill.getBigDecimal("surplusamount");
        BigDecimal surplusTax = originalBill.getBigDecimal("surplustax");
        // 剩余金额为0，或剩余金额与税额之和为0
        return surplusAmount.compareTo(BigDecimal.ZERO) == 0
            || surplusAmount.add(surplusTax).compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 删除后释放对应发票的占用状态
     * 
     * @param invalidInvoiceCodeNo 发票代码号码
     */
    public static void invalidBillDelete(List<Pair<String, String>> invalidInvoiceCodeNo) {
        // Null or empty input returns without a query.
        if (CollectionUtils.isEmpty(invalidInvoiceCodeNo)) {
            return;
        }

        DynamicObject[] invoices = queryInvoice(invalidInvoiceCodeNo);

        if (invoices.length == 0) {
            return;
        }

        // Every invoice found is released, and all of them are saved in one update.
        for (DynamicObject invoice : invoices) {
            invoice.set("occupystatus", "0");
        }
        ImcSaveServiceHelper.update(invoices);
    }

    /**
     * 红票删除，影响原发票明细已开行的已开发票金额
     * 
     * @param redBills 红字申请单
     * @param invalidInvoiceCodeNo 蓝票发票代码号码
     */
    public static void redBillDelete(List<DynamicObject> redBills, List<Pair<String, String>> invalidInvoiceCodeNo) {
        // An empty red bill list returns before the caller's pair list is cleared.
        if (CollectionUtils.isEmpty(redBills)) {
            return;
        }
        // The caller's list is emptied and refilled with one blue code and number pair per red
        // bill. Several red bills that point to one blue invoice add repeated pairs.
        invalidInvoiceCodeNo.clear();

        Map<String, DynamicObjectCollection> redBillItems = new HashMap<>(redBills.size());

        for (DynamicObject redBill : redBills) {
            invalidInvoiceCodeNo.add(Pair.of(redBill.getString("blueinvoicecode"),
                redBill.getString("blueinvoiceno")));
            // The key is code + "blueinvoicecode" + number: code "A" and number "1" give
            // "Ablueinvoicecode1". The lookup below builds the same key from the invoice, so both
            // must stay in step. Red bills for one blue invoice share one collection.
            DynamicObjectCollection collection = redBillItems
                .computeIfAbsent(redBill.getString("blueinvoicecode") + "blueinvoicecode"
                    + redBill.getString("blueinvoiceno"), k -> {
                        return new DynamicObjectCollection();
                    });
            collection.addAll(redBill.getDynamicObjectCollection("sim_original_bill_item"));
        }
        // The lock name is fixed, so every red bill delete runs the read-adjust-save below one at
        // a time. The finally block releases it, also after the early return.
        DLock lock = DLock.create("deleteRed");
        lock.lock();
        try {
            DynamicObject[] invoices = queryInvoice(invalidInvoiceCodeNo);

            if (invoices.length == 0) {
                return;
            }
            for (DynamicObject invoice : invoices) {
                // The occupy status is reset even for invoices that have no matching red items.
                invoice.set("occupystatus", "0");
                DynamicObjectCollection items = redBillItems.get(invoice.getString("invoicecode")
                    + "blueinvoicecode" + invoice.getString("invoiceno"));
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }
                // 按发票明细分组
                Map<Long, List<DynamicObject>> billItems =
                    items.stream().filter(item -> item.getLong("blueinvoiceitemid") != 0).collect(
                        Collectors.groupingBy(k -> k.getLong("blueinvoiceitemid")));

                DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
                for (DynamicObject invoiceItem : invoiceItems) {
                    // 根据发票明细行找对应的红字申请单明细
                    List<DynamicObject> billItemList = billItems.get(invoiceItem.getLong("id"));
                    if (CollectionUtils.isEmpty(billItemList)) {
                        continue;
                    }
                    // Amount and tax are summed over all red items that point to this line. With
                    // amounts 30 and 20 the sum is 50, and a remaining amount of 100 becomes 50.
                    BigDecimal amount = BigDecimal.ZERO;
                    BigDecimal tax = BigDecimal.ZERO;
                    for (DynamicObject billItem : billItemList) {
                        amount = amount.add(billItem.getBigDecimal("amount"));
                        tax = tax.add(billItem.getBigDecimal("tax"));
                    }
                    // 票面金额不为0
                    if (MathUtils.isNullOrZero(amount)) {
                        continue;
                    }
                    // 扣减剩余可红冲金额和税额
                    invoiceItem.set("itemremainredamount",
                        invoiceItem.getBigDecimal("itemremainredamount").subtract(amount));
                    invoiceItem.set("itemremainredtax",
                        invoiceItem.getBigDecimal("itemremainredtax").subtract(tax));
                }
            }
            // The changed invoices are saved while the lock is still held.
            ImcSaveServiceHelper.update(invoices);
        } finally {
            lock.unlock();
        }

    }

    /**
     * 根据发票代号查询发票
     * 
     * @param invoiceCodeNoList 发票代号
     * @return 发票数据
     */
    public static DynamicObject[] queryInvoice(List<Pair<String, String>> invoiceCodeNoList) {
        // The seed condition gives the OR chain a starting filter. With an empty list, only that
        // seed condition is queried.
        QFilter qFilter = new QFilter("invoicecode", "=", "-1").and(
            new QFilter("invoiceno", "=", "-1"));
        for (Pair<String, String> invoiceCodeNo : invoiceCodeNoList) {
            qFilter.or(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCodeNo.getKey(), invoiceCodeNo.getValue()));
        }

        // Only these fields are loaded, so callers that save the result only change the fields
        // listed here.
        return BusinessDataServiceHelper.load("sim_vatinvoice",
            String.join(",", "occupystatus", "billstatus", "invoicecode",
                "invoiceno", "itemremainredamount", "itemremainredtax"),
            qFilter.toArray());
    }

    /**
     * 通过ids查询申请单
     *
     * @param billIds
     * @return
     */
    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds) {
        // A blank field list means every property of the bill is loaded.
        return queryOriginalbillsByIds(billIds, "", "");
    }

    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds, String orderBy) {
        return queryOriginalbillsByIds(billIds, "", orderBy);
    }

    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds, String fields, String orderBy) {
        //全部字段
        if (StringUtils.isBlank(fields)) {
            fields = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
        }


        // The page size comes from configuration. When it is 0 or less, or the ids fit in one
        // page, a single query is used.
        int size = BigDecimalUtil.transDecimal(
                ImcConfigUtil.getValue("sim_orginal_bill_query", "sim_orginal_bill_query_size"))
                .intValue();
        if (size > 0 && billIds.length > size) {
            long start = System.currentTimeMillis();

            // 分页查询
            int group = (billIds.length + size - 1) / size;
            // Each page is collected into a set, so ids repeated within one page are queried once.
            List<Set<Object>> idSetList =
                Stream.iterate(0, i -> ++i).limit(group)
                    .map(i -> Arrays.stream(billIds).skip(i * size).limit(size).collect(Collectors.toSet()))
                    .collect(Collectors.toList());
            List<DynamicObject> billList = new ArrayList<>(16);
            for (Set<Object> billIdSet : idSetList) {
                DynamicObject[] dataArray ;
                // The sort order applies inside each page only. Pages are appended in id-list
                // order, so the combined result is not sorted as a whole.
                if (StringUtils.isBlank(orderBy)) {
                    dataArray = BusinessDataServiceHelper.load("sim_original_bill"
                          , fields, new QFilter("id", "in", billIdSet).toArray());
                } else {
                    dataArray = BusinessDataServiceHelper.load("sim_original_bill"
                            , fields, new QFilter("id", "in", billIdSet).toArray(), orderBy);
                }
                // A null page result is skipped, not added.
                if (dataArray != null) {
                    Collections.addAll(billList, dataArray);
                }
            }

            // Logs the total id count, the number of pages and the elapsed milliseconds.
            LOGGER.info("查询开票申请单数量:" + billIds.length + ",分页:" + group + ",耗时:" + (System.currentTimeMillis() - start));

            return billList.toArray(new DynamicObject[0]);
        }

        if (StringUtils.isBlank(orderBy)) {
            return BusinessDataServiceHelper.load("sim_original_bill", fields,
                    new QFilter("id", "in", billIds).toArray());
        }
        return BusinessDataServiceHelper.load("sim_original_bill", fields,
                new QFilter("id", "in", billIds).toArray(), orderBy);
    }

}
