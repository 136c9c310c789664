/*
 * Writes invoice results back to bill-center records (sim_isomerism_bill_data) and pushes invoice
 * status to external systems. The callbackByOpType entry point starts from one application bill.
 * It reaches the bill-center records through the tracker and then either fills in or cancels the
 * invoice data on them. The callback and callbackToSystem entry points load the full invoice and
 * pass it to dealPushResultStatusToSystem. That method picks either the gift-receipt path or the
 * original-bill path, updates amounts, statuses and the invoice sub-entry, and then calls
 * ExternalSystemDataHandler once per bill-center record. Most helpers change the shared
 * DynamicObject arrays in place and save them, so helpers that run later in the same chain see the
 * earlier changes.
 */
package kd.imc.sim.billcenter.issuecallback;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.callback.ApiCallBackHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The only field is the static logger. Each call creates its own BillCenterInvoiceLogService and
 * ExternalSystemDataHandler, so calls share no state.
 */
public class BillCenterCallBackServiceImpl {
    /**
     * The logger is registered under IssueInvoiceService's category, so this class's entries
     * appear under that class name.
     */
    private static final Log LOG = LogFactory.getLog(IssueInvoiceService.class);

    /**
     * 按操作类型回填或取消回填发票到账单中心
     * @param invoiceId 发票主键id
     * @param originalId 开票申请单id
     * @param opType 操作类型
     */
    public void callbackByOpType(Object invoiceId, Long originalId, String opType) {
        LOG.info("callbackByOpType, 接收回填处理的发票id值是:{}, 开票申请单id:{}, 操作类型:{}", invoiceId, originalId, opType);
        // Loads the whole sim_vatinvoice entity by primary key. If nothing is found, the method
        // logs and returns, so no bill-center record is touched and no interface log is written.
        DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle(invoiceId,"sim_vatinvoice");
        if (invoiceObject == null) {
            LOG.error("callbackByOpType, 发票为空，不回调账单中心，发票id是{}", invoiceId);
            return;
        }
        // 执行回调处理
        dealCallBackByOpType(invoiceObject, originalId, opType);
    }

    /**
     * 执行回调处理
     * @param invoiceObject 发票对象
     * @param originalId 开票申请单id
     * @param opType 操作类型
     */
    private void dealCallBackByOpType(DynamicObject invoiceObject, Long originalId, String opType) {
        // The INVOICE_FILL_IN code is used for the conversion. The resulting Vo only feeds the
        // interface-log JSON and the buyer and ticket-type write-back.
        InvoiceVo invoiceVo = ApiCallBackHelper.invoiceDynamicConvert2InvoiceVo(
                invoiceObject, OpenApiCallbackInterfaceCodeEnum.INVOICE_FILL_IN.getCode());
        //获取回调单据
        Long[] origins = new Long[] {originalId};
        // Looks up the upstream bills of this single application bill. The result map is keyed by
        // entity name, and only the ids under sim_isomerism_bill_data are used.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findSourceBills("sim_original_bill", origins);
        HashSet<Long> hashSet = targetBills.get("sim_isomerism_bill_data");
        // If the application bill has no bill-center source, there is nothing to update.
        if (hashSet == null) {
            LOG.error("dealCallBackByOpType, 未查询账单中心的主键id集合值。");
            return;
        }
        DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load(hashSet.toArray(),
                EntityMetadataCache.getDataEntityType("sim_isomerism_bill_data"));
        // The array is known to be non-empty after this check. Both helpers rely on that when they
        // read system_code from element 0.
        if(billCenterObjects == null || billCenterObjects.length == 0) {
            LOG.error("dealCallBackByOpType, 未查询账单中心的数据列表。");
            return;
        }
        // Only these two opType strings do any work. Any other value returns silently after the
        // records are loaded, and nothing is saved.
        if("callbackByFillIn".equals(opType)) {
            // 同步回填发票数据
            fillInvoiceDataToBillCenter(invoiceVo, billCenterObjects, invoiceObject);
            // 回写开票相关数据，只在回填时处理
            dealUpdateBillInvoiceDataMethod(invoiceVo, billCenterObjects);
        } else if ("callbackByCancel".equals(opType)) {
            // 清除关联的发票数据
            dealCancelFillInMethod(invoiceVo, billCenterObjects);
        }
    }

    /**
     * 处理取消回填发票
     * @param invoiceVo
     * @param billCenterObjects
     */
    private void dealCancelFillInMethod(InvoiceVo invoiceVo, DynamicObject[] billCenterObjects) {
        // Collects every bill number followed by a comma, for example "B1,B2,", and passes it to
        // the interface log as the bill-number parameter.
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject billCenterObject : billCenterObjects) {
            stringBuilder.append(billCenterObject.getString("billno")).append(",");
            // 累计开票金额清零
            billCenterObject.set("invoice_amount", BigDecimal.ZERO);
            // 未开票金额:=可开票金额
            billCenterObject.set("remain_amount", billCenterObject.getBigDecimal("invoicable_amount"));
            // 开票状态：=未开票
            billCenterObject.set("invoice_status","0");
            // 需要将已开发票相关数据清空
            DynamicObjectCollection invoiceList = billCenterObject.getDynamicObjectCollection("invoice");
            // A missing collection is skipped. Otherwise every invoice row is removed, so the
            // record no longer lists any issued invoice.
            if (invoiceList != null) {
                // 清除行
                invoiceList.clear();
            }
        }
        // All records are saved in one call after the loop. A failure here is thrown before the
        // interface log is written.
        ImcSaveServiceHelper.save(billCenterObjects);
        LOG.info("dealCancelFillInMethod，更新账单中心的数据成功！");

