/*
 * Pulls pending-invoice orders from a remote direct-sales platform and stores each sub-order as a
 * sim_isomerism_bill_data record with item rows. It also pushes approval, in-progress,
 * blue-invoice, red-flush and manual callback results back to that platform. Inbound, getData
 * parses the request JSON (opKey, billNoList, subBillNoList), checks existing records, fetches
 * with a bearer token, groups the returned rows by subOrderId and saves one record per group,
 * collecting results or BillErrorVo entries in one list. Outbound calls load the system
 * configuration by systemCode, build a body, fetch a token, POST, and log the exchange in a
 * finally block. The class holds no state besides its logger.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.ApprovalProcessFlowVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsAmountVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsDataVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsDetailVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsErrorVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsInvoiceDetailVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsOrderVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsPriceVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsStatusVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述:直销中台
 */
public class CenterElectronicsDataImpl implements ExternalSystemsDataService {
    private static final Log logger = LogFactory.getLog(CenterElectronicsDataImpl.class);

    /**
     * Returns a mix of bill entries and BillErrorVo entries rather than throwing for most
     * problems. Missing parameters and a busy lock throw KDBizException. Anything thrown after the
     * lock is taken is caught and turned into one BillErrorVo with failNum 1 and the exception
     * message. A blocked sub-order ends the call early with a single error entry and no remote
     * fetch.
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        List<BillVo> applyBillList = new ArrayList<>();
        // Both values come from the caller's JSON; paramContent is itself a JSON string that
        // several helpers below parse again on their own.
        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");
        logger.info("CenterElectronicsDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(),
                    ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }
        // Lock name and key are constants, so pulls for every systemCode share one lock, and a
        // caller that cannot take it gets an exception instead of a result. The try-with-resources
        // closes the lock, and the finally below unlocks it only on the path where tryLock
        // succeeded.
        try (DLock lock = DLock.create("getCenterElectronicsOrderThread", "getCenterElectronicsOrderLogic")) {
            if (!lock.tryLock()) {
                String errorMsg = ResManager.loadKDString("当前正在拉取订单数据，请稍候重试!",
                        "CenterElectronicsDataImpl_14", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            try {
                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
                // A systemCode without configuration throws here, but because this is inside the
                // try, the caller receives an error entry rather than an exception.
                if (frontSystemObject == null) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("当前未匹配到中台电子系统:%1$s，参数配置！",
                                    "CenterElectronicsDataImpl_0", "imc-sim-service"), systemCode));
                }
                // Turns the request into a delimited id string whose separator picks the branch
                // below. Example: opKey PC with billNoList [A, B] and no subBillNoList gives
                // 'A;B;'. With subBillNoList [S1, S2] it gives 'S1,S2,' whatever billNoList holds.
                // Any other opKey gives the billNoList values joined as 'A,B,'.
                String billNoParam = this.getBillNoParamMethod(paramContent);
                logger.info("CenterElectronicsDataImpl, billNoParam:{}", billNoParam);
                boolean flag = false;
                // Boolean.parseBoolean yields true only for the text 'true' in any letter case;
                // blank, missing or other values keep flag false and use the remote call.
                String flagStr = frontSystemObject.getString("client_enc_key");
                if (StringUtils.isNotEmpty(flagStr)) {
                    flag = Boolean.parseBoolean(flagStr);
                }
                if (flag) {
                    // With the flag set, the response text comes from getTestDemo instead of the
                    // platform, and none of the existing-record checks below run.
                    String result = this.getTestDemo();
                    this.dealBillDataCommonLogic(systemCode, billNoParam, paramContent, result, applyBillList);
                } else {
                    BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                    // The PC path without sub-order ids joins with ';', which selects this branch.
                    // It works on parent orders, matched through bill_json_data, where saved
                    // records keep their parent order id.
                    if (billNoParam.contains(";")) {
                        String[] billNoArray = billNoParam.split(";");
                        // Only the first order id is checked. Example: 'A;B;' splits to [A, B]
                        // because String.split drops trailing empty strings, so existing records
                        // are looked up for A alone.
                        String orderId = billNoArray[0];
                        QFilter qFilter = new QFilter("bill_json_data",
                                "=", orderId);
                        DynamicObjectCollection dynamicObjectCollection = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(qFilter);
                        // When records for that order exist, the filter path drops sub-orders that
                        // are already invoiced or pushed; otherwise every returned sub-order is
                        // created. Both branches make the same remote call with the full
                        // paramContent.
                        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
                            String result = this.doGetDataService(frontSystemObject, paramContent);
                            this.dealFilterExistDataMethod(dynamicObjectCollection, systemCode, billNoParam, paramContent, result, applyBillList);
                        } else {
                            String result = this.doGetDataService(frontSystemObject, paramContent);
                            this.dealBillDataCommonLogic(systemCode, billNoParam, paramContent, result, applyBillList);
                        }
                    } else {
                        // Comma lists carry sub-order ids, which are saved as billno. Example:
                        // 'S1,S2,' splits to [S1, S2].
                        String[] billNoArray = billNoParam.split(",");
                        boolean needFetch = false;
                        // Each sub-order is looked up by billno and systemCode. The first blocked
                        // one returns a single error at once, even if later ids are new, and no
                        // remote fetch is made. Every other iteration sets needFetch, so it stays
                        // false only when the split yields no elements, as with the string ','.
                        for (String subOrderId : billNoArray) {
                            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno",
                                    subOrderId, systemCode);
                            if (dynamicObject == null) {
                                // 代表这是一条新的订单数据
                                needFetch = true;
                            } else {
                                // 对于原始订单数据，需要清除审批流相关的数据记录
                                this.dealClearApprovalDataMethod(dynamicObject, systemCode);
                                // The clear call above runs before these status checks, so a
                                // sub-order that is then rejected as invoiced or pushed still has
                                // its approval data cleared.
                                String billno = dynamicObject.getString("billno");
                                String invoice_status = dynamicObject.getString("invoice_status");
                                String push_status = dynamicObject.getString("pushstatus");
                                logger.info("CenterElectronicsDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态:{}",
                                        billno, invoice_status, push_status);
                                // Checks run in a fixed order: invoice_status 1 or 5 first, then
                                // 2, then pushstatus 0 or 1. A record passing all three falls
                                // through, and its record is re-fetched and overwritten by the
                                // later save.
                                if ("1".equals(invoice_status)
                                        || "5".equals(invoice_status)) {
                                    BillErrorVo billErrorVo = new BillErrorVo();
                                    String errorMsg = String.format(
                                            ResManager.loadKDString("当前订单编号:%1$s，已经完成开票操作！",
                                                    "CenterElectronicsDataImpl_2", "imc-sim-service"), billNoParam);
                                    billErrorVo.setErrorMsg(errorMsg);
                                    // Only this error sets successNum explicitly; the other two
                                    // errors set failNum alone.
                                    billErrorVo.setFailNum(1);
                                    billErrorVo.setSuccessNum(0);
                                    applyBillList.add(billErrorVo);
                                    return applyBillList;
                                }
                                if ("2".equals(invoice_status)) {
                                    BillErrorVo billErrorVo = new BillErrorVo();
                                    String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!",
                                            "CenterElectronicsDataImpl_3", "imc-sim-service");
                                    billErrorVo.setErrorMsg(errorMsg);
                                    billErrorVo.setFailNum(1);
                                    applyBillList.add(billErrorVo);
                                    return applyBillList;
                                }
                                if ("0".equals(push_status)
                                        || "1".equals(push_status)) {
                                    // 说明已经下推或部分下推处理过了，不能重复拉取账单数据
                                    BillErrorVo billErrorVo = new BillErrorVo();
                                    String errorMsg = ResManager.loadKDString("此订单已下推或部分下推处理，不能重复拉取账单数据!",
                                            "GalaSysDataImpl_13", "imc-sim-service");
                                    billErrorVo.setErrorMsg(errorMsg);
                                    billErrorVo.setFailNum(1);
                                    applyBillList.add(billErrorVo);
                                    return applyBillList;
                                }
                                // An existing record that passes every check is treated like a new
                                // one: the later save reuses it and resets its header and items.
                                needFetch = true;
                            }
                        }
                        // A single remote call covers all ids in paramContent, not one call per
                        // sub-order.
                        if (needFetch) {
                            String result = this.doGetDataService(frontSystemObject, paramContent);
                            this.dealBillDataCommonLogic(systemCode, billNoParam, paramContent, result, applyBillList);
                        }
                    }
                }
                logger.info("直销中台查询得到的账单中心对象列表大小是：{}", applyBillList.size());
            } catch (Exception e) {
                logger.error("获取中台电子业务系统的待申请开票数据出现异常:{}", e.getMessage());
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setFailNum(1);
                billErrorVo.setErrorMsg(e.getMessage());
                applyBillList.add(billErrorVo);
                return applyBillList;
            } finally {
                lock.unlock();
            }
        }
        return applyBillList;
    }

    /**
     * Clears approval-flow data for one existing record, keyed by its wx_open_id; a record with a
     * blank wx_open_id is skipped. The filter path does the same for many records in one batch
     * call.
     */
    private void dealClearApprovalDataMethod(DynamicObject dynamicObject, String systemCode) {
        String wxOpenId = dynamicObject.getString("wx_open_id");
        if (StringUtils.isNotBlank(wxOpenId)) {
            List<String> wxOpenIdList = new ArrayList<>(10);
            wxOpenIdList.add(wxOpenId);
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            // 清除审批流相关的数据
            billCenterInvoiceLogService.dealClearApprovalDataMethod(wxOpenIdList, systemCode);
        }
    }

