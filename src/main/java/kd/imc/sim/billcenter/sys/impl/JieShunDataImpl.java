/*
 * Pulls uninvoiced parking-fee orders for one voucher number from an external system's database
 * into the bill-center entity, then returns the bill-center records still open for invoicing.
 * getData first syncs over JDBC: it selects uninvoiced rows by voucher number, drops rows charged
 * on or before a configured limit date, and creates or overwrites bill-center records whose status
 * is still unpushed and uninvoiced. It then reloads records by voucher number and system code,
 * classifies them by invoice and push status, and formats only the open ones as BillVo entries.
 * After invoicing, dealUpdateOpenInvoiceStatus marks the external row invoiced by order id. Push
 * callbacks are routed to a log service by payload key.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.JieShunOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.billcenter.util.JdbcUtil;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 用于处理捷顺接入票据中心的发票数据 主入口
 */
public class JieShunDataImpl implements ExternalSystemsDataService {

    private static final Log logger = LogFactory.getLog(JieShunDataImpl.class);

    /**
     * 捷顺接入票据中心的数据
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        // Result list; it ends up holding either one BillErrorVo explaining why nothing can be
        // invoiced, or the formatted open bills, or nothing.
        List<BillVo> applyBillList = new ArrayList<>();

        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");

        logger.info("JieShunDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);

        // Validation runs before any database access; the literal "{}" counts as empty content,
        // and systemCode, possibly empty, is passed as the error argument.
        if (StringUtils.isEmpty(systemCode) || StringUtils.isEmpty(paramContent) || "{}".equals(paramContent)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }

        // 第1步、同步捷顺的数据
        dealSyncJieShunBillDataMethod(systemCode, paramContent);

        // 第2步、查询账单中心是否存在该数据
        String voucherNo = getBillNoParamMethod(paramContent);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The lookup matches the "billNo" value of paramContent against voucher_no, the same
        // column the sync writes from VOUCHER_NO. It runs even when the sync failed, because sync
        // exceptions are only logged.
        QFilter qFilter = new QFilter("voucher_no", "=", voucherNo).and("system_code", "=", systemCode);
        DynamicObjectCollection dynamicObjectCollection = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(qFilter);
        // An empty result means neither this sync nor an earlier one stored anything for this
        // voucher and system pair.
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            String errorMsg = String.format(ResManager.loadKDString("当前查询的车牌号:%1$s，未找到相关的订单数据！",
                    "JieShunDataImpl_4", "imc-sim-service", new Object[]{}), voucherNo);
            throw new KDBizException(errorMsg);
        }

        int size = dynamicObjectCollection.size();
        logger.info("JieShunDataImpl， size:{}", size);

        int finishedNum = 0;
        int processNum = 0;
        int unFinishNum = 0;

        List<DynamicObject> unFinishedList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // 下推状态
            String push_status = dynamicObject.getString("pushstatus");
            String billno = dynamicObject.getString("billno");
            // 开票状态
            String invoice_status = dynamicObject.getString("invoice_status");
            // Finished needs invoice status "1" or "5" together with push status "1". Statuses "2"
            // or "7" count as in process whatever the push status. Everything else is open, so
            // status "1" with push status "-1" lands in the open list.
            boolean flag = ("1".equals(invoice_status) || "5".equals(invoice_status)) && "1".equals(push_status);
            logger.info("JieShunDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态：{}, flag:{}", billno, invoice_status, push_status, flag);
            if (flag) {
                finishedNum++;
            } else if ("2".equals(invoice_status) || "7".equals(invoice_status)) {
                processNum++;
            } else {
                unFinishNum++;
                unFinishedList.add(dynamicObject);
            }
        }

        logger.info("JieShunDataImpl, finishedNum:{}, processNum:{}, unFinishNum:{}", finishedNum, processNum, unFinishNum);
        // An error entry with failNum 1 is returned only when every record is finished or every
        // record is in process. A mix such as 2 finished and 1 in process has no open records and
        // returns an empty list.
        if (size == finishedNum) {
            BillErrorVo billErrorVo = new BillErrorVo();
            String errorMsg = String.format(ResManager.loadKDString("当前查询的车牌号:%1$s订单数据，已经完成开票！",
                    "JieShunDataImpl_0", "imc-sim-service", new Object[]{}), voucherNo);
            billErrorVo.setErrorMsg(errorMsg);
            billErrorVo.setFailNum(1);
            applyBillList.add(billErrorVo);
            return applyBillList;
        } else if (size == processNum) {
            BillErrorVo billErrorVo = new BillErrorVo();
            String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!",
                    "JieShunDataImpl_2", "imc-sim-service", new Object[]{});
            billErrorVo.setErrorMsg(errorMsg);
            billErrorVo.setFailNum(1);
            applyBillList.add(billErrorVo);
            return applyBillList;
        } else if (unFinishNum > 0) {
            // Only the open records are passed on; the finished and in-process ones are ignored
            // once counted.
            dealGetJieShunOrderDataMethod(unFinishedList, paramContent, applyBillList);
        }

        return applyBillList;
    }

    /**
     * 获取捷顺停车的订单数据，进行校验
     */
    private void dealGetJieShunOrderDataMethod(List<DynamicObject> unFinishedList, String paramContent, List<BillVo> applyBillList) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Each open record is checked and, if allowed, formatted by the common service, which
        // appends its BillVo entries to the shared result list.
        for (DynamicObject dynamicObject : unFinishedList) {
            String billNo = dynamicObject.getString("billno");
            // 第2步、判断当前日期和开票日期之间超过了30个日期
            boolean isMoreThanFlag = dealRecentlyOrderDataMethod(dynamicObject);

            // 第3步、判断批量开票，判断一批发票数据是否被一个人进行开票
            boolean opKey = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
            logger.info("dealCreateBillCenterDataMethod, JieShunDataImpl, billNo:{}, isMoreThanFlag:{}, opKey:{}",
                        billNo, isMoreThanFlag, opKey);
            // A record is skipped only when it is older than 30 days and the operator-key check
            // also returns true; if either is false it is formatted. The key check is repeated for
            // every record with the same paramContent.
            if (!(isMoreThanFlag && opKey)) {
                billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
                // 将商品编码 设置到 textField2中
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
                String parkName = "";
                // The first item row's product_code holds the park name, because
                // dealCreateBillItemDataMethod stores it there when the record is synced.
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    DynamicObject itemObject = dynamicObjectCollection.get(0);
                    parkName = itemObject.getString("product_code");
                }
                // The loop runs over the whole result list, not just this record's entries, so
                // after the outer loop every BillVo carries the park name of the last formatted
                // record.
                for (BillVo billVo : applyBillList) {
                    billVo.setTextField2(parkName);
                }
            }
        }
    }

    /**
     * 校验开票日期和当前日期之间是否超过30天
     */
    private boolean dealRecentlyOrderDataMethod(DynamicObject dynamicObject) {
        Date nowDate = new Date();
        String billNo = dynamicObject.getString("billno");
        // The bill date is preferred; createtime is the fallback for records saved without one.
        Date end_date = dynamicObject.getDate("bill_date");
        if (end_date == null) {
            end_date = dynamicObject.getDate("createtime");
        }

        int disDays = DateUtils.timeDifferenceDay(end_date, nowDate);
        logger.info("JieShunDataImpl, dealRecentlyOrderDataMethod, billNo:{}, disDays:{}", billNo, disDays);
        // The check is strictly greater than 30, so a day difference of exactly 30, as computed by
        // DateUtils, still counts as recent.
        return disDays > 30;
    }

    /**
     * 同步捷顺的停车数据
     */
    private void dealSyncJieShunBillDataMethod(String systemCode, String paramContent) {
        // The resources are declared outside the try block so the finally block can close
        // whichever of them were opened.
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = JdbcUtil.getConnection(systemCode);
            String sql = getSQLMethod();
            statement = connection.prepareStatement(sql);
            String voucherNo = null;
            // getData has already rejected empty content, so on that path the single VOUCHER_NO
            // placeholder is always bound.
            if (StringUtils.isNotEmpty(paramContent)) {
                voucherNo = getBillNoParamMethod(paramContent);
                statement.setString(1, voucherNo);
            }

            // 执行查询操作
            resultSet = statement.executeQuery();
            // 进行实体转换
            List<JieShunOrderVO> jieShunOrderVOList = dealFormatJieShunOrderMethod(resultSet);
            logger.info("JieShunDataImpl,转换成捷顺订单对象列表是:{}", jieShunOrderVOList.size());

            // With no matching uninvoiced rows, existing bill-center data is left untouched.
            if (jieShunOrderVOList.size() == 0) {
                return;
            }

            // 第3步：判断开票类型，筛选需要开的发票列表   需要开的开票 和 不需要开票
            List<JieShunOrderVO> needOpenInvoiceList = new ArrayList<>(jieShunOrderVOList.size());
            List<JieShunOrderVO> notNeedOpenInvoiceList = new ArrayList<>(jieShunOrderVOList.size());
            // The rows are split on their INVOICED text, although the query has already limited
            // them to INVOICED=0.
            dealGetNeedOpenInvoiceListMethod(jieShunOrderVOList, needOpenInvoiceList, notNeedOpenInvoiceList);
            // needOpenInvoiceList feeds the limit-date check and save; notNeedOpenInvoiceList is
            // only checked for being non-empty.
            logger.info("需要开票的捷顺停车的订单数据:{}", needOpenInvoiceList.size());

            // Step4、保存到账单中心
            if (needOpenInvoiceList.size() > 0) {
                // 增加校验对开票时间晚于系统设置日期的才进行后续流程
                List<JieShunOrderVO> jieShunOrderList = dealCheckNoPullBillDataMethod(needOpenInvoiceList, systemCode);
                //保存到账单中心
                dealCreateBillCenterDataMethod(jieShunOrderList, systemCode, paramContent);
            } else if (needOpenInvoiceList.size() == 0 && notNeedOpenInvoiceList.size() > 0) {
                // 都是不需要开票的发票数据
            }

        } catch (Exception e) {
            // Any failure in query, parsing or save is logged by message only and not rethrown, so
            // getData carries on with whatever is already stored.
            String errorMsg = e.getMessage();
            logger.error("查询捷顺数据，保存入账单中心出现异常:{}", errorMsg);
        } finally {
            // 记得释放这些资源
            JdbcUtil.close(resultSet, statement, connection);
        }
    }

    /**
     * Keeps only orders charged strictly after the system's configured limit_date. With no mapping
     * config for the system code the result is empty and nothing is saved; with a config but no
     * limit_date the input list is returned unchanged. Orders with an empty charge time are
     * dropped, and an order charged exactly at the limit date is excluded. notSaveOrderList exists
     * only for the log count.
     */
    private List<JieShunOrderVO> dealCheckNoPullBillDataMethod(List<JieShunOrderVO> needOpenInvoiceList, String systemCode) {
        List<JieShunOrderVO> jieShunOrderList = new ArrayList<>(needOpenInvoiceList.size());
        List<JieShunOrderVO> notSaveOrderList = new ArrayList<>(needOpenInvoiceList.size());
        QFilter qFilter = new QFilter("number", "=", systemCode);

        SimClassMappingService simClassMappingService = new SimClassMappingService();
        DynamicObject simClassMappingCfg = simClassMappingService.getInterfaceByCondition(qFilter);
        if (simClassMappingCfg != null) {
            Date limitDate = simClassMappingCfg.getDate("limit_date");
            if (limitDate == null) {
                logger.info("dealCheckNoPullBillDataMethod, needOpenInvoiceList大小:{}", needOpenInvoiceList.size());
                return needOpenInvoiceList;
            }

            for (JieShunOrderVO jieShunOrderVO : needOpenInvoiceList) {
                String chargeTime = jieShunOrderVO.getChargeTime();
                if (StringUtils.isNotEmpty(chargeTime)) {
                    Date chargeDate = DateUtils.stringToDate(chargeTime);
                    if (chargeDate.compareTo(limitDate) <= 0) {
                        notSaveOrderList.add(jieShunOrderVO);
                    } else {
                        jieShunOrderList.add(jieShunOrderVO);
                    }
                }
            }
        }

        logger.info("dealCheckNoPullBillDataMethod, jieShunOrderList:{}, notSaveOrderList:{}", jieShunOrderList.size(), notSaveOrderList.size());
        return jieShunOrderList;
    }

    /**
     * Reads the "billNo" key of the JSON content and returns null if the key is absent; malformed
     * JSON makes fastjson throw.
     */
    private String getBillNoParamMethod(String paramContent) {
        JSONObject subObject = JSONObject.parseObject(paramContent);
        String voucherNo = subObject.getString("billNo");
        return voucherNo;
    }

    /**
     * Creates one bill-center record per order, keyed by ORDER_ID as billno plus the system code.
     * An existing record is overwritten only while its invoice status is "0" and its push status
     * is "-1", so records already pushed or invoiced stay as they are. flag is only used for
     * logging.
     */
    private void dealCreateBillCenterDataMethod(List<JieShunOrderVO> needOpenInvoiceList, String systemCode, String paramContent) {
        for (JieShunOrderVO jieShunOrderVO : needOpenInvoiceList) {
            boolean flag = false;
            String billNo = jieShunOrderVO.getOrderId();
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemSource:{}", billNo, systemCode);
            QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);

            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
            if (dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
            } else {
                flag = true;
                // The skip uses OR: either status having moved on, for example push status "1"
                // with invoice status "0", protects the record.
                if (!"0".equals(dynamicObject.getString("invoice_status")) || !"-1".equals(dynamicObject.getString("pushstatus"))) {
                    logger.info("dealCreateBillCenterDataMethod, JieShunDataImpl, billNo:{} 已下推或开票，不再覆盖", billNo);
                    continue;
                }
            }
            logger.info("dealCreateBillCenterDataMethod, JieShunDataImpl, flag:{}", flag);

            // 单据头数据
            dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemCode, jieShunOrderVO);

            // 单据明细数据
            dealCreateBillItemDataMethod(dynamicObject, jieShunOrderVO);

            // Each order is saved on its own, so if a later order fails the earlier saves remain
            // and the exception reaches the sync method's catch.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 根据捷顺停车的数据生成单据明细
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, JieShunOrderVO jieShunOrderVO) {
        // A null collection means the entity metadata has no item entry, which is treated as a
        // configuration error, not as an empty bill.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null) {
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！",
                    "JieShunDataImpl_5", "imc-sim-service", new Object[]{});
            throw new KDBizException(errorMsg);
        }

        // Clearing old rows makes a re-sync replace the items, so each order always has exactly
        // one item row.
        if (dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }

        int row = 1;
        DynamicObject itemObject = dynamicObjectCollection.addNew();
        //product_id
        itemObject.set("product_id", row);
        //product_name
        itemObject.set("product_name", ResManager.loadKDString("停车费", "JieShunDataImpl_1", "imc-sim-service", new Object[]{}));
        //product_code
        itemObject.set("product_code", jieShunOrderVO.getParkName());
        //product_type
        itemObject.set("product_type", null);
        //product_quantity
        int quantity = 1;
        // The quantity is fixed at 1, so the unit price equals the amount.
        itemObject.set("product_quantity", new BigDecimal(quantity));
        //product_amount
        Object productAmount = jieShunOrderVO.getActualMoney();
        // A null ACTUAL_MONEY becomes zero for the item amount, although the header total keeps
        // the raw value.
        if (productAmount == null) {
            productAmount = BigDecimal.ZERO;
        }
        itemObject.set("product_amount", productAmount);
        //product_price
        BigDecimal price = jieShunOrderVO.getActualMoney();
        if (price == null) {
            // The fallback divides the amount by the quantity and rounds to two places with mode 4
            // (half-up). It runs only when ACTUAL_MONEY is null, when the amount is already zero,
            // giving 0.00.
            price = (new BigDecimal(productAmount.toString())).divide(new BigDecimal(quantity)).setScale(2, 4);
        }
        itemObject.set("product_price", price);
        //avg_amount
        itemObject.set("avg_amount", productAmount);
        //tax_code
        String taxCode = jieShunOrderVO.getTaxCode();
        itemObject.set("tax_code", taxCode);
        //tax_rate
        Object taxRate = jieShunOrderVO.getTaxRate();
        if (taxRate == null) {
            taxRate = BigDecimal.ZERO;
        }
        // TAX_RATE is read as a percentage and rounded half-up to two decimals: 6 becomes 0.06,
        // and 6.5 becomes 0.065, which rounds to 0.07.
        BigDecimal tax_rate = (new BigDecimal(taxRate.toString())).divide(new BigDecimal(100)).setScale(2, 4);
        itemObject.set("tax_rate", tax_rate);
        //tax_amount
        BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, tax_rate.toString(), true);
        // The tax is computed by TaxCalcUtil from the item amount and the already rounded rate
        // string, so in the 6.5 example it uses 0.07.
        itemObject.set("tax_amount", taxAmount);
        //invoicable_switch
        itemObject.set("invoicable_switch", "1");

        Date billDate;
        String chargeTime = jieShunOrderVO.getChargeTime();
        if (StringUtils.isNotEmpty(chargeTime)) {
            // The consume time matches the header bill_date: the charge time when present,
            // otherwise the time of the sync.
            billDate = DateUtils.stringToDate(chargeTime);
        } else {
            billDate = new Date();
        }
        itemObject.set("consume_time", billDate);
        //folio_no/tc_group
        itemObject.set("folio_no", null);
        itemObject.set("tc_group", null);

        //tax_no
        String taxNo = jieShunOrderVO.getTaxNum();
        // The seller tax number is also the split key and is used below to resolve the
        // organization.
        itemObject.set("tax_no", taxNo);
        // splitkey, 默认存储 taxNo
        itemObject.set("splitkey", taxNo);

        DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        //orgid
        itemObject.set("orgid", orgObject);
        //itemtype
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The item type is looked up by tax classification code, the same code that chooses the
        // invoice type below.
        DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
        itemObject.set("itemtype", itemTypeObject);

        // The unpushed amount, tax and quantity start at the full values, and rowpushstatus "-1"
        // matches the header push status.
        itemObject.set("unpushamount", productAmount);
        itemObject.set("unpushtax", taxAmount);
        itemObject.set("unpushnum", quantity);
        itemObject.set("rowpushstatus", "-1");

        // openinvoicetype
        dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);

        String systemCode = dynamicObject.getString("system_code");
        // The apply_no copies the header system_code, so this step depends on the header having
        // been filled first.
        itemObject.set("apply_no", systemCode);

        row++;
    }

    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        //openinvoicetype
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Only the tax code goes into the special-invoice lookup; the other three arguments are
        // passed as null.
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
        // "01" is set only when a config is found and its is_special_invoice is non-blank and not
        // "0"; a missing config, a blank value or "0" all give "02".
        if (specialInvoiceObject == null) {
            itemObject.set("openinvoicetype", "02");
        } else {
            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
            // 专票开票
            if (StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
                itemObject.set("openinvoicetype", "02");
            } else {
                itemObject.set("openinvoicetype", "01");
            }
        }
    }

    /**
     * 设置单据头对应的字段值
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemCode, JieShunOrderVO jieShunOrderVO) {
        // Fills the header fields. Push status "-1" and invoice status "0" put the record back
        // into the open state that getData formats and that the overwrite check accepts.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        //billno
        dynamicObject.set("billno", billNo);
        //billstatus
        dynamicObject.set("billstatus", "C");
        //pushstatus
        dynamicObject.set("pushstatus", "-1");
        //system_code
        dynamicObject.set("system_code", systemCode);
        //system_name
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
        dynamicObject.set("system_name", systemName);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        //system
        dynamicObject.set("system", frontSystemObject);

        //org_code
        dynamicObject.set("org_code", jieShunOrderVO.getCompanyId());
        //org_name
        dynamicObject.set("org_name", jieShunOrderVO.getCompanyName());
        //org
        String taxNo = jieShunOrderVO.getTaxNum();
        // The organization is resolved from the seller tax number, the same way as on the item
        // row.
        DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        dynamicObject.set("org", orgObject);
        //custom_name
        dynamicObject.set("custom_name", null);
        //bill_create_time
        dynamicObject.set("bill_create_time", new Date());
        //createtime
        dynamicObject.set("createtime", new Date());
        //creator
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        //bill_date
        Date billDate;
        // The charge time becomes bill_date, the date dealRecentlyOrderDataMethod measures the
        // 30-day window from; without it the sync time is used.
        String sellDate = jieShunOrderVO.getChargeTime();
        if (StringUtils.isNotEmpty(sellDate)) {
            billDate = DateUtils.stringToDate(sellDate);
        } else {
            billDate = new Date();
        }
        dynamicObject.set("bill_date", billDate);
        //user_phone/remark
        dynamicObject.set("user_phone", null);
        dynamicObject.set("remark", null);
        //total_amount
        BigDecimal totalAmount = jieShunOrderVO.getActualMoney();
        // The total, invoicable and remaining amounts all start at ACTUAL_MONEY with nothing
        // invoiced; unlike the item amount, a null is stored as is.
        dynamicObject.set("total_amount", totalAmount);
        //invoicable_amount
        dynamicObject.set("invoicable_amount", totalAmount);
        //invoice_amount
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        //remain_amount
        dynamicObject.set("remain_amount", totalAmount);
        // 发票状态
        dynamicObject.set("invoice_status", "0");
        // 传入捷顺的车牌号
        dynamicObject.set("voucher_no", jieShunOrderVO.getVoucherNo());
        // begin_date, 捷顺停车特有
        dynamicObject.set("begin_date", DateUtils.stringToDate(jieShunOrderVO.getInTime()));
        // end_date, 捷顺停车特有
        dynamicObject.set("end_date", DateUtils.stringToDate(jieShunOrderVO.getChargeTime()));
        // 含税标志， 默认为是含税
        dynamicObject.set("hsbz", "1");
    }

    /**
     * 获取需要开票的是数据，以及不需要开票的数据
     */
    private void dealGetNeedOpenInvoiceListMethod(List<JieShunOrderVO> jieShunOrderVOList,
                                                  List<JieShunOrderVO> needOpenInvoiceList,
                                                  List<JieShunOrderVO> notNeedOpenInvoiceList) {
        // A row whose INVOICED is neither "0" nor "1", including null, goes into neither list.
        for (JieShunOrderVO jieShunOrderVO : jieShunOrderVOList) {
            String invoiced = jieShunOrderVO.getInvoiced();
            // 0-否, 1-是
            if ("0".equals(invoiced)) {
                needOpenInvoiceList.add(jieShunOrderVO);
            } else if ("1".equals(invoiced)) {
                notNeedOpenInvoiceList.add(jieShunOrderVO);
            }
        }
    }

    /**
     * 回传开票状态到捷顺停车数据库
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // The bill-center object is only checked for null; the system code and bill number are
        // taken from invoiceVo.
        if (dynamicObject == null) {
            logger.error("JieShunDataImpl, dealUpdateOpenInvoiceStatus, 回传开票对象为空！");
            return;
        }

        logger.info("JieShunDataImpl, dealUpdateOpenInvoiceStatus, invoiceVo：{}", SerializationUtils.toJsonString(invoiceVo));
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();

        logger.info("JieShunDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}", systemCode, billNo);
        // Both values are required: the system code picks the JDBC connection and the bill number
        // is matched against ORDER_ID.
        if (StringUtils.isEmpty(systemCode) || StringUtils.isEmpty(billNo)) {
            logger.error("请求参数为空，不能够更新捷顺停车的数据状态！");
            return;
        }

        Connection connection = null;
        PreparedStatement statement = null;

        try {
            connection = JdbcUtil.getConnection(systemCode);
            String sql = getUpdateSQLMethod();
            statement = connection.prepareStatement(sql);

            // The bill number is already known to be non-empty here, so the placeholder is always
            // bound.
            if (StringUtils.isNotEmpty(billNo)) {
                statement.setString(1, billNo);
            }
            // Setting INVOICED=1 stops the sync query from returning this order again. A count of
            // 0 rows is only logged.
            int row = statement.executeUpdate();
            logger.info("JieShunDataImpl, dealUpdateOpenInvoiceStatus, row:{}", row);
        } catch (Exception e) {
            // Update failures are logged and not rethrown, so the caller cannot tell whether the
            // external row changed.
            logger.error("更新捷顺停车的数据出现异常:{}", e.getMessage());
        } finally {
            // 记得释放这些资源
            JdbcUtil.close(null, statement, connection);
        }
    }

    /**
     * 处理推送回调的数据   审批完成，审批驳回，审批中
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();

        // The keys are checked in a fixed order: approvalResult goes to the reject handler first,
        // then approvalProcess, then approvalSuccess. A payload with none of these keys is
        // ignored.
        if (paramObject.containsKey("approvalResult")) {
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        } else if (paramObject.containsKey("approvalProcess")) {
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        } else if (paramObject.containsKey("approvalSuccess")) {
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        }
    }

    /**
     * This system supplies no QR code and always returns null.
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        return null;
    }

    /**
     * 获取捷顺停车的sql
     */
    private String getSQLMethod() {
        // The query has a single placeholder for VOUCHER_NO and returns only rows still marked
        // uninvoiced.
        String sql = "select COMPANY_ID, COMPANY_NAME,PARKNAME, ORDER_ID, VOUCHER_NO, CHARGE_TIME, " +
                "IN_TIME, ACTUAL_MONEY, AFTER_TAX_MONEY,TAX_RATE,TAX_CODE,TAX_NUM,INVOICED " +
                "from JIESHUN_TAX where VOUCHER_NO=? and INVOICED=0";
        return sql;
    }

    /**
     * 更新捷顺停车的sql
     */
    private String getUpdateSQLMethod() {
        // The update is matched on ORDER_ID, the value the sync stores as the bill-center billno.
        String sql = "update JIESHUN_TAX set INVOICED=1 where ORDER_ID=?";
        return sql;
    }

    /**
     * 进行捷顺停车的实体转换
     */
    private List<JieShunOrderVO> dealFormatJieShunOrderMethod(ResultSet resultSet) throws SQLException {
        // Maps every row of the result set by column name. The money and rate columns are read as
        // BigDecimal and may be null, and INVOICED is read as text so it can be compared with "0"
        // and "1".
        List<JieShunOrderVO> JieShunOrderVOList = new ArrayList<>(50);

        while (resultSet.next()) {
            JieShunOrderVO jieShunOrderVO = new JieShunOrderVO();
            //公司ID
            jieShunOrderVO.setCompanyId(resultSet.getString("COMPANY_ID"));
            //公司名称
            jieShunOrderVO.setCompanyName(resultSet.getString("COMPANY_NAME"));
            //停车园区名称
            jieShunOrderVO.setParkName(resultSet.getString("PARKNAME"));
            //订单编号
            jieShunOrderVO.setOrderId(resultSet.getString("ORDER_ID"));
            //车牌号
            jieShunOrderVO.setVoucherNo(resultSet.getString("VOUCHER_NO"));
            //停车结束时间
            jieShunOrderVO.setChargeTime(resultSet.getString("CHARGE_TIME"));
            //停车进场时间
            jieShunOrderVO.setInTime(resultSet.getString("IN_TIME"));
            //捷顺-设备计算-应收金额（含税）--->账单中心-含税总金额
            jieShunOrderVO.setActualMoney(resultSet.getBigDecimal("ACTUAL_MONEY"));
            //捷顺-设备计算-应收金额（不含税）--->账单中心-不含税总金额
            jieShunOrderVO.setAfterTaxMoney(resultSet.getBigDecimal("AFTER_TAX_MONEY"));
            //税率
            jieShunOrderVO.setTaxRate(resultSet.getBigDecimal("TAX_RATE"));
            //分类编码
            jieShunOrderVO.setTaxCode(resultSet.getString("TAX_CODE"));
            //纳税人识别号
            jieShunOrderVO.setTaxNum(resultSet.getString("TAX_NUM"));
            //开票状态，0-否，1-是
            jieShunOrderVO.setInvoiced(resultSet.getString("INVOICED"));

            JieShunOrderVOList.add(jieShunOrderVO);
        }

        return JieShunOrderVOList;
    }
}