        // 添加接口交互记录
        String systemCode = billCenterObjects[0].getString("system_code");
        String opType = BillCenterLogEnum.INVOICE_CANCEL_IN_OP_TYPE.getBillStatus();
        String billNoParam = stringBuilder.toString();
        String paramContent = createParamContentMethod(invoiceVo);
        // No result text exists for a cancel, so null is passed as the result.
        dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, null);
    }

    /**
     * 构造参数内容
     * @param invoiceVo
     * @return
     */
    private String createParamContentMethod(InvoiceVo invoiceVo) {
        // Builds the log payload from a fixed set of Vo fields. The key "invoiceNo" is filled from
        // getInvoiceNum, and the date is formatted with DateUtils before serialisation.
        JSONObject paramObject = new JSONObject();
        paramObject.put("invoiceCode", invoiceVo.getInvoiceCode());
        paramObject.put("invoiceNo", invoiceVo.getInvoiceNum());
        paramObject.put("invoiceProperty", invoiceVo.getInvoiceProperty());
        paramObject.put("invoiceType", invoiceVo.getInvoiceType());
        paramObject.put("includeTaxAmount", invoiceVo.getIncludeTaxAmount());
        paramObject.put("totalTax", invoiceVo.getTotalTaxAmount());
        paramObject.put("totalAmount", invoiceVo.getTotalAmount());
        paramObject.put("invoiceDate", DateUtils.format(invoiceVo.getInvoiceDate()));
        return paramObject.toJSONString();
    }

    /**
     * 保存接口交互日志
     * @param systemCode
     * @param opType
     * @param billNoParam
     * @param paramContent
     * @param result
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent,
                                                String result) {
        // Any exception raised while saving the log is caught and logged. The bill-center data was
        // already saved before this call, so a logging failure does not reach the caller.
        try {
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent,
                    result);
        } catch (Exception e) {
            LOG.error("保存接口交互日志出现异常：{}", e.getMessage());
        }
    }

    /**
     * 将发票回填到账单中心
     * @param invoiceVo 发票Vo对象
     * @param billCenterObjects 账单中心数组
     */
    private void fillInvoiceDataToBillCenter(InvoiceVo invoiceVo, DynamicObject[] billCenterObjects, DynamicObject dynamicObject) {
        // 获取发票号码和发票代码
        String invoiceNo = dynamicObject.getString("invoiceno");
        // The number and code come from the invoice entity itself, not from the Vo. They are used
        // for the duplicate check and for the new sub-entry row.
        String invoiceCode = dynamicObject.getString("invoicecode");
        // Shows which invoice number and code are being filled in.
        LOG.info("fillInvoiceToBillCenter, invoiceNo:{}, invoiceCode:{}", invoiceNo, invoiceCode);
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject billCenterObject : billCenterObjects) {
            // The accumulated amount is overwritten with this one invoice's totalamount, not added
            // to it. The remaining amount is set to zero whatever the billable amount is.
            stringBuilder.append(billCenterObject.getString("billno")).append(",");
            // 累计开票金额:=开票金额
            billCenterObject.set("invoice_amount", dynamicObject.getBigDecimal("totalamount"));
            // 未开票金额:=开票金额-累计开票金额
            billCenterObject.set("remain_amount", BigDecimal.ZERO);
            // 开票状态：=已开票
            billCenterObject.set("invoice_status", "1");
            // 需要往 已开发票 节点处添加一行
            DynamicObjectCollection invoiceList = billCenterObject.getDynamicObjectCollection("invoice");
            // Rows are de-duplicated by invoice number, so running the fill-in twice does not add
            // a second row. An empty invoice number never matches, so each call then adds a new
            // row.
            boolean flag = false;
            for (DynamicObject invoiceObject : invoiceList) {
                String invoiceNoDB = invoiceObject.getString("invoiceno");
                if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.equals(invoiceNoDB)) {
                    flag = true;
                    break;
                }
            }

            if (!flag) {
                // The new row copies the number, the code, the issue time, the net amount, the tax
                // and the total from the invoice entity.
                DynamicObject item = invoiceList.addNew();
                // 发票号码
                item.set("invoiceno", invoiceNo);
                // 发票代码
                item.set("invoicecode", invoiceCode);
                // 开票时间
                item.set("issuetime", dynamicObject.get("issuetime"));
                // 不含税金额
                item.set("invoiceamount", dynamicObject.get("invoiceamount"));
                // 总税额
                item.set("totaltax", dynamicObject.get("totaltax"));
                // 开票金额
                item.set("totalamount", dynamicObject.get("totalamount"));
            }
        }

        // Saves before the caller runs dealUpdateBillInvoiceDataMethod, which then changes the
        // same objects and stores them again with an update.
        ImcSaveServiceHelper.save(billCenterObjects);
        LOG.info("fillInvoiceToBillCenter，更新账单中心的数据成功！");
        // 添加接口交互记录
        String systemCode = billCenterObjects[0].getString("system_code");
        String opType = BillCenterLogEnum.INVOICE_FILL_IN_OP_TYPE.getBillStatus();
        String billNoParam = stringBuilder.toString();
        String paramContent = createParamContentMethod(invoiceVo);
        dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, null);
    }

    /**
     * 处理发票状态回传到外部系统
     * @param invoiceId 发票主键id
     */
    public void callback(Object invoiceId) {
        // The entry point for status push-back when only the invoice id is known.
        LOG.info("接收回调处理的发票id值是:{}", invoiceId);
        // 先按条件查询确认发票存在，再加载完整的发票对象
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "",
                new QFilter("id", "=", invoiceId).toArray());
        // The first lookup only confirms that a row with this id exists. A missing invoice is
        // logged and ignored rather than thrown.
        if (invoice == null) {
            LOG.error("发票为空，不回调账单中心，发票id是{}", invoiceId);
            return;
        }

        // Reloads the full entity by primary key so that all fields are present. Any exception
        // from the reload or the push is logged together with the orderno and is not rethrown.
        try {
            invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
            dealPushResultStatusToSystem(invoice);
        } catch (Exception e) {
            LOG.error(String.format("回调账单中心失败，发票流水号是%s", invoice.getString("orderno")), e);
        }
    }

    /**
     * 处理发票状态回传到外部系统
     * @param billNo 订单编号
     * @param invoice_no 发票号码
     */
    public void callbackToSystem(String billNo, String invoice_no) {
        // Unlike callback, this entry point throws a KDBizException when no invoice matches.
        LOG.info("callbackToSystem, billNo:{}, invoiceNo:{}", billNo, invoice_no);
        QFilter qFilter;
        // The filter depends on which arguments are filled. With both, it matches billno AND
        // invoiceno. With only the invoice number, it matches invoiceno. With only billno, it
        // matches billno. With neither, it logs and returns without querying.
        if (StringUtils.isNotEmpty(billNo) && StringUtils.isNotEmpty(invoice_no)) {
            qFilter = new QFilter("billno", "=", billNo)
                    .and("invoiceno", "=", invoice_no);
        } else if (StringUtils.isNotEmpty(invoice_no) && StringUtils.isEmpty(billNo)){
            qFilter = new QFilter("invoiceno", "=", invoice_no);
        } else {
            if (StringUtils.isNotEmpty(billNo) && StringUtils.isEmpty(invoice_no)) {
                qFilter = new QFilter("billno", "=", billNo);
            } else {
                LOG.error("参数不合法！");
                return;
            }
        }
        // Only the id is selected here. If several invoices match, loadSingle's own rule decides
        // which one is used.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", qFilter.toArray());
        if (dynamicObject == null) {
            LOG.error("发票为空，不回调账单中心，发票订单编号是:{}", billNo);
            String errorMsg = String.format(ResManager.loadKDString("发票对象为空，不能够回调账单中心，发票订单编号是:%1$s", "BillCenterCallBack_0", "imc-sim-service")
                    , billNo);
            // The message is loaded through ResManager, so it can be localised. The exception ends
            // the call before any push.
            throw new KDBizException(errorMsg);
        }
        Long pkId = dynamicObject.getLong("id");
        // Reloads the full invoice by id because the earlier query returned only the id field.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(pkId, "sim_vatinvoice");
        // 处理状态回传
        dealPushResultStatusToSystem(invoice);
    }

    /**
     * 将状态回传给到外围异构系统
     * @param invoice 发票对象
     */
    private void dealPushResultStatusToSystem(DynamicObject invoice) {
        LOG.info("将状态回传给到外围异构系统开始。。。");
        // A buyertype of "12" sends the invoice down the gift-receipt path.
        boolean isGiftReceipt = "12".equals(invoice.getString("buyertype"));
        String issueType = invoice.getString("issuetype");
        // For a red invoice the flag is taken from the blue invoice instead. If no blue invoice is
        // found, the helper returns "0" and the red invoice goes down the original-bill path.
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            String buyerType = dealGetBlueInvoiceBuyerType(invoice);
            isGiftReceipt = "12".equals(buyerType);
        }
        LOG.info("dealPushResultStatusToSystem, isGiftReceipt:{}", isGiftReceipt);
        // The Vo is built with the INVOICE_OPEN code. Later steps add billNo, batch and
        // systemSource to it before it is sent.
        InvoiceVo invoiceVo = ApiCallBackHelper.invoiceDynamicConvert2InvoiceVo(
                invoice, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());

        // On the gift path this set holds exactly one id. On the other path it is replaced by the
        // tracker result.
        HashSet<Long> hashSet = new HashSet<>(4);
        if (isGiftReceipt) {
            // Looks for the gift receipt by the invoice's own orderno first.
            DynamicObject giftReceipt = QueryServiceHelper.queryOne("sim_gift_receipt", "billcenterid",
                    new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
            if (giftReceipt == null) {
                // If none is found, the receipt is looked up again by the blue invoice's orderno.
                // That second lookup happens only for a red invoice whose blue invoice can be
                // found.
                DynamicObject blueInvoiceObject = dealGetBlueInvoiceObject(invoice);
                if (IssueType.RED_INVOICE.getTypeCode().equals(issueType) && blueInvoiceObject != null) {
                    giftReceipt = QueryServiceHelper.queryOne("sim_gift_receipt", "billcenterid",
                            new QFilter("orderno", "=", blueInvoiceObject.getString("orderno")).toArray());
                }
                // If no gift receipt exists by either orderno, the method returns before any
                // bill-center change or push.
                if (giftReceipt == null) {
                    LOG.error(String.format(
                            "小票码没有关联的账单中心数据，不回写，发票代码[%s], 发票号码[%s]，流水号[%s]",
                            invoiceVo.getInvoiceCode(),
                            invoiceVo.getInvoiceNum(),
                            invoice.getString("orderno")));
                    return;
                }
            }
            // The receipt's billcenterid is the only bill-center record on this path.
            hashSet.add(giftReceipt.getLong("billcenterid"));
        } else {
            // Relations from the invoice to its original bills. Their sbillno values are
            // de-duplicated and joined, for example rows "A","A","B" become "A,B".
            DynamicObject[] billInvRelations = ApiCallBackHelper.getOriBillRelation(invoice);
            String billNo;
            if(billInvRelations != null && billInvRelations.length != 0) {
                billNo = Stream.of(billInvRelations)
                        .map(relation -> relation.getString("sbillno"))
                        .distinct().collect(Collectors.joining(","));
            } else {
                // 如果获取不到原始单据的「订单编号」，以发票的「订单编号」作为状态回传的订单编号
                billNo = invoiceVo.getBatch();
            }
            // The joined number, or the invoice's own batch as the fallback, is written back into
            // the Vo's batch for the external push.
            invoiceVo.setBatch(billNo);
            LOG.info("状态回传的订单编号是：{}", billNo);
            // Only a null array stops here. An empty array goes on with no origin ids, and the
            // tracker lookup then decides whether any bill-center ids are found.
            if (billInvRelations == null) {
                LOG.error(String.format(
                        "没有关联的开票申请单，不回写，发票代码[%s], 发票号码[%s]，单据编号[%s]",
                        invoiceVo.getInvoiceCode(),
                        invoiceVo.getInvoiceNum(),
                        billNo));
                return;
            }

            // 通过关联关系找到id集合
            Long[] origins = Arrays.stream(billInvRelations)
                    .map(dy -> dy.getLong("sbillid")).toArray(Long[]::new);
            // Walks upstream from the related application bills to the bill-center records, in the
            // same way as dealCallBackByOpType.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findSourceBills("sim_original_bill", origins);
            hashSet = targetBills.get("sim_isomerism_bill_data");
        }
        // Reached when the tracker returns no sim_isomerism_bill_data entry. The gift path always
        // has a set here.
        if (hashSet == null) {
            LOG.error("dealPushResultStatusToSystem, 未查询账单中心的主键id集合值。");
            return;
        }
        // Loads the full bill-center records. Every update branch below changes and saves these
        // same objects.
        DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load(hashSet.toArray(),
                EntityMetadataCache.getDataEntityType("sim_isomerism_bill_data"));

        // On the gift path, a blue invoice marks the records fully invoiced. A red invoice resets
        // them and removes the gift receipt. Any other issuetype changes no data but still pushes.
        if (isGiftReceipt) {
            if (IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
                // 礼品小票回写账单的数据
                dealUpdateGiftReceiveDataByBlueInvoice(billCenterObjects);
                // 回写开票相关数据
                dealUpdateBillInvoiceDataMethod(invoiceVo, billCenterObjects);
            } else if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
                // 处理红字蓝补回写，清空小票码等，重新回填
                dealUpdateBillCenterDataByRedInvoice(invoice, billCenterObjects);
                // 清理小票数据
                dealUpdateGiftReceiveDataByRedInvoice(billCenterObjects);
            }
        } else {
            // For invoicestatus "6", each record is recalculated by redOrCancelBillCenter. That
            // method does not save, so the whole array is saved here.
            if ("6".equals(invoice.getString("invoicestatus"))) {
                for (DynamicObject billCenterDO : billCenterObjects) {
                    redOrCancelBillCenter(billCenterDO);
                }
                ImcSaveServiceHelper.save(billCenterObjects);
            } else {
                // A blue invoice goes through three steps, each of which saves. First the amounts
                // are recalculated from the original bill items, then the invoice row is added,
                // and last the buyer and ticket-type fields are written.
                if (IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
                    // 同步回写原始单据的数据
                    writeBackBillCenterData(billCenterObjects);
                    // 同步回写发票数据
                    writeBackInvoiceDataMethod(invoice, billCenterObjects);
                    // 回写开票相关数据
                    dealUpdateBillInvoiceDataMethod(invoiceVo, billCenterObjects);
                } else {
                    // 红票处理
                    writeBackBillCenterRedData(invoice, billCenterObjects);
                }
            }
        }

        // 找到推送的目标对象
        for (DynamicObject billCenterObject : billCenterObjects) {
            // 为发票添加订单编号，以账单中心的订单编码为准
            // 订单编号
            String billno = billCenterObject.getString("billno");
            // The one invoiceVo is reused for every record. Each pass overwrites billNo and
            // systemSource, so each push carries the current record's values.
            invoiceVo.setBillNo(billno);
            // The external system code comes from the bill-center record, not from the invoice.
            String systemCode = billCenterObject.getString("system_code");
            // 系统编码
            invoiceVo.setSystemSource(systemCode);
            // The invoice's systemsource is set only in memory. This method itself does not save
            // the invoice.
            invoice.set("systemsource", systemCode);
            // 新税制系统对开票失败的状态做特殊处理
            if (IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus")) &&
                    BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode().equals(systemCode)) {
                // A failed issue for the new tax system is sent with status "9999" in place of the
                // Vo's own status. The continue skips the detailed log line below.
                invoiceVo.setInvoiceStatus("9999");
                // 发票回传直接调用
                new ExternalSystemDataHandler().dealUpdateOpenInvoiceStatus(invoice, invoiceVo);
                continue;
            }
            LOG.info("状态回传，原始订单号billno:{}, 原始系统编码systemCode:{}, 发票对象invoiceVo:{}",
                    billno, systemCode, SerializationUtils.toJsonString(invoiceVo));

            // 发票回传直接调用
            new ExternalSystemDataHandler().dealUpdateOpenInvoiceStatus(invoice, invoiceVo);
        }
    }

    /**
     * 礼品小票根据蓝票回写账单的开票金额和开票状态
     * @param billCenterObjects 账单中心对象
     */
    private void dealUpdateGiftReceiveDataByBlueInvoice(DynamicObject[] billCenterObjects) {
        // 按明细金额回写已开票金额
        for (DynamicObject bill : billCenterObjects) {
            // For a gift receipt, each detail row is marked fully invoiced. Its invoiced amount is
            // copied from avg_amount and its invoiced tax from tax_amount.
            DynamicObjectCollection centerItems = bill.getDynamicObjectCollection("sim_isomerism_item_data");
            for (DynamicObject centerItem : centerItems) {
                centerItem.set("invoicedamount", centerItem.get("avg_amount"));
                centerItem.set("invoicedtax", centerItem.get("tax_amount"));
            }
            // The header's invoiced amount becomes total_amount, the remaining amount becomes
            // zero, and the status becomes "1", which the file's other comments call invoiced.
            bill.set("invoice_amount", bill.get("total_amount"));
            bill.set("remain_amount", BigDecimal.ZERO);
            bill.set("invoice_status","1");
        }

        // The whole array is saved once, before the caller runs dealUpdateBillInvoiceDataMethod on
        // the same records.
        ImcSaveServiceHelper.save(billCenterObjects);
    }

    /**
     * 回写发票数据
     *
     * @param invoiceVo         发票对象
     * @param billCenterObjects 待推送的数据层
     */
    private void writeBackInvoiceDataMethod(DynamicObject invoiceVo, DynamicObject[] billCenterObjects) {
        // 发票号码
        String invoiceNo = invoiceVo.getString("invoiceno");
        // 发票代码
        String invoiceCode = invoiceVo.getString("invoicecode");
        // 如果发票号码为空字段
        if (StringUtils.isBlank(invoiceNo)) {
            LOG.info("writeBackInvoiceDataMethod, 发票号码为空不会填");
            return;
        }
        LOG.info("writeBackInvoiceDataMethod, invoiceNo:{}, invoiceCode:{}",
                invoiceNo, invoiceCode);

        for (DynamicObject billCenterDO : billCenterObjects) {
            // 需要往 已开发票 节点处添加一行
            DynamicObjectCollection invoiceList = billCenterDO.getDynamicObjectCollection("invoice");
            // The same de-duplication by invoice number as in the fill-in path. A number that is
            // already listed adds no row.
            boolean flag = false;
            for (DynamicObject invoiceObject : invoiceList) {
                String invoiceNoDB = invoiceObject.getString("invoiceno");
                if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.equals(invoiceNoDB)) {
                    flag = true;
                    break;
                }
            }

            if (!flag) {
                DynamicObject item = invoiceList.addNew();
                // 发票号码
                item.set("invoiceno", invoiceNo);
                // 发票代码
                item.set("invoicecode", invoiceCode);
                // 开票时间
                item.set("issuetime", invoiceVo.get("issuetime"));
                // 不含税金额
                item.set("invoiceamount", invoiceVo.get("invoiceamount"));
                // 总税额
                item.set("totaltax", invoiceVo.get("totaltax"));
                // 开票金额
                item.set("totalamount", invoiceVo.get("totalamount"));
            }
        }

        // This save also stores the amounts set earlier in memory by writeBackBillCenterData,
        // because both methods work on the same array.
        ImcSaveServiceHelper.save(billCenterObjects);
    }

    /**
     * 清理小票数据
     *
     * @param billCenterObjects 回收的账单中心对象数组
     */
    private void dealUpdateGiftReceiveDataByRedInvoice(DynamicObject[] billCenterObjects) {
        // Collects each record's giftbillno before it is cleared. A null value is also added to
        // the list.
        List<String> giftReceiveNoList = new ArrayList<>(billCenterObjects.length);
        for (DynamicObject billCenterObject : billCenterObjects) {
            String giftBillNo = billCenterObject.getString("giftbillno");
            giftReceiveNoList.add(giftBillNo);
            // Detaches the gift receipt from the record and sets giftstatus to "1".
            billCenterObject.set("giftbillno", null);
            billCenterObject.set("giftstatus", "1");
        }

        // The records are saved before any receipt is deleted. If the save fails, the receipts
        // stay.
        ImcSaveServiceHelper.save(billCenterObjects);
        LOG.info("dealUpdateGiftReceiveDataByRedInvoice，更新账单中心的小票码数据成功！");
        // The list has one entry per record, so it is non-empty whenever the array is non-empty.
        // It removes every sim_gift_receipt whose billno is in the list.
        if (giftReceiveNoList.size() > 0) {
            QFilter qFilter = new QFilter("billno", "in", giftReceiveNoList);
            DeleteServiceHelper.delete("sim_gift_receipt", qFilter.toArray());
            LOG.info("dealUpdateGiftReceiveDataByRedInvoice，清理小票码单据数据成功！");
        }
    }

    /**
     * 处理后续红字蓝补，清理账单中心的数据
     * @param redInvoice 红票的发票对象
     * @param billCenterObjects 待推送的数据层
     */
    private void dealUpdateBillCenterDataByRedInvoice(DynamicObject redInvoice, DynamicObject[] billCenterObjects) {
        // 发票号码
        String redInvoiceNo = redInvoice.getString("invoiceno");
        // 发票代码
        String redInvoiceCode = redInvoice.getString("invoicecode");
        // The red invoice's number and code are logged, and later become the new sub-entry row.
        LOG.info("dealUpdateBillCenterDataByRedInvoice, redInvoiceNo:{}, redInvoiceCode:{}",
                redInvoiceNo, redInvoiceCode);
        for (DynamicObject billCenterObject : billCenterObjects) {
            // 推送金额清零
            billCenterObject.set("pushamount", BigDecimal.ZERO);
            // 累计开票金额清零
            billCenterObject.set("invoice_amount", BigDecimal.ZERO);
            // 未开票金额:=原未开票金额+红票金额绝对值
            BigDecimal remain_amount = billCenterObject.getBigDecimal("remain_amount");
            if (remain_amount == null) {
                remain_amount = BigDecimal.ZERO;
            }
            // The remaining amount grows with the red amount, while the invoiced amount was set to
            // zero just before.
            billCenterObject.set("remain_amount", remain_amount.add(redInvoice.getBigDecimal("totalamount").abs()));
            // 推送状态:=未推送
            billCenterObject.set("pushstatus", "-1");
            // 开票状态：=未开票
            billCenterObject.set("invoice_status", "0");

            // 重置明细行的推送和开票数据
            DynamicObjectCollection centerItems = billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data");
            for (DynamicObject centerItem : centerItems) {
                String rowPushStatus = centerItem.getString("rowpushstatus");
                // Rows that already have push status "-1" are left as they are.
                if ("-1".equals(rowPushStatus)) {
                    continue;
                }
                // 行未推送总金额
                centerItem.set("unpushamount", centerItem.getBigDecimal("avg_amount"));
                // 行未推送总税额
                centerItem.set("unpushtax", centerItem.getBigDecimal("tax_amount"));
                // 行未推送数量
                centerItem.set("unpushnum", 1);

                // 行推送状态
                centerItem.set("rowpushstatus", "-1");
                // 行已开票金额
                centerItem.set("invoicedamount", BigDecimal.ZERO);
                // 已开票税额
                centerItem.set("invoicedtax", BigDecimal.ZERO);
                // 开票类型
                centerItem.set("openinvoicetype", null);

            }

            // 需要往 已开发票 节点处添加一行
            DynamicObjectCollection invoiceList = billCenterObject.getDynamicObjectCollection("invoice");
            // The red invoice is itself added to the invoice sub-entry, de-duplicated by its
            // number.
            boolean flag = false;
            for (DynamicObject invoiceObject : invoiceList) {
                String invoiceNo = invoiceObject.getString("invoiceno");
                if (StringUtils.isNotEmpty(redInvoiceNo) && redInvoiceNo.equals(invoiceNo)) {
                    flag = true;
                    break;
                }
            }

            if (!flag) {
                DynamicObject item = invoiceList.addNew();
                // 发票号码
                item.set("invoiceno", redInvoiceNo);
                // 发票代码
                item.set("invoicecode", redInvoiceCode);
                // 开票时间
                item.set("issuetime", redInvoice.get("issuetime"));
                // 不含税金额
                item.set("invoiceamount", redInvoice.get("invoiceamount"));
                // 总税额
                item.set("totaltax", redInvoice.get("totaltax"));
                // 开票金额
                item.set("totalamount", redInvoice.get("totalamount"));
            }
        }

        // Saves before dealUpdateGiftReceiveDataByRedInvoice clears the gift fields on the same
        // objects and saves again.
        ImcSaveServiceHelper.save(billCenterObjects);
        LOG.info("dealUpdateBillCenterDataByRedInvoice，更新账单中心的数据成功！");
    }

    /**
     * 获取蓝票的发票对象
     * @param redInvoice 红票的发票对象
     * @return 蓝票的发票对象
     */
    private DynamicObject dealGetBlueInvoiceObject(DynamicObject redInvoice) {
        // Finds the blue invoice behind a red one through infocode. A blank infocode gives null
        // without any query.
        String infocode = redInvoice.getString("infocode");
        LOG.info("dealGetBlueInvoiceObject, infocode:{}", infocode);
        // First the red confirmation bill is looked up by its number, then sim_red_info is looked
        // up by infocode. From the record found, originalinvoiceno names the blue invoice.
        if (StringUtils.isNotBlank(infocode)) {
            QFilter qFilter = new QFilter("number", "=", infocode);
            DynamicObject redConfirmBillObject = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                    "originalinvoiceno", qFilter.toArray());
            // The fallback to sim_red_info runs only when no confirmation bill matches.
            if (redConfirmBillObject == null) {
                qFilter = new QFilter("infocode", "=", infocode);
                redConfirmBillObject = BusinessDataServiceHelper.loadSingle("sim_red_info",
                        "originalinvoiceno", qFilter.toArray());
            }
            // If neither red record exists, null is returned, and the red invoice's own
            // originalinvoiceno is not tried.
            if (redConfirmBillObject != null) {
                String originalinvoiceno = redConfirmBillObject.getString("originalinvoiceno");
                LOG.info("dealGetBlueInvoiceObject, originalinvoiceno:{}", originalinvoiceno);
                QFilter invoiceFilter = new QFilter("invoiceno", "=", originalinvoiceno);
                // The blue invoice is looked up by the invoice number recorded on the red
                // confirmation or red info.
                DynamicObject blueInvoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        invoiceFilter.toArray());
                if (blueInvoiceObject != null) {
                    LOG.info("dealGetBlueInvoiceObject， 蓝票主键id是:{}, 购方开票方式:{}",
                            blueInvoiceObject.getPkValue(), blueInvoiceObject.getString("buyertype"));
                    return blueInvoiceObject;
                }

                // If that lookup fails, the red invoice's own originalinvoiceno field is tried.
                // The result may still be null.
                String blueInvoiceNo = redInvoice.getString("originalinvoiceno");
                LOG.info("dealGetBlueInvoiceObject, blueInvoiceNo:{}", blueInvoiceNo);
                blueInvoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        new QFilter("invoiceno", "=", blueInvoiceNo).toArray());
                return blueInvoiceObject;
            }
        }
        return null;
    }

    /**
     * 从蓝票获取购方开票方式，使用蓝票的数据
     * @param redInvoice 红票的发票对象
     * @return 购方开票方式
     */
    private String dealGetBlueInvoiceBuyerType(DynamicObject redInvoice) {
        // Gives the blue invoice's buyertype. The caller compares it with "12".
        DynamicObject blueInvoiceObject = dealGetBlueInvoiceObject(redInvoice);
        if (blueInvoiceObject != null) {
            return blueInvoiceObject.getString("buyertype");
        }
        // When no blue invoice is found, "0" is returned, so a red invoice without a traceable
        // blue one is not treated as a gift receipt.
        return "0"; // 默认非小票码的值
    }

    /**
     * 处理回写开票相关信息的数据
     *
     * @param invoiceVo         发票Vo
     * @param billCenterObjects 待推送的数据层
     */
    private void dealUpdateBillInvoiceDataMethod(InvoiceVo invoiceVo, DynamicObject[] billCenterObjects) {
        // Copies buyer and ticket-type data from the Vo onto each record. Null elements in the
        // array are skipped.
        LOG.info("dealUpdateBillInvoiceDataMethod, billCenterObjects的大小是:{}",
                billCenterObjects == null ? 0 : billCenterObjects.length);
        if(billCenterObjects == null || billCenterObjects.length == 0) {
            return;
        }

        for (DynamicObject billDataObject : billCenterObjects) {
            // 处理每个账单中心数据
            if(billDataObject != null) {
                // 购方名称
                billDataObject.set("buyername", invoiceVo.getBuyerName());
                // 购方税号
                billDataObject.set("buyertaxno", invoiceVo.getBuyerTaxpayerId());
                String buyerAddressAndTel = invoiceVo.getBuyerAddressAndTel();
                // The address-and-phone text is split on commas. One part sets only the address,
                // and two parts set the address and the phone. With three or more parts neither
                // field changes. For example, "Road 1,12345" gives address "Road 1" and phone
                // "12345", while "Road 1," gives one part because String.split drops trailing
                // empty strings.
                String[] addressAndTelArray = buyerAddressAndTel.split(",");
                if(addressAndTelArray != null) {
                    if(addressAndTelArray.length == 1) {
                        // 购方地址
                        billDataObject.set("buyeraddr", addressAndTelArray[0]);
                    } else if(addressAndTelArray.length == 2) {
                        // 购方地址
                        billDataObject.set("buyeraddr", addressAndTelArray[0]);
                        // 购方电话
                        billDataObject.set("buyertelno", addressAndTelArray[1]);
                    }
                }

                String buyerBankAndAccount = invoiceVo.getBuyerBankAndAccount();
                // The bank text follows the same rule: one part sets only the bank, and two parts
                // set the bank and the account.
                String[] bankAndAccountArray = buyerBankAndAccount.split(",");
                if(bankAndAccountArray != null) {
                    if(bankAndAccountArray.length == 1) {
                        // 购方开户行
                        billDataObject.set("buyerbank", bankAndAccountArray[0]);
                    } else if(bankAndAccountArray.length == 2) {
                        // 购方开户行
                        billDataObject.set("buyerbank", bankAndAccountArray[0]);
                        // 购方账号
                        billDataObject.set("buyerbankacc", bankAndAccountArray[1]);
                    }
                }
                // 购方收件人邮箱
                String buyerRecipientMail = invoiceVo.getBuyerRecipientMail();
                // The email is set even when it is null or empty, so it replaces the earlier
                // value.
                billDataObject.set("user_email", buyerRecipientMail);

                // 开票类型（默认处理）
                String invoiceType = invoiceVo.getInvoiceType();
                billDataObject.set("invoicetype", invoiceType);
                // 购方属性
                int buyerProperty = invoiceVo.getBuyerProperty();
                // The buyer property is an int, so a value is always written.
                billDataObject.set("buyerproperty", buyerProperty);
                // 单据状态
                billDataObject.set("billstatus", "C");
                // 购方收件人电话
                String buyerRecipientPhone = invoiceVo.getBuyerRecipientPhone();
                // The phone is written only when it is non-empty, so an empty phone keeps the
                // stored one.
                if(StringUtils.isNotEmpty(buyerRecipientPhone)) {
                    billDataObject.set("user_phone", buyerRecipientPhone);
                }
            }
        }
        // Stored with SaveServiceHelper.update rather than ImcSaveServiceHelper.save.
        SaveServiceHelper.update(billCenterObjects);
        LOG.info("更新账单中心的数据(购买方信息和票种)成功！");
    }

    /**
     * 对红字信息处理，回写账单中心数据
     * @param invoice 发票对象
     * @param billCenterList 账单中心数据层
     */
    private void writeBackBillCenterRedData(DynamicObject invoice, DynamicObject[] billCenterList) {
        // 发票号码
        String redInvoiceNo = invoice.getString("invoiceno");
        // 发票代码
        String redInvoiceCode = invoice.getString("invoicecode");
        // For a red invoice on the original-bill path, the amounts are recalculated first and then
        // the red invoice is added as a sub-entry row.
        LOG.info("writeBackBillCenterRedData, redInvoiceNo:{}, redInvoiceCode:{}", redInvoiceNo, redInvoiceCode);
        // Each record is recalculated and gets its row in memory. One save after the loop stores
        // them all.
        for(DynamicObject billCenterDO : billCenterList) {
            // 红冲、条件回写账单中心
            redOrCancelBillCenter(billCenterDO);
            // 获取发票的已开发票的集合
            DynamicObjectCollection invoiceList = billCenterDO.getDynamicObjectCollection("invoice");
            // The red invoice is de-duplicated by number. An empty red number never matches, so a
            // row is added.
            boolean flag = false;
            for (DynamicObject invoiceObject : invoiceList) {
                String invoiceNo = invoiceObject.getString("invoiceno");
                if (StringUtils.isNotEmpty(redInvoiceNo) && redInvoiceNo.equals(invoiceNo)) {
                    flag = true;
                    break;
                }
            }

            if (!flag) {
                // 如果没有就将红字发票添加
                DynamicObject item = invoiceList.addNew();
                // 发票号码
                item.set("invoiceno", redInvoiceNo);
                // 发票代码
                item.set("invoicecode", redInvoiceCode);
                // 开票时间
                item.set("issuetime", invoice.get("issuetime"));
                // 不含税金额
                item.set("invoiceamount", invoice.get("invoiceamount") );
                // 总税额
                item.set("totaltax", invoice.get("totaltax"));
                // 开票金额
                item.set("totalamount", invoice.get("totalamount"));
            }
        }
        // This save also stores the amount changes made by redOrCancelBillCenter, which does not
        // save the bill-center record itself.
        ImcSaveServiceHelper.save(billCenterList);
    }

    /**
     * 对账单中心分录及其行进行处理 红冲处理、条件回写处理
     * @param billCenterDO
     */
    private void redOrCancelBillCenter(DynamicObject billCenterDO) {
        // Only runs when the BILL_CENTER_RED_BACK setting equals "1". With any other value the
        // record is left unchanged.
        if("1".equals(ImcConfigUtil.getValue(CacheKeyEnum.BILL_CENTER_RED_BACK))){
            // Loads the downstream rows linked to this bill-center record.
            List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(
                    "sim_isomerism_bill_data",
                    new Long[]{billCenterDO.getLong("id")}, null);
            // relationMap maps each bill-center detail entry id to the set of downstream detail
            // entry ids. tBillIds collects the downstream bill ids to load.
            Map<Long, Set<Long>> relationMap = new HashMap<>();
            Set<Long> tBillIds = new HashSet<>(bfRows.size());
            for (BFRow bfRow : bfRows) {
                Set<Long> tEntryIdSet = relationMap.computeIfAbsent(
                        bfRow.getSId().getEntryId(),
                        k -> new HashSet<>());

                tEntryIdSet.add(bfRow.getId().getEntryId());
                tBillIds.add(bfRow.getId().getBillId());
            }
            // Loads the downstream original bills with all their properties, so that the confirm
            // state and the issued and remaining amounts can all be read.
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    "sim_original_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                    new QFilter("id", "in", tBillIds).toArray());
            // Indexes every original bill detail row by its id for the sums below.
            Map<Long, DynamicObject> tItemsMap = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    tItemsMap.put(item.getLong("id"), item);
                }
            }
            // allClose stays true only if every loaded bill has confirmstate "0", and each such
            // bill is given closestatus "1". If no bills are found, allClose stays true and the
            // record is fully reset.
            boolean allClose = true;
            for (DynamicObject originalBillDO : bills) {
                if (!"0".equals(originalBillDO.getString("confirmstate"))) {
                    allClose = false;
                } else {
                    originalBillDO.set("closestatus", "1");
                }
            }
            // The original bills are saved even when none of them changed.
            ImcSaveServiceHelper.save(bills);

            // In the full reset, the remaining amount is set back to invoicable_amount and each
            // row's unpushed values are set back to its own amount, tax and product_quantity.
            if (allClose) {
                billCenterDO.set("pushstatus", "-1");
                billCenterDO.set("pushamount", BigDecimal.ZERO);
                billCenterDO.set("remain_amount", billCenterDO.get("invoicable_amount"));
                billCenterDO.set("invoice_amount", BigDecimal.ZERO);
                billCenterDO.set("invoice_status", "0");
                for (DynamicObject billCenterItem : billCenterDO.getDynamicObjectCollection("sim_isomerism_item_data")) {
                    billCenterItem.set("invoicedamount", BigDecimal.ZERO);
                    billCenterItem.set("invoicedtax", BigDecimal.ZERO);
                    billCenterItem.set("unpushamount", billCenterItem.get("avg_amount"));
                    billCenterItem.set("unpushtax", billCenterItem.get("tax_amount"));
                    billCenterItem.set("unpushnum", billCenterItem.get("product_quantity"));
                    billCenterItem.set("rowpushstatus", "-1");
                }
            } else {
                // Otherwise each linked row is recalculated from the downstream details. Rows with
                // no link are skipped and add nothing to the total.
                BigDecimal hasIssueAmount = BigDecimal.ZERO;
                for (DynamicObject billCenterItem : billCenterDO.getDynamicObjectCollection("sim_isomerism_item_data")) {
                    Set<Long> tItemIds = relationMap.get(billCenterItem.getLong("id"));
                    if (CollectionUtils.isEmpty(tItemIds)) {
                        continue;
                    }
                    BigDecimal issuedAmount = BigDecimal.ZERO, issuedTax = BigDecimal.ZERO, issuedNum = BigDecimal.ZERO, canApplyAmount = BigDecimal.ZERO, canApplyTax = BigDecimal.ZERO, canApplyNum = BigDecimal.ZERO;
                    //汇总明细金额
                    for (Long tEntryId : tItemIds) {
                        DynamicObject tItem = tItemsMap.get(tEntryId);
                        // Sums the issued values and the remaining valid values over every
                        // downstream detail linked to this row.
                        issuedAmount = issuedAmount.add(tItem.getBigDecimal("issuedamount"));
                        issuedTax = issuedTax.add(tItem.getBigDecimal("issuedtax"));
                        issuedNum = issuedNum.add(tItem.getBigDecimal("issuednum"));
                        canApplyAmount = canApplyAmount.add(tItem.getBigDecimal("remainvalidamount"));
                        canApplyTax = canApplyTax.add(tItem.getBigDecimal("remainvalidtax"));
                        canApplyNum = canApplyNum.add(tItem.getBigDecimal("remainvalidnum"));
                    }
                    // The header total counts amount plus tax, including rows that are skipped
                    // just after.
                    hasIssueAmount = hasIssueAmount.add(issuedAmount.add(issuedTax));
                    // A row whose avg_amount equals issued amount plus tax is left unchanged, for
                    // example avg 113 with issued 100 and tax 13.
                    if (billCenterItem.getBigDecimal("avg_amount").compareTo(issuedAmount.add(issuedTax)) == 0) {
                        continue;
                    }
                    // The row's invoiced amount is stored tax-inclusive, while invoicedtax holds
                    // the tax alone.
                    billCenterItem.set("invoicedamount", issuedAmount.add(issuedTax));
                    billCenterItem.set("invoicedtax", issuedTax);
                    billCenterItem.set("unpushamount", canApplyAmount);
                    billCenterItem.set("unpushtax", canApplyTax);
                    billCenterItem.set("unpushnum", canApplyNum);
                    // A row with zero issued amount goes back to push status "-1". Any other row
                    // gets "0".
                    if (MathUtils.isZero(issuedAmount)) {
                        billCenterItem.set("rowpushstatus", "-1");
                        continue;
                    }
                    billCenterItem.set("rowpushstatus", "0");
                }
                // The header gets status "2" and a remaining amount of invoicable_amount minus the
                // issued total, for example 200 - 113 = 87. The record is changed in memory only,
                // and the caller saves it.
                billCenterDO.set("pushstatus", "0");
                billCenterDO.set("pushamount", hasIssueAmount);
                billCenterDO.set("invoice_amount", hasIssueAmount);
                billCenterDO.set("remain_amount", billCenterDO.getBigDecimal("invoicable_amount").subtract(hasIssueAmount));
                billCenterDO.set("invoice_status", "2");
            }
        }
    }

    /**
     * 根据回调入库的发票数据回写对应账单中心数据
     * 仅处理正常蓝票
     *
     * @param billCenterObjects 账单中心对象
     */
    private void writeBackBillCenterData(DynamicObject[] billCenterObjects) {
        // Recalculates the invoiced amounts from the issued figures on the linked original bill
        // items. Nothing is added to them.
        LOG.info("writeBackBillCenterData, billCenterObjects大小:{}", billCenterObjects.length);
        for (DynamicObject billCenterDO : billCenterObjects) {
            // The same downstream-link grouping as in redOrCancelBillCenter, built separately for
            // each record.
            List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(
                    "sim_isomerism_bill_data",
                    new Long[]{billCenterDO.getLong("id")},null);
            //将关联的目标数据按目标表进行分组
            Map<Long/*账单中心分录内码*/ ,
                    Set<Long> /*明细内码*/> relationMap = new HashMap<>();
            // Collects the downstream bill ids so that all of them are loaded in one query per
            // bill-center record.
            Set<Long> tBillIds = new HashSet<>(bfRows.size());
            for (BFRow bfRow : bfRows) {
                Set<Long> tEntryIdSet = relationMap.computeIfAbsent(
                        bfRow.getSId().getEntryId(),
                        k -> new HashSet<>());

                tEntryIdSet.add(bfRow.getId().getEntryId());
                tBillIds.add(bfRow.getId().getBillId());
            }
            //查询所有关联原始单据
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    "sim_original_bill",
                    String.join(",",
                            "billno",
                            "validstate",
                            "sim_original_bill_item.id",
                            "sim_original_bill_item.issuedtotaltaxamount",
                            "sim_original_bill_item.issuedtax"),
                    new QFilter("id", "in", tBillIds).toArray());
            //按内码索引原始单据明细对象
            Map<Long,DynamicObject> tItemsMap=new HashMap<>(bills.length);
            // Indexes the loaded detail rows by id so that relationMap's target ids can be
            // resolved.
            for (DynamicObject bill : bills) {
                DynamicObjectCollection items =
                        bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    tItemsMap.put(item.getLong("id"), item);
                }
            }

            BigDecimal hasIssueAmount = BigDecimal.ZERO;
            DynamicObjectCollection centerItems = billCenterDO.getDynamicObjectCollection("sim_isomerism_item_data");
            // Rows with no downstream link keep their current invoiced values and add nothing to
            // the header total.
            for (DynamicObject centerItem : centerItems) {
                Set<Long> tItemIds = relationMap.get(centerItem.getLong("id"));
                if (CollectionUtils.isEmpty(tItemIds)) {
                    continue;
                }
                BigDecimal invoicedAmount = BigDecimal.ZERO, invoicedTax = BigDecimal.ZERO;
                //汇总明细金额
                for (Long tEntryId : tItemIds) {
                    // Each linked detail adds its issuedtotaltaxamount and issuedtax to the row's
                    // totals.
                    DynamicObject tItem = tItemsMap.get(tEntryId);
                    invoicedAmount = invoicedAmount.add(tItem.getBigDecimal("issuedtotaltaxamount"));
                    invoicedTax = invoicedTax.add(tItem.getBigDecimal("issuedtax"));
                }
                //保存行已开发票金额
                centerItem.set("invoicedamount",invoicedAmount);
                // The row's values are replaced by the sums, not added to the earlier values.
                centerItem.set("invoicedtax",invoicedTax);
                // The header total is built from the tax-inclusive amounts.
                hasIssueAmount = hasIssueAmount.add(invoicedAmount);
            }
            LOG.info("回写订单中心，订单号：{}，已开票金额:{}",billCenterDO.getString("billno"),hasIssueAmount);
            //保存单头已开票金额，未开票金额 = 可开票金额 - 已开票金额
            billCenterDO.set("invoice_amount", hasIssueAmount);
            // For example, with 300 billable and 100 issued, the remaining amount is 200.
            billCenterDO.set("remain_amount", billCenterDO.getBigDecimal("invoicable_amount").subtract(hasIssueAmount));
            //有已开票金额时：未开票金额为零则已开票，否则部分开票
            if (hasIssueAmount.compareTo(BigDecimal.ZERO) != 0) {
                // With nothing issued, invoice_status is not changed. When issued equals billable,
                // for example 300 and 300, the remaining amount is 0 and the status becomes "1".
                // Otherwise it becomes "2".
                if (billCenterDO.getBigDecimal("remain_amount").compareTo(BigDecimal.ZERO) == 0) {
                    billCenterDO.set("invoice_status", "1");
                } else {
                    billCenterDO.set("invoice_status", "2");
                }
            }
            LOG.info("回写订单中心数据成功:{}", billCenterDO.getString("billno"));
        }
        // All records are saved in one call. The caller then adds the invoice row through
        // writeBackInvoiceDataMethod on the same objects.
        ImcSaveServiceHelper.save(billCenterObjects);
    }
}