    /**
     * Handles a parent-order pull when some of its sub-orders already exist. It logs the exchange,
     * groups the response by subOrderId and compares it with the existing records. Matched records
     * give their wx_open_id for one batch clear, and those already invoiced (invoice_status 1, 2
     * or 5) or pushed (pushstatus 0 or 1) are held back. Example: a response with S1, S2 and S3,
     * where S1 has invoice_status 2 and S2 has pushstatus 0, yields one error with failNum 2 and a
     * record for S3 only.
     */
    private void dealFilterExistDataMethod(DynamicObjectCollection dynamicObjectCollection,
                                           String systemCode, String billNoParam, String paramContent,
                                           String result, List<BillVo> applyBillList) {
        // The exchange is logged before parsing, so a response that later fails validation is
        // still recorded.
        this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.GET_ORDER_OP_TYPE.getBillStatus(),
                billNoParam, paramContent, result);
        Map<String, List<CenterElectronicsDetailVO>> billDetailMap = new HashMap<>(8);
        this.dealFormatCenterElectronicsMethod(result, billDetailMap);
        logger.info("dealFilterExistDataMethod, 转换之后，直销中台的数据结构大小是:{}", billDetailMap.size());
        Map<String, List<CenterElectronicsDetailVO>> hasExistBillDetailMap = new HashMap<>(billDetailMap.size());
        Map<String, List<CenterElectronicsDetailVO>> centerElectronicsBillDetailMap = new HashMap<>(billDetailMap.size());
        List<String> wxOpenIdList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String billNo = dynamicObject.getString("billno");
            List<CenterElectronicsDetailVO> subList = billDetailMap.get(billNo);
            // subList is null when an existing record's billno is not in this response; the
            // containsKey check below ignores such records, so they are neither cleared nor held
            // back.
            logger.info("dealFilterDataMethod, billNo:{}, subList大小:{}", billNo, subList == null ? 0 : subList.size());
            if (billDetailMap.containsKey(billNo)) {
                // 判断当前审批状态的数据
                String wxOpenId = dynamicObject.getString("wx_open_id");
                if (StringUtils.isNotBlank(wxOpenId)) {
                    wxOpenIdList.add(wxOpenId);
                }
                String push_status = dynamicObject.getString("pushstatus");
                String invoice_status = dynamicObject.getString("invoice_status");
                logger.info("dealFilterDataMethod, billNo:{}, push_status:{}, invoice_status:{}", billNo, push_status, invoice_status);
                if ("1".equals(invoice_status)
                        || "5".equals(invoice_status)
                        || "2".equals(invoice_status)) {
                    // 已开票或部分开票的账单
                    hasExistBillDetailMap.put(billNo, subList);
                    // continue skips the push-status check, since this key is already held back.
                    continue;
                }
                if ("0".equals(push_status)
                        || "1".equals(push_status)) {
                    // 完成下推或部分下推
                    hasExistBillDetailMap.put(billNo, subList);
                }
            }
        }
        // Approval data is cleared for every matched record that has a wx_open_id, blocked or not,
        // before any record is created.
        if (!wxOpenIdList.isEmpty()) {
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            // 清除审批流相关的数据
            billCenterInvoiceLogService.dealClearApprovalDataMethod(wxOpenIdList, systemCode);
        }
        for (Map.Entry<String, List<CenterElectronicsDetailVO>> entryMap : billDetailMap.entrySet()) {
            String billNo = entryMap.getKey();
            List<CenterElectronicsDetailVO> subList = entryMap.getValue();
            if (hasExistBillDetailMap.containsKey(billNo)) {
                // 已经存在的数据，不再处理
                continue;
            }
            centerElectronicsBillDetailMap.put(billNo, subList);
        }
        // One error entry summarizes all held-back sub-orders; its failNum is their count rather
        // than 1.
        if (hasExistBillDetailMap.size() > 0) {
            BillErrorVo billErrorVo = new BillErrorVo();
            billErrorVo.setFailNum(hasExistBillDetailMap.size());
            String errorMsg = ResManager.loadKDString("当前账单数据已下推或已开票处理！",
                    "CenterElectronicsDataImpl_17", "imc-sim-service");
            billErrorVo.setErrorMsg(errorMsg);
            applyBillList.add(billErrorVo);
        }
        // When every sub-order was held back, the list ends with the error entry alone and nothing
        // is saved.
        if (centerElectronicsBillDetailMap.isEmpty()) {
            return;
        }
        logger.info("dealFilterDataMethod, centerElectronicsBillDetailMap大小:{}", centerElectronicsBillDetailMap.size());
        this.dealCreateBillCenterDataMethod(centerElectronicsBillDetailMap, systemCode, applyBillList);
    }

    /**
     * opKey 'PC' reads both lists; any other value, including a missing opKey, reads billNoList
     * only. An empty result throws, which getData turns into an error entry.
     */
    private String getBillNoParamMethod(String paramContent) {
        String opKey = this.getOpKeyMethod(paramContent);
        String billNoParam;
        if ("PC".equals(opKey)) {
            billNoParam = this.dealGetDataByPcMethod(paramContent);
        } else {
            billNoParam = this.dealGetDataByAppMethod(paramContent);
        }
        if (StringUtils.isEmpty(billNoParam)) {
            String errorMsg = ResManager.loadKDString("请求参数不能为空！",
                    "CenterElectronicsDataImpl_16", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        return billNoParam;
    }

    /**
     * Joins each billNo with a trailing comma. A missing billNo appends the text 'null', so the
     * result is not empty once the list has an entry.
     */
    private String dealGetDataByAppMethod(String paramContent) {
        StringBuilder stringBuilder = new StringBuilder();
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        JSONArray billNoList = paramObject.getJSONArray("billNoList");
        for (Object obj : billNoList) {
            JSONObject jsonObject = (JSONObject) obj;
            String billNo = jsonObject.getString("billNo");
            stringBuilder.append(billNo).append(",");
        }
        return stringBuilder.toString();
    }

    /**
     * Builds a ';'-joined billNo string, then replaces it with a ','-joined subBillNo string if
     * subBillNoList has entries. Example: billNoList [A] and subBillNoList [S1] give 'S1,'. The
     * order id A is dropped from the string but still sent to the platform by doGetDataService.
     * With both lists empty or missing the result is empty, and getBillNoParamMethod throws.
     */
    private String dealGetDataByPcMethod(String paramContent) {
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        StringBuilder builder = new StringBuilder();
        JSONArray billNoList = paramObject.getJSONArray("billNoList");
        if (billNoList != null && !billNoList.isEmpty()) {
            for (int i = 0; i < billNoList.size(); i++) {
                JSONObject jsonObject = billNoList.getJSONObject(i);
                String billNo = jsonObject.getString("billNo");
                builder.append(billNo).append(";");
            }
        }
        JSONArray subBillNoList = paramObject.getJSONArray("subBillNoList");
        if (subBillNoList != null && !subBillNoList.isEmpty()) {
            builder = new StringBuilder();
            for (int i = 0; i < subBillNoList.size(); i++) {
                JSONObject jsonObject = subBillNoList.getJSONObject(i);
                String subBillNo = jsonObject.getString("subBillNo");
                builder.append(subBillNo).append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Creates records for a pull with no existing-record filter. It logs the exchange, groups the
     * response by subOrderId, then chooses which groups to keep. For opKey PC with sub-order ids,
     * it keeps only the requested ids that the response contains. For PC with only billNoList, or
     * for any other opKey, it keeps every group. Example: subBillNoList [S1, S9] against a
     * response holding S1 and S2 keeps S1 alone.
     */
    private void dealBillDataCommonLogic(String systemCode, String billNoParam, String paramContent,
                                         String result, List<BillVo> applyBillList) {
        this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.GET_ORDER_OP_TYPE.getBillStatus(),
                billNoParam, paramContent, result);
        Map<String, List<CenterElectronicsDetailVO>> billDetailMap = new HashMap<>(8);
        this.dealFormatCenterElectronicsMethod(result, billDetailMap);
        logger.info("转换之后，直销中台的数据结构大小是:{}", billDetailMap.size());
        Map<String, List<CenterElectronicsDetailVO>> centerElectronicsBillDetailMap = new HashMap<>(billDetailMap.size());
        // 需要根据opKey，进行分类处理
        String opKey = this.getOpKeyMethod(paramContent);
        if (StringUtils.isNotEmpty(opKey) && "PC".equals(opKey)) {
            JSONObject paramObject = JSONObject.parseObject(paramContent);
            JSONArray billNoList = paramObject.getJSONArray("billNoList");
            JSONArray subBillNoList = paramObject.getJSONArray("subBillNoList");
            // ObjectUtils.isNotEmpty treats a null or empty array as empty. When both lists are
            // empty, the else branch finds nothing and adds the not-found error.
            if (ObjectUtils.isNotEmpty(billNoList)
                    && (subBillNoList == null || subBillNoList.isEmpty())) {
                centerElectronicsBillDetailMap = billDetailMap;
            } else {
                if (subBillNoList != null) {
                    for (int i = 0; i < subBillNoList.size(); i++) {
                        JSONObject jsonObject = subBillNoList.getJSONObject(i);
                        String subBillNo = jsonObject.getString("subBillNo");
                        if (billDetailMap.containsKey(subBillNo)) {
                            centerElectronicsBillDetailMap.put(subBillNo, billDetailMap.get(subBillNo));
                        }
                    }
                }
                // No requested sub-order appeared in the response, so one error is added and
                // nothing is saved.
                if (centerElectronicsBillDetailMap.isEmpty()) {
                    BillErrorVo billErrorVo = new BillErrorVo();
                    String errorMsg = ResManager.loadKDString("未查到相关的账单数据列表！",
                            "CenterElectronicsDataImpl_15", "imc-sim-service");
                    billErrorVo.setErrorMsg(errorMsg);
                    billErrorVo.setFailNum(1);
                    applyBillList.add(billErrorVo);
                    return;
                }
            }
        } else {
            centerElectronicsBillDetailMap = billDetailMap;
        }
        this.dealCreateBillCenterDataMethod(centerElectronicsBillDetailMap, systemCode, applyBillList);
    }

    private JSONArray getSubOrderIdMethod(String paramContent) {
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String subOrderIds = jsonObject.getString("subBillNoList");
        JSONArray jsonArray = JSONArray.parseArray(subOrderIds);
        return jsonArray;
    }

    /**
     * Re-parses paramContent on each call and returns null when opKey is absent, which all three
     * callers treat as the non-PC path.
     */
    private String getOpKeyMethod(String paramContent) {
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        return jsonObject.getString("opKey");
    }

    /**
     * 对电子发票的明细数据进行格式化处理
     */
    private void dealFormatCenterElectronicsMethod(String result,
                                                   Map<String, List<CenterElectronicsDetailVO>> billDetailMap) {
        // Stamps every detail row with its group's sellerTaxId and groups rows by subOrderId in
        // response order; rows for one subOrderId from several groups share one list. Example:
        // group T1 with rows r1 and r2 for S1, and group T2 with row r3 for S2, give {S1: [r1,
        // r2], S2: [r3]}. A group with no rows aborts the whole parse, even when other groups have
        // rows. The list from getCenterElectronicsDataMethod is never empty.
        List<CenterElectronicsDataVO> einvoiceDataList = this.getCenterElectronicsDataMethod(result);
        for (CenterElectronicsDataVO centerElectronicsDataVO : einvoiceDataList) {
            List<CenterElectronicsDetailVO> einvoiceDetailDataList = centerElectronicsDataVO.getEinvoiceDetailDataList();
            // 销方纳税人识别号
            String sellerTaxId = centerElectronicsDataVO.getSellerTaxId();
            if (einvoiceDetailDataList != null && !einvoiceDetailDataList.isEmpty()) {
                for (CenterElectronicsDetailVO centerElectronicsDetailVO : einvoiceDetailDataList) {
                    centerElectronicsDetailVO.setSellerTaxId(sellerTaxId);
                    String subOrderId = centerElectronicsDetailVO.getSubOrderId();
                    if (billDetailMap.containsKey(subOrderId)) {
                        List<CenterElectronicsDetailVO> subList = billDetailMap.get(subOrderId);
                        subList.add(centerElectronicsDetailVO);
                        continue;
                    }
                    List<CenterElectronicsDetailVO> subList = new ArrayList<>();
                    subList.add(centerElectronicsDetailVO);
                    billDetailMap.put(subOrderId, subList);
                }
            } else {
                String errorMsg = ResManager.loadKDString("直销中台返回的订单明细数据为空！",
                        "CenterElectronicsDataImpl_4", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * Saves one record per sub-order group, matched on billno and system_code, so a re-pull
     * updates the existing record rather than adding another. Only the first row's orderId,
     * subOrderId and seller tax number reach the header. Each record is saved before the next
     * group is handled, and dealFormatBillDataMethod then appends its result to applyBillList.
     * flag only feeds the log.
     */
    private void dealCreateBillCenterDataMethod(Map<String, List<CenterElectronicsDetailVO>> billDetailMap,
                                                String systemCode, List<BillVo> applyBillList) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for (Map.Entry<String, List<CenterElectronicsDetailVO>> entryObject : billDetailMap.entrySet()) {
            List<CenterElectronicsDetailVO> centerElectronicsDetailVOList = entryObject.getValue();
            CenterElectronicsDetailVO centerElectronicsDetail = centerElectronicsDetailVOList.get(0);
            String orderId = centerElectronicsDetail.getOrderId();
            String subOrderId = centerElectronicsDetail.getSubOrderId();
            String taxNo = centerElectronicsDetail.getSellerTaxId();
            logger.info("dealCreateBillCenterDataMethod, orderId:{}, subOrderId:{}, systemSource:{}, taxNo:{}",
                    orderId, subOrderId, systemCode, taxNo);
            boolean flag = false;
            // 按子订单号和系统编码查找已有的账单数据
            QFilter qFilter = new QFilter("billno",
                    "=", subOrderId)
                    .and("system_code", "=", systemCode);
            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
            if (dynamicObject == null) {
                // A new record exists only in memory until the save below persists it.
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
            } else {
                flag = true;
            }
            logger.info("dealCreateBillCenterDataMethod, CenterElectronicsDataImpl, flag:{}", flag);
            // billno holds the sub-order id and bill_json_data the parent order id; getData and
            // the status-push builders query or read these two fields.
            String billNo = subOrderId;
            String extendField = orderId;
            // The header total grosses up tax-exclusive rows with the same formula
            // dealCountAmountByNoIncludeTax applies to item amounts, so it equals the sum of the
            // stored item amounts.
            BigDecimal totalAmount = this.dealCountCenterBillAmountMethod(centerElectronicsDetailVOList);
            this.dealCreateBillHeaderDataMethod(dynamicObject,
                    billNo, extendField, systemCode, taxNo, totalAmount);
            this.dealCreateBillItemDataMethod(dynamicObject, centerElectronicsDetailVOList);
            // Header and items are both set before the save, so the stored record carries the full
            // item list.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
        }
    }

    /**
     * Sums row amounts, adding tax to rows whose withTax is 0. Example: a withTax 0 row of 100 at
     * rate 0.13 counts 100 + 13.00 = 113.00, and a withTax 1 row of 50 counts 50, giving 163.00.
     * No rounding is applied, so the scale follows the inputs.
     */
    private BigDecimal dealCountCenterBillAmountMethod(List<CenterElectronicsDetailVO> centerElectronicsDetailVOList) {
        BigDecimal totalAmount = new BigDecimal("0.00");
        for (CenterElectronicsDetailVO centerElectronicsDetailVO : centerElectronicsDetailVOList) {
            BigDecimal detailAmount = centerElectronicsDetailVO.getAmount().getValue();
            int withTax = centerElectronicsDetailVO.getWithTax();
            if (withTax == 0) {
                detailAmount = detailAmount.add(detailAmount.multiply(centerElectronicsDetailVO.getTaxRate()));
            }
            totalAmount = totalAmount.add(detailAmount);
        }
        return totalAmount;
    }

    /**
     * Writes the header and resets it on each call: billstatus C, pushstatus -1, invoice_status 0
     * and invoice_amount 0, with total, invoicable and remain amounts all set to the computed
     * total. Reusing an existing record therefore reopens it; on the non-flag paths of getData,
     * the invoice and push status checks run before this point. The organisation is resolved from
     * the seller tax number, and the system reference is loaded again by systemCode for each
     * record.
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject,
                                                String billNo, String extendField, String systemCode,
                                                String taxNo, BigDecimal totalAmount) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        dynamicObject.set("billno", billNo);
        dynamicObject.set("bill_json_data", extendField);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("pushstatus", "-1");
        dynamicObject.set("system_code", systemCode);
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
        dynamicObject.set("system_name", systemName);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        dynamicObject.set("system", frontSystemObject);
        dynamicObject.set("org_code", null);
        dynamicObject.set("org_name", null);
        DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        dynamicObject.set("org", orgObject);
        dynamicObject.set("custom_name", null);
        // bill_create_time, createtime and bill_date each come from a separate new Date, so they
        // can differ by milliseconds.
        dynamicObject.set("bill_create_time", new Date());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        Date billDate = new Date();
        dynamicObject.set("bill_date", billDate);
        dynamicObject.set("user_phone", null);
        dynamicObject.set("remark", null);
        dynamicObject.set("total_amount", totalAmount);
        dynamicObject.set("invoicable_amount", totalAmount);
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        dynamicObject.set("remain_amount", totalAmount);
        dynamicObject.set("invoice_status", "0");
        dynamicObject.set("hsbz", "1");
    }

    /**
     * Replaces the item collection with one row per detail row. A missing collection aborts with
     * the missing-metadata message. An existing record's rows are cleared first, so a re-pull does
     * not add duplicates.
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject,
                                              List<CenterElectronicsDetailVO> centerElectronicsDetailVOList) {
        DynamicObjectCollection dynamicObjectCollection =
                dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null) {
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！",
                    "CenterElectronicsDataImpl_5", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        if (dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }
        String systemCode = dynamicObject.getString("system_code");
        for (CenterElectronicsDetailVO centerElectronicsDetailVO : centerElectronicsDetailVOList) {
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            itemObject.set("product_id", centerElectronicsDetailVO.getSubOrderId());
            itemObject.set("product_name", centerElectronicsDetailVO.getProductName());
            itemObject.set("product_code", null);
            itemObject.set("product_type", centerElectronicsDetailVO.getUnit());
            int quantity = centerElectronicsDetailVO.getQuantity();
            // A zero quantity becomes 1, which stores a usable quantity and keeps the price
            // division below from dividing by zero.
            if (quantity == 0) {
                quantity = 1;
            }
            itemObject.set("product_quantity", new BigDecimal(quantity));
            CenterElectronicsAmountVO amountObject = centerElectronicsDetailVO.getAmount();
            if (amountObject == null) {
                String errorMsg = ResManager.loadKDString("产品金额对象不存在！",
                        "CenterElectronicsDataImpl_6", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            BigDecimal productAmount = amountObject.getValue();
            itemObject.set("product_amount", productAmount);
            CenterElectronicsPriceVO priceObject = centerElectronicsDetailVO.getPrice();
            if (priceObject == null) {
                String errorMsg = ResManager.loadKDString("产品价格对象不存在！",
                        "CenterElectronicsDataImpl_7", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            BigDecimal price = priceObject.getValue();
            // When the platform sends no price, it is derived as amount divided by quantity, with
            // two decimals rounded half-up. Example: amount 100 and quantity 3 give 33.33.
            if (price == null) {
                price = new BigDecimal(productAmount.toString())
                        .divide(new BigDecimal(quantity), 2, BigDecimal.ROUND_HALF_UP);
            }
            itemObject.set("product_price", price);
            itemObject.set("avg_amount", productAmount);
            String taxCode = centerElectronicsDetailVO.getTaxNo();
            itemObject.set("tax_code", taxCode);
            // A null rate becomes zero here and in dealCountAmountByNoIncludeTax, so both the tax
            // calculation and the gross-up treat the row as untaxed.
            Object taxRate = centerElectronicsDetailVO.getTaxRate();
            if (taxRate == null) {
                taxRate = BigDecimal.ZERO;
            }
            itemObject.set("tax_rate", taxRate);
            // 获取税额
            boolean hasTaxFlag = centerElectronicsDetailVO.getWithTax() == 1;
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO,
                    taxRate.toString(), hasTaxFlag);
            itemObject.set("tax_amount", taxAmount);
            itemObject.set("invoicable_switch", "1");
            Date billDate = new Date();
            itemObject.set("consume_time", billDate);
            itemObject.set("folio_no", null);
            itemObject.set("tc_group", null);
            // 税务登记证代码-销方纳税人识别号
            String taxNo = centerElectronicsDetailVO.getSellerTaxId();
            itemObject.set("tax_no", taxNo);
            // splitkey is set to the seller tax number, the same value as tax_no.
            itemObject.set("splitkey", taxNo);
            DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
            itemObject.set("orgid", orgObject);
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
            itemObject.set("itemtype", itemTypeObject);
            // The unpushed amount, tax and quantity start equal to the row totals, with
            // rowpushstatus -1 like the header's pushstatus.
            itemObject.set("unpushamount", productAmount);
            itemObject.set("unpushtax", taxAmount);
            itemObject.set("unpushnum", quantity);
            itemObject.set("rowpushstatus", "-1");
            this.dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
            itemObject.set("apply_no", systemCode);
            // Must run last: for rows with withTax 0 it overwrites product_amount, avg_amount,
            // unpushamount and product_price set above. tax_amount and unpushtax keep the values
            // computed from the net amount.
            this.dealCountAmountByNoIncludeTax(itemObject, centerElectronicsDetailVO);
        }
    }

    /**
     * Grosses up a tax-exclusive row (withTax 0) so the stored amounts include tax; other rows
     * keep what was set. Example: amount 100 at rate 0.13 becomes 113.00. A sent price of 50
     * becomes 56.50, while a missing price with quantity 2 becomes 113.00 / 2 = 56.50. The price
     * object is non-null here, because dealCreateBillItemDataMethod throws before calling this
     * when it is missing.
     */
    private void dealCountAmountByNoIncludeTax(DynamicObject itemObject, CenterElectronicsDetailVO centerElectronicsDetailVO) {
        int withTax = centerElectronicsDetailVO.getWithTax();
        if (withTax == 0) {
            CenterElectronicsAmountVO amountObject = centerElectronicsDetailVO.getAmount();
            BigDecimal productAmount = amountObject.getValue();
            Object taxRate = centerElectronicsDetailVO.getTaxRate();
            if (taxRate == null) {
                taxRate = BigDecimal.ZERO;
            }
            BigDecimal product_amount = productAmount.add(productAmount.multiply(new BigDecimal(taxRate.toString())));
            itemObject.set("product_amount", product_amount);
            itemObject.set("avg_amount", product_amount);
            itemObject.set("unpushamount", product_amount);
            int quantity = centerElectronicsDetailVO.getQuantity();
            if (quantity == 0) {
                quantity = 1;
            }
            CenterElectronicsPriceVO priceObject = centerElectronicsDetailVO.getPrice();
            BigDecimal price = priceObject.getValue();
            if (price == null) {
                price = new BigDecimal(product_amount.toString())
                        .divide(new BigDecimal(quantity), 2, BigDecimal.ROUND_HALF_UP);
            } else {
                price = price.add(price.multiply(new BigDecimal(taxRate.toString())));
            }
            itemObject.set("product_price", price);
        }
    }

    /**
     * Chooses openinvoicetype from the special-invoice setting found for the tax code alone, with
     * the other three lookup arguments null. The value is '01' only when a setting exists and its
     * is_special_invoice is neither blank nor '0'; otherwise it is '02'.
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
        if (specialInvoiceObject == null) {
            itemObject.set("openinvoicetype", "02");
        } else {
            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
            if (StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
                itemObject.set("openinvoicetype", "02");
            } else {
                itemObject.set("openinvoicetype", "01");
            }
        }
    }

    /**
     * Supplies the response text for the client_enc_key path of getData in place of a platform
     * call; getCenterElectronicsDataMethod validates that text like any other response.
     */
    private String getTestDemo() {
        String result = "";
        return result;
    }

    /**
     * An exception while saving the interface log is caught and logged, so it does not interrupt a
     * pull or a push.
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType,
                                                String billNoParam, String paramContent, String result) {
        try {
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode,
                    opType, billNoParam, paramContent, result);
        } catch (Exception e) {
            logger.error("保存接口交互日志出现异常：{}", e.getMessage());
        }
    }

    /**
     * Validates a platform response and returns its invoice-data groups, throwing KDBizException
     * on each failure. Failures are: null or empty text, including the null doGetDataService
     * returns without a token; a body that parses to null; a missing statusInfo; a status other
     * than exactly 'success', where the platform's error message is used when present; or a
     * success with no groups. A returned list therefore always has at least one group.
     */
    private List<CenterElectronicsDataVO> getCenterElectronicsDataMethod(String result) {
        if (StringUtils.isNotEmpty(result)) {
            CenterElectronicsOrderVO centerElectronicsOrderVO = JSONObject.parseObject(result,
                    CenterElectronicsOrderVO.class);
            if (centerElectronicsOrderVO == null) {
                String errorMsg = ResManager.loadKDString("当前中台电子返回的开票数据对象为空！",
                        "CenterElectronicsDataImpl_8", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            CenterElectronicsStatusVO centerElectronicsStatusVO = centerElectronicsOrderVO.getStatusInfo();
            if (centerElectronicsStatusVO == null) {
                String errorMsg = ResManager.loadKDString("当前中台电子返回的状态信息为空！",
                        "CenterElectronicsDataImpl_9", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            String status = centerElectronicsStatusVO.getStatus();
            if ("success".equals(status)) {
                List<CenterElectronicsDataVO> einvoiceDataList = centerElectronicsOrderVO.getEinvoiceDataList();
                if (einvoiceDataList == null || einvoiceDataList.isEmpty()) {
                    String errorMsg = ResManager.loadKDString("当前中台电子返回的发票数据集合为空！",
                            "CenterElectronicsDataImpl_10", "imc-sim-service");
                    throw new KDBizException(errorMsg);
                }
                return einvoiceDataList;
            } else {
                CenterElectronicsErrorVO error = centerElectronicsStatusVO.getError();
                String errorMsg;
                if (error == null) {
                    errorMsg = ResManager.loadKDString("直销中台系统，当前返回的状态不成功！",
                            "CenterElectronicsDataImpl_11", "imc-sim-service");
                } else {
                    errorMsg = error.getErrorMsg();
                }
                throw new KDBizException(errorMsg);
            }
        }
        String errorMsg = ResManager.loadKDString("直销中台系统，获取不到相关的账单数据！",
                "CenterElectronicsDataImpl_12", "imc-sim-service");
        throw new KDBizException(errorMsg);
    }

    /**
     * Fetches invoice data for the requested ids and returns null when no token is obtained, which
     * later surfaces as the no-bill-data error. For opKey PC, orderList mixes orderId entries from
     * billNoList with subOrderId entries from subBillNoList. For any other opKey, billNoList
     * values are sent as subOrderId. Example: PC with billNoList [A] and subBillNoList [S1] sends
     * [{orderId: A}, {subOrderId: S1}].
     */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        JSONArray billNoList = paramObject.getJSONArray("billNoList");
        JSONArray subBillNoList = paramObject.getJSONArray("subBillNoList");
        String accessToken = this.getAccessTokenMethod(frontSystemObject);
        logger.info("CenterElectronicsDataImpl, doGetDataService, accessToken是否获取成功:{}", StringUtils.isNotEmpty(accessToken));
        if (StringUtils.isNotEmpty(accessToken)) {
            String systemUrl = frontSystemObject.getString("system_url");
            String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/eInvoiceDataList";
            Map<String, String> header = new HashMap<>();
            // The token goes in the Authorization header with a lower-case 'bearer ' prefix.
            String token = "bearer " + accessToken;
            //放入属性名称,并在头中携带
            header.put("Authorization", token);
            // body实体携带的参数
            Map<String, Object> body = new HashMap<>();
            String opKey = this.getOpKeyMethod(paramContent);
            logger.info("CenterElectronicsDataImpl, doGetDataService, opKey:{}", opKey);
            if ("PC".equals(opKey)) {
                body.put("orderList", this.getOrderListMethod(billNoList, subBillNoList));
            } else {
                body.put("orderList", this.getOrderListMethod(billNoList));
            }
            logger.info("CenterElectronicsDataImpl, doGetDataService, 发起请求参数为：{}", body);
            //发送post请求并接收结果
            String result = HttpClientUtils.postAppJson(requestUrl, header, body);
            logger.info("CenterElectronicsDataImpl, doGetDataService, 获取开票数据，result返回内容是：{}", result);
            return result;
        }
        return null;
    }

    /**
     * Sends each billNo under the subOrderId key, so non-PC requests carry sub-order ids in
     * billNoList. An empty or missing list yields null, and orderList is then null in the body.
     */
    private List<Map<String, String>> getOrderListMethod(JSONArray billNoList) {
        if (ObjectUtils.isEmpty(billNoList)) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Object obj : billNoList) {
            JSONObject jsonObject = (JSONObject) obj;
            Map<String, String> map = new HashMap<>();
            map.put("subOrderId", jsonObject.getString("billNo"));
            list.add(map);
        }
        return list;
    }

    /**
     * Returns null only when both lists are empty; otherwise order ids come first and sub-order
     * ids after, each as a one-key map.
     */
    private List<Map<String, String>> getOrderListMethod(JSONArray billNoList, JSONArray subBillNoList) {
        if (ObjectUtils.isEmpty(billNoList)
                && ObjectUtils.isEmpty(subBillNoList)) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(billNoList)) {
            for (Object object : billNoList) {
                JSONObject jsonObject = (JSONObject) object;
                Map<String, String> map = new HashMap<>();
                map.put("orderId", jsonObject.getString("billNo"));
                list.add(map);
            }
        }
        if (ObjectUtils.isNotEmpty(subBillNoList)) {
            for (Object object : subBillNoList) {
                JSONObject jsonObject = (JSONObject) object;
                Map<String, String> map = new HashMap<>();
                map.put("subOrderId", jsonObject.getString("subBillNo"));
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Obtains a bearer token with the password grant, reading URL, client id, client secret, user
     * name and password from the system configuration record. The credentials are appended as
     * query parameters to the token URL, and the POST carries no header or body. Returns the
     * access_token field of the JSON reply, or null when the reply is empty or lacks that field.
     */
    private String getAccessTokenMethod(DynamicObject frontSystemObject) throws Exception {
        String systemUrl = frontSystemObject.getString("system_url");
        // 客户端ID（client_id）
        String clientId = frontSystemObject.getString("client_id");
        // 客户端密钥（client_secret）
        String clientSecret = frontSystemObject.getString("client_secret");
        // 授权类型（grant_type）：固定值：password
        String grantType = "password";
        // 用户名
        String username = frontSystemObject.getString("db_username");
        // 密码
        String password = frontSystemObject.getString("db_password");
        logger.info("CenterElectronicsDataImpl, doGetDataService, systemUrl:{}, clientId:{}, " +
                        "username:{}",
                systemUrl, clientId, username);
        String access_token_url = systemUrl + "/authorizationserver/oauth/token";
        logger.info("CenterElectronicsDataImpl, getAccessTokenMethod, access_token_url是:{}", access_token_url);
        access_token_url +=
                "?client_id=" + clientId +
                        "&client_secret=" + clientSecret +
                        "&grant_type=" + grantType +
                        "&username=" + username +
                        "&password=" + password;
        //发送post请求并接收结果
        String result = HttpClientUtils.postAppJson(access_token_url, null, null);
        logger.info("CenterElectronicsDataImpl, getAccessTokenMethod, 获取AccessToken，结果是否为空:{}", StringUtils.isEmpty(result));
        if (StringUtils.isNotEmpty(result)) {
            JSONObject jsonObject = JSONObject.parseObject(result);
            return jsonObject.getString("access_token");
        }
        return null;
    }

    /**
     * Builds the blue-invoice result body for one order. The record found by billno and systemCode
     * supplies the parent order id. A missing record throws, which dealNoticeBlueInvoiceMethod
     * catches and logs with an empty body. Status '0' is sent as 'INVOICED' and any other value
     * unchanged, and a missing invoice date defaults to now.
     */
    private Map<String, Object> createUpdateResultStatusMethod(InvoiceVo invoiceVo) {
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> orderList = new ArrayList<>();
        Map<String, Object> orderMap = new HashMap<>();
        String billNo = invoiceVo.getBillNo();
        String systemCode = invoiceVo.getSystemSource();
        logger.info("CenterElectronicsDataImpl, createUpdateResultStatusMethod, " +
                        "batch:{}, billNo:{}, systemCode:{}",
                invoiceVo.getBatch(), billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(
                "billno", billNo, systemCode);
        if (billCenterObject == null) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，无法匹配到账单中心的订单数据！",
                    "CenterElectronicsDataImpl_13", "imc-sim-service"), billNo);
            throw new KDBizException(errorMsg);
        }
        String orderId = billCenterObject.getString("bill_json_data");
        // After the lookup, a blank billNo falls back to the batch number, and any text from the
        // first '_' onward is cut off. Example: 'S1_2' becomes 'S1', which is then sent as
        // subOrderId.
        if (StringUtils.isBlank(billNo)) {
            billNo = invoiceVo.getBatch();
        }
        if (StringUtils.isNotEmpty(billNo) && billNo.contains("_")) {
            int idx = billNo.indexOf("_");
            billNo = billNo.substring(0, idx);
        }
        // 订单编号-直销中台订单编号
        orderMap.put("orderId", orderId);
        String invoiceStatus = invoiceVo.getInvoiceStatus();
        if (StringUtils.equals(invoiceStatus, "0")) {
            invoiceStatus = "INVOICED";
        }
        // 开票状态
        orderMap.put("invoiceStatus", invoiceStatus);
        // 开票日期
        Date invoiceDate = invoiceVo.getInvoiceDate();
        if (invoiceDate == null) {
            invoiceDate = new Date();
        }
        orderMap.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
        orderMap.put("updateDate", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // 处理明细数据
        Map<String, CenterElectronicsInvoiceDetailVO> invoiceDetailMap = new HashMap<>(8);
        // All detail rows are summed into one entry keyed by invoice number and code.
        // einvoiceDetailDatas therefore has one entry when rows exist and none when the list is
        // null or empty.
        List<InvoiceDetailVo> invoiceDetailVoList = invoiceVo.getInvoiceDetail();
        if (invoiceDetailVoList == null) {
            invoiceDetailVoList = new ArrayList<>();
        } else {
            this.dealGroupInvoiceDetailMethod(invoiceDetailMap,
                    invoiceDetailVoList,
                    invoiceVo.getInvoiceNum(),
                    invoiceVo.getInvoiceCode());
        }
        List<Map<String, Object>> detailList = new ArrayList<>(invoiceDetailVoList.size());
        // Every entry uses the trimmed billNo as subOrderId and entry number 1. Tax is rounded to
        // two decimals half-up, while noTaxAmount is sent unrounded. Example: a summed tax of
        // 3.405 is sent as 3.41.
        for (Map.Entry<String, CenterElectronicsInvoiceDetailVO> entryObject : invoiceDetailMap.entrySet()) {
            CenterElectronicsInvoiceDetailVO invoiceDetailVo = entryObject.getValue();
            Map<String, Object> detailMap = new HashMap<>();
            String subOrderId = billNo;
            logger.info("createUpdateResultStatusMethod, subOrderId:{}", subOrderId);
            detailMap.put("subOrderId", subOrderId);
            detailMap.put("subOrderEntryNumber", 1);
            BigDecimal taxAmount = invoiceDetailVo.getTaxAmount();
            if (taxAmount != null) {
                taxAmount = taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            detailMap.put("tax", taxAmount);
            detailMap.put("noTaxAmount", invoiceDetailVo.getAmount());
            String invoiceCode = invoiceVo.getInvoiceCode();
            // A blank or null invoice code is normalised to an empty string before sending.
            if (StringUtils.isBlank(invoiceCode)) {
                invoiceCode = "";
            }
            // 发票代码
            detailMap.put("invoiceCode", invoiceCode);
            // 发票号码
            detailMap.put("invoiceNumber", invoiceVo.getInvoiceNum());
            // 销方纳税人识别号
            detailMap.put("sellerTaxId", invoiceVo.getSellerTaxpayerId());
            detailMap.put("xmlFileUrl", invoiceVo.getInvoiceXmlFileUrl());
            detailMap.put("ofdFileUrl", invoiceVo.getInvoiceFileUrl());
            detailMap.put("pdfFileUrl", invoiceVo.getInvoicePdfFileUrl());
            detailMap.put("imageFileUrl", invoiceVo.getInvoiceImageUrl());
            detailList.add(detailMap);
        }
        orderMap.put("einvoiceDetailDatas", detailList);
        orderList.add(orderMap);
        body.put("orderList", orderList);
        return body;
    }

    /**
     * Sums tax and amount of all rows into one entry. The key depends only on the invoice number
     * and code passed in, not on the row, so every row lands in the same entry. Example: rows with
     * amounts 100, 50 and 30 and taxes 13, 6.5 and 3.9 give amount 180 and tax 23.4.
     */
    private void dealGroupInvoiceDetailMethod(Map<String, CenterElectronicsInvoiceDetailVO> invoiceDetailMap,
                                              List<InvoiceDetailVo> invoiceDetailVoList,
                                              String invoiceNum, String invoiceCode) {
        String key = invoiceNum + "-" + invoiceCode;
        for (InvoiceDetailVo invoiceDetailVo : invoiceDetailVoList) {
            if (invoiceDetailMap.containsKey(key)) {
                CenterElectronicsInvoiceDetailVO subInvoiceDetailVo = invoiceDetailMap.get(key);
                subInvoiceDetailVo.setTaxAmount(subInvoiceDetailVo.getTaxAmount().add(invoiceDetailVo.getTaxAmount()));
                subInvoiceDetailVo.setAmount(subInvoiceDetailVo.getAmount().add(invoiceDetailVo.getAmount()));
                continue;
            }
            CenterElectronicsInvoiceDetailVO subInvoiceDetailVo = new CenterElectronicsInvoiceDetailVO();
            subInvoiceDetailVo.setTaxAmount(invoiceDetailVo.getTaxAmount());
            subInvoiceDetailVo.setAmount(invoiceDetailVo.getAmount());
            invoiceDetailMap.put(key, subInvoiceDetailVo);
        }
    }

    /**
     * 通知审批结果接口
     */
    private void dealNoticeApprovalStatusMethod(ApprovalProcessFlowVO approvalProcessFlowVO,
                                                String auditStatus) {
        // Sends an approval result for each comma-separated sub-order in billCenterNo. Each
        // sub-order gets its own configuration lookup, token request and POST, and an error inside
        // the try is logged while the loop continues. The shared approvalProcessFlowVO has its
        // subOrderId overwritten per iteration, which createApprovalResultMethod reads. The
        // finally block logs the attempt, with an empty body and result when the configuration is
        // missing. REJECTED is logged as an approval-result operation and any other status as a
        // success-result operation.
        String systemCode = approvalProcessFlowVO.getSystemCode();
        // 使用的是原始账单编号
        String billCenterNo = approvalProcessFlowVO.getBillCenterNo();
        if (StringUtils.isEmpty(billCenterNo)) {
            logger.error("dealNoticeApprovalStatusMethod, 原始账单编号为空！");
            return;
        }
        String[] array = billCenterNo.split(",");
        for (String subOrderId : array) {
            logger.info("CenterElectronicsSysDataImpl, dealNoticeApprovalStatusMethod, " +
                    "systemCode:{}, subOrderId:{}", systemCode, subOrderId);
            BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
            DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
            Map<String, Object> body = new HashMap<>();
            String result = "";
            try {
                if (frontSystemObject != null) {
                    approvalProcessFlowVO.setSubOrderId(subOrderId);
                    body = this.createApprovalResultMethod(approvalProcessFlowVO, auditStatus);
                    String accessToken = this.getAccessTokenMethod(frontSystemObject);
                    logger.info("CenterElectronicsDataImpl, dealNoticeApprovalStatusMethod, accessToken是否获取成功:{}", StringUtils.isNotEmpty(accessToken));
                    if (StringUtils.isNotEmpty(accessToken)) {
                        String systemUrl = frontSystemObject.getString("system_url");
                        String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateAuditStatus";
                        Map<String, String> header = new HashMap<>();
                        String token = "bearer " + accessToken;
                        //放入属性名称,并在头中携带
                        header.put("Authorization", token);
                        logger.info("CenterElectronicsDataImpl, dealNoticeApprovalStatusMethod, 请求参数内容是:{}", body);
                        // 发送post请求并接收结果
                        result = HttpClientUtils.postAppJson(requestUrl, header, body);
                        logger.info("CenterElectronicsDataImpl, dealNoticeApprovalStatusMethod, 响应结果内容是：{}", result);
                    }
                }
            } catch (Exception e) {
                logger.error("推送直销中台，审核结果-通知处理失败，异常信息是：{}", e.getMessage());
            } finally {
                JSONObject innerParamObject = new JSONObject(body);
                String opType;
                if ("REJECTED".equals(auditStatus)) {
                    opType = BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus();
                } else {
                    opType = BillCenterLogEnum.SUCCESS_RESULT_OP_TYPE.getBillStatus();
                }
                this.dealSaveInterfaceLogDataByType(systemCode, opType,
                        subOrderId, innerParamObject.toJSONString(), result);
            }
        }
    }

    /**
     * Builds the approval body. When the caller gave no orderId, it is read from the record
     * matching the current sub-order and system code; a given orderId is reused for every
     * sub-order. The sub-order key is written as 'subOrderid'.
     */
    private Map<String, Object> createApprovalResultMethod(ApprovalProcessFlowVO approvalProcessFlowVO,
                                                           String auditStatus) {
        Map<String, Object> body = new HashMap<>();
        String orderId = approvalProcessFlowVO.getOrderId();
        if (StringUtils.isEmpty(orderId)) {
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(
                    "billno", approvalProcessFlowVO.getSubOrderId(), approvalProcessFlowVO.getSystemCode());
            orderId = billCenterObject.getString("bill_json_data");
        }
        // 订单编号
        body.put("orderId", orderId);
        // 子订单编号
        body.put("subOrderid", approvalProcessFlowVO.getSubOrderId());
        // 审核状态-APPROVED 审核通过  REJECTED 拒绝
        body.put("auditStatus", auditStatus);
        // 拒绝原因
        body.put("rejectedReason", approvalProcessFlowVO.getRejectReason());
        return body;
    }

    /**
     * 更新开票状态与结果
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // Dispatches invoice status pushes. A record with no InvoiceVo sends the in-progress
        // status. Otherwise invoiceProperty 0 sends a blue-invoice result, 1 sends a red-flush
        // result, and any other value sends nothing.
        logger.info("CenterElectronicsSysDataImpl, dealUpdateOpenInvoiceStatus, 回传开票的状态给到直销中台系统！");
        if (dynamicObject != null && invoiceVo == null) {
            this.dealNoticeProcessInvoiceMethod(dynamicObject);
            return;
        }
        int invoiceProperty = invoiceVo.getInvoiceProperty();
        logger.info("CenterElectronicsSysDataImpl, dealUpdateOpenInvoiceStatus, invoiceProperty:{}", invoiceProperty);
        if (0 == invoiceProperty) {
            this.dealNoticeBlueInvoiceMethod(invoiceVo);
        } else if (1 == invoiceProperty) {
            this.dealNoticeRedInvoiceMethod(invoiceVo);
        }
    }

    /**
     * Tells the platform that invoicing has started for the order behind the record's
     * lbsv_oribillno and systemsource fields. It posts to the same status endpoint as the
     * blue-invoice result and logs under the same operation type, but records no callback
     * statistics. Errors inside the try are logged, not thrown.
     */
    private void dealNoticeProcessInvoiceMethod(DynamicObject dynamicObject) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = dynamicObject.getString("systemsource");
        String billNo = dynamicObject.getString("lbsv_oribillno");
        logger.info("CenterElectronicsDataImpl, dealNoticeProcessInvoiceMethod, systemCode:{}, billNo:{}",
                systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        Map<String, Object> body = new HashMap<>();
        String result = "";
        try {
            if (frontSystemObject != null) {
                body = this.createProcessInvoiceMethod(dynamicObject);
                String accessToken = this.getAccessTokenMethod(frontSystemObject);
                logger.info("CenterElectronicsDataImpl, dealNoticeProcessInvoiceMethod, accessToken是否获取成功:{}", StringUtils.isNotEmpty(accessToken));
                if (StringUtils.isNotEmpty(accessToken)) {
                    String systemUrl = frontSystemObject.getString("system_url");
                    String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateInvoiceStatusList";
                    Map<String, String> header = new HashMap<>();
                    String token = "bearer " + accessToken;
                    //放入属性名称,并在头中携带
                    header.put("Authorization", token);
                    logger.info("CenterElectronicsDataImpl, dealNoticeProcessInvoiceMethod, 请求参数内容是:{}", body);
                    // 发送post请求并接收结果
                    result = HttpClientUtils.postAppJson(requestUrl, header, body);
                    logger.info("CenterElectronicsDataImpl, dealNoticeProcessInvoiceMethod, 响应结果内容是：{}", result);
                }
            }
        } catch (Exception e) {
            logger.error("推送直销中台开票中的状态，处理失败，异常信息是：{}", e.getMessage());
        } finally {
            JSONObject innerParamObject = new JSONObject(body);
            this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(),
                    billNo, innerParamObject.toJSONString(), result);
        }
    }

    /**
     * Builds the in-progress body: status IN_INVOICED, invoice and update dates both now, and one
     * detail entry with the bill number as subOrderId and entry number 1. The record's invoice
     * collection is used only to size the detail list, which always holds exactly that one entry.
     */
    private Map<String, Object> createProcessInvoiceMethod(DynamicObject dynamicObject) {
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> orderList = new ArrayList<>();
        Map<String, Object> orderMap = new HashMap<>();
        String billNo = dynamicObject.getString("lbsv_oribillno");
        String systemCode = dynamicObject.getString("systemsource");
        logger.info("CenterElectronicsDataImpl, createProcessInvoiceMethod, " +
                "billNo:{}, systemCode:{}", billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(
                "billno", billNo, systemCode);
        if (billCenterObject == null) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，无法匹配到账单中心的订单数据！",
                    "CenterElectronicsDataImpl_13", "imc-sim-service"), billNo);
            throw new KDBizException(errorMsg);
        }
        String orderId = billCenterObject.getString("bill_json_data");
        // 订单编号-直销中台订单编号
        orderMap.put("orderId", orderId);
        String invoiceStatus = "IN_INVOICED";
        // 开票状态
        orderMap.put("invoiceStatus", invoiceStatus);
        // 开票日期
        Date invoiceDate = new Date();
        orderMap.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
        orderMap.put("updateDate", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        DynamicObjectCollection invoiceDetailCollection = billCenterObject
                .getDynamicObjectCollection("invoice");
        int size;
        if (invoiceDetailCollection != null && invoiceDetailCollection.size() > 0) {
            size = invoiceDetailCollection.size();
        } else {
            size = 8;
        }
        List<Map<String, Object>> detailList = new ArrayList<>(size);
        Map<String, Object> detailMap = new HashMap<>();
        String subOrderId = billNo;
        logger.info("CenterElectronicsDataImpl, createProcessInvoiceMethod, subOrderId:{}", subOrderId);
        detailMap.put("subOrderId", subOrderId);
        int index = 1;
        detailMap.put("subOrderEntryNumber", index);
        detailList.add(detailMap);
        orderMap.put("einvoiceDetailDatas", detailList);
        orderList.add(orderMap);
        body.put("orderList", orderList);
        return body;
    }

    /**
     * Sends the red-flush result to the red-detail endpoint. Errors raised inside the try are
     * logged rather than thrown, and the finally block logs the exchange under the red-invoice
     * operation type.
     */
    private void dealNoticeRedInvoiceMethod(InvoiceVo invoiceVo) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        logger.info("CenterElectronicsDataImpl, dealNoticeRedInvoiceMethod, systemCode:{}, billNo:{}",
                systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        Map<String, Object> body = new HashMap<>();
        String result = "";
        try {
            if (frontSystemObject != null) {
                body = this.createRedNoticeResultMethod(invoiceVo);
                String accessToken = this.getAccessTokenMethod(frontSystemObject);
                logger.info("CenterElectronicsDataImpl, dealNoticeRedInvoiceMethod, accessToken是否获取成功:{}", StringUtils.isNotEmpty(accessToken));
                if (StringUtils.isNotEmpty(accessToken)) {
                    String systemUrl = frontSystemObject.getString("system_url");
                    String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateRedDetail";
                    Map<String, String> header = new HashMap<>();
                    String token = "bearer " + accessToken;
                    //放入属性名称,并在头中携带
                    header.put("Authorization", token);
                    logger.info("CenterElectronicsDataImpl, dealNoticeRedInvoiceMethod, 请求参数内容是:{}", body);
                    // 发送post请求并接收结果
                    result = HttpClientUtils.postAppJson(requestUrl, header, body);
                    logger.info("CenterElectronicsDataImpl, dealNoticeRedInvoiceMethod, 响应结果内容是：{}", result);
                }
            }
        } catch (Exception e) {
            logger.error("推送直销中台，红冲结果通知处理失败，异常信息是：{}", e.getMessage());
        } finally {
            JSONObject innerParamObject = new JSONObject(body);
            this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(),
                    billNo, innerParamObject.toJSONString(), result);
        }
    }

    /**
     * 获取最终回调状态
     */
    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
        // Records the callback outcome for a bill. The outcome is '1' only when the reply parses
        // and its statusInfo status is exactly 'success'. It is '2' for a blank reply, a null
        // parse or any other status. A '2' outcome goes through the overload that takes an extra
        // argument of 1.
        String callbackStatus;
        if (StringUtils.isNotBlank(result)) {
            CenterElectronicsOrderVO centerElectronicsOrderVO = JSONObject.parseObject(result,
                    CenterElectronicsOrderVO.class);
            if (centerElectronicsOrderVO != null) {
                CenterElectronicsStatusVO statusInfo = centerElectronicsOrderVO.getStatusInfo();
                if (statusInfo != null && "success".equals(statusInfo.getStatus())) {
                    callbackStatus = "1";
                } else {
                    callbackStatus = "2";
                }
            } else {
                callbackStatus = "2";
            }
        } else {
            callbackStatus = "2";
        }
        logger.info("dealStaticsCallbackMethod, billNo:{}, systemCode:{}, callbackStatus:{}",
                billNo, systemCode, callbackStatus);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        if ("2".equals(callbackStatus)) {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
        } else {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    /**
     * Builds the red-flush body from the original invoice's code and number and the new red
     * invoice's code and number. A null amount or tax is sent as '0', and both are sent as strings
     * through BigDecimal.toString.
     */
    private Map<String, Object> createRedNoticeResultMethod(InvoiceVo invoiceVo) {
        Map<String, Object> redInvoiceMap = new HashMap<>();
        // 原发票代码
        String invoiceCode = invoiceVo.getOriginalInvoiceCode();
        redInvoiceMap.put("invoiceCode", invoiceCode);
        // 原发票号
        String invoiceNumber = invoiceVo.getOriginalInvoiceNumber();
        redInvoiceMap.put("invoiceNumber", invoiceNumber);
        // 红冲原因
        String reason = invoiceVo.getRedReason();
        redInvoiceMap.put("reason", reason);
        // 红冲金额
        BigDecimal totalAmount = invoiceVo.getTotalAmount();
        if (totalAmount == null) {
            totalAmount = BigDecimal.ZERO;
        }
        String amount = totalAmount.toString();
        redInvoiceMap.put("amount", amount);
        // 红冲税额
        BigDecimal totalTaxAmount = invoiceVo.getTotalTaxAmount();
        if (totalTaxAmount == null) {
            totalTaxAmount = BigDecimal.ZERO;
        }
        String tax = totalTaxAmount.toString();
        redInvoiceMap.put("tax", tax);
        // 红字发票代码
        String redInvoiceCode = invoiceVo.getInvoiceCode();
        redInvoiceMap.put("redInvoiceCode", redInvoiceCode);
        // 红字发票号
        String redInvoiceNumber = invoiceVo.getInvoiceNum();
        redInvoiceMap.put("redInvoiceNumber", redInvoiceNumber);
        return redInvoiceMap;
    }

    /**
     * Sends the blue-invoice result. Once past the configuration lookup, the finally block logs
     * the exchange and then records callback statistics from the reply. A missing configuration, a
     * failed token request or an error inside the try therefore record status '2'.
     */
    private void dealNoticeBlueInvoiceMethod(InvoiceVo invoiceVo) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        logger.info("CenterElectronicsDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}",
                systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        Map<String, Object> body = new HashMap<>();
        String result = "";
        try {
            if (frontSystemObject != null) {
                body = this.createUpdateResultStatusMethod(invoiceVo);
                String accessToken = this.getAccessTokenMethod(frontSystemObject);
                logger.info("CenterElectronicsDataImpl, dealUpdateResultStatus, accessToken是否获取成功:{}", StringUtils.isNotEmpty(accessToken));
                if (StringUtils.isNotEmpty(accessToken)) {
                    String systemUrl = frontSystemObject.getString("system_url");
                    String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateInvoiceStatusList";
                    Map<String, String> header = new HashMap<>();
                    String token = "bearer " + accessToken;
                    // 放入属性名称,并在头中携带
                    header.put("Authorization", token);
                    logger.info("CenterElectronicsDataImpl, dealUpdateResultStatus, 请求参数内容是:{}", body);
                    // 发送post请求并接收结果
                    result = HttpClientUtils.postAppJson(requestUrl, header, body);
                    logger.info("CenterElectronicsDataImpl, dealUpdateResultStatus, 响应结果内容是：{}", result);
                }
            }
        } catch (Exception e) {
            logger.error("推送直销中台，更新状态与结果处理失败，异常信息是：{}", e.getMessage());
        } finally {
            JSONObject innerParamObject = new JSONObject(body);
            this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(),
                    billNo, innerParamObject.toJSONString(), result);
            this.dealStaticsCallbackMethod(billNo, systemCode, result);
        }
    }

    /**
     * 下推状态结果给到前端电子系统-审批状态回调与开票状态回调
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        // Routes on which key paramObject contains, checked in a fixed order: approvalResult goes
        // to the rejection path, then approvalProcess, then approvalSuccess, and otherwise a
        // manual status callback runs. Only the first matching key is handled when several are
        // present.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        if (paramObject.containsKey("approvalResult")) {
            this.dealNoticeApprovalRejectMethod(paramObject);
        } else if (paramObject.containsKey("approvalProcess")) {
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        } else if (paramObject.containsKey("approvalSuccess")) {
            this.dealNoticeApprovalSuccessMethod(paramObject);
        } else {
            this.dealNoticeCallBackStatusToFrontSystem(paramObject);
        }
    }

    /**
     * A blank paramContent throws. Otherwise the platform is told APPROVED first, and the log
     * service's success handling runs after. Remote errors inside dealNoticeApprovalStatusMethod
     * are caught there, so they do not stop that second step. systemCode comes from the outer
     * object and replaces any value parsed from paramContent.
     */
    private void dealNoticeApprovalSuccessMethod(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("审核通过返回的参数不能为空",
                    "CenterElectronicsDataImpl_19", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        logger.info("dealNoticeApprovalSuccessMethod, paramContent:{}", paramContent);
        ApprovalProcessFlowVO approvalProcessFlowVo = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVo != null) {
            approvalProcessFlowVo.setSystemCode(systemCode);
            this.dealNoticeApprovalStatusMethod(approvalProcessFlowVo, "APPROVED");
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
            logger.info("审批通过的操作结果已经完成！");
        }
    }

    /**
     * Runs the REJECTED notice, then clears approval data, then saves a reject log. Remote errors
     * caught inside the notice do not stop the later two steps.
     */
    private void dealNoticeApprovalRejectMethod(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("驳回返回的参数不能为空",
                    "CenterElectronicsDataImpl_18", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        logger.info("dealNoticeApprovalRejectMethod, paramContent:{}", paramContent);
        ApprovalProcessFlowVO approvalProcessFlowVo = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVo != null) {
            approvalProcessFlowVo.setSystemCode(systemCode);
            this.dealNoticeApprovalStatusMethod(approvalProcessFlowVo, "REJECTED");
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            // 清除审批流相关的数据
            billCenterInvoiceLogService.dealClearApprovalDataMethod(approvalProcessFlowVo);
            // 保存驳回之后的日志记录
            this.dealSaveApprovalRejectMethod(approvalProcessFlowVo, paramContent);
            logger.info("驳回通知的操作结果已经完成！");
        }
    }

    /**
     * Re-sends a stored callback: innerParam is parsed into the request body and also logged as
     * the request text, and opType comes from the caller. A missing configuration throws inside
     * the try, so it is caught like any other error. The exception message then becomes the logged
     * result, and failed is set.
     */
    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = paramObject.getString("systemCode");
        String innerParam = paramObject.getString("innerParam");
        String billNo = paramObject.getString("billNo");
        String opType = paramObject.getString("opType");
        logger.info("CenterElectronicsDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}",
                systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        String result = "";
        boolean failed = false;
        try {
            if (frontSystemObject == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("当前未匹配到直销中台系统:%1$s，参数配置！",
                                "CenterElectronicsDataImpl_1", "imc-sim-service"), systemCode));
            }
            Map<String, Object> bodyContentMap = this.dealFormatBodyContentMethod(innerParam);
            String accessToken = this.getAccessTokenMethod(frontSystemObject);
            logger.info("CenterElectronicsDataImpl, dealPushCallBackStatusToFrontSystem, accessToken是否获取成功:{}", StringUtils.isNotEmpty(accessToken));
            if (StringUtils.isNotEmpty(accessToken)) {
                String systemUrl = frontSystemObject.getString("system_url");
                String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateInvoiceStatusList";
                Map<String, String> header = new HashMap<>();
                String token = "bearer " + accessToken;
                // 放入属性名称,并在头中携带
                header.put("Authorization", token);
                logger.info("CenterElectronicsDataImpl, dealPushCallBackStatusToFrontSystem, 请求参数内容是:{}", bodyContentMap);
                // 发送post请求并接收结果
                result = HttpClientUtils.postAppJson(requestUrl, header, bodyContentMap);
                logger.info("CenterElectronicsDataImpl, dealPushCallBackStatusToFrontSystem, 响应结果内容是：{}", result);
            }
        } catch (Exception e) {
            result = e.getMessage();
            failed = true;
            logger.error("手动推送中台回调结果，异常信息是：{}", e.getMessage());
        } finally {
            this.dealSaveInterfaceLogDataByType(systemCode, opType,
                    billNo, innerParam, result);
            // Callback statistics are recorded only for the blue-invoice operation type. On
            // failure, result holds the exception message, so a blank value is passed instead and
            // the outcome is recorded as '2' without the message being read as a reply.
            if (BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)) {
                this.dealStaticsCallbackMethod(billNo, systemCode, failed ? "" : result);
            }
        }
    }

    /**
     * Saves a reject log keyed by wxOpenId with the raw paramContent and no result; nothing is
     * logged when wxOpenId is blank.
     */
    private void dealSaveApprovalRejectMethod(ApprovalProcessFlowVO approvalProcessFlowVO, String paramContent) {
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        if (StringUtils.isNotBlank(wxOpenId)) {
            String systemCode = approvalProcessFlowVO.getSystemCode();
            this.dealSaveInterfaceLogDataByType(systemCode,
                    BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus(), wxOpenId, paramContent, null);
        }
    }

    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        return null;
    }

    /**
     * Parses innerParam as a JSON object, which serves as the map; empty or null text gives null,
     * which is then posted as the body.
     */
    private Map<String, Object> dealFormatBodyContentMethod(String innerParam) {
        if (StringUtils.isNotEmpty(innerParam)) {
            Map<String, Object> bodyMap = JSON.parseObject(innerParam);
            return bodyMap;
        }
        return null;
    }
}
