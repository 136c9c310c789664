/*
 * Fetches receipt data from an external retail system over signed HTTP POST calls and turns it
 * into a bill-center record with item rows. It also posts invoice results and callback payloads
 * back to that system. getData takes a distributed lock, checks the state of any bill already
 * stored, fetches through doGetDataService, logs the call, applies a limit-date check, then builds
 * and saves the record through dealCreateBillCenterDataMethod. Each response is parsed by
 * getFuJiOrderDataMethod into a map from row index to a JSONArray of single-key objects, and the
 * header, item, amount and date helpers all read that map. Most failures inside getData come back
 * as a one-element list holding a BillErrorVo; missing parameters and a busy lock are thrown to
 * the caller instead.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.FuJiOrderDataVO;
import kd.imc.sim.billcenter.domain.FuJiOrderDetailVO;
import kd.imc.sim.billcenter.domain.FuJiOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 富基零售系统
 */
public class FuJiSysDataImpl implements ExternalSystemsDataService {

    private static final Log logger = LogFactory.getLog(FuJiSysDataImpl.class);

    /**
     * 调用富基零售云api接口、根据参数的不同内容获取单据信息
     * @param paramObject
     * @return
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        // Every early exit below returns this list holding exactly one BillErrorVo with failNum 1.
        // On success it holds whatever dealFormatBillDataMethod appends.
        List<BillVo> applyBillList = new ArrayList<>();
        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");
        logger.info("FuJiSysDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        // Both values are required, and the check runs before the lock is taken, so a bad call
        // never blocks another pull.
        if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }

        // 加锁
        try (DLock lock = DLock.create("getFuJiOrderThread", "getFuJiOrderLogic")){
            // tryLock does not wait. Every caller shares one lock name, so only one pull runs at a
            // time. This throw sits outside the inner try, so the caller gets an exception rather
            // than a BillErrorVo.
            boolean locked = lock.tryLock();
            if(!locked){
                String errorMsg = ResManager.loadKDString("当前正在拉取订单数据，请稍候重试!", "CenterElectronicsDataImpl_14",
                        "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // From here on, any exception becomes a single BillErrorVo carrying its message. The
            // finally block releases the lock on every path, including the early returns.
            try {
                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                // The configuration row supplies the URL, the signing fields and the switch read
                // below. Without it nothing can be called.
                DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
                if (frontSystemObject == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前未匹配到系统%1$s参数配置！", "FuJiSysDataImpl_0",
                            "imc-sim-service", new Object[0]), systemCode));
                }
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                // client_enc_key 为 true 时使用固定的“小票不存在”返回结果，不调用接口
                String client_enc_key = frontSystemObject.getString("client_enc_key");
                // The key joins the register number and the receipt number with an underscore. For
                // example, SYJH "12" and FPHM "000345" give "12_345". This is the same key under
                // which the record is saved.
                String billNoParam = getBillNoParamMethod(paramContent);
                boolean flag = false;
                // Boolean.parseBoolean gives true only for "true", ignoring case. Any other
                // non-empty value gives false and the real call is made, including a real key,
                // because this field is also the appkey that wraps the request signature.
                if (StringUtils.isNotEmpty(client_enc_key)) {
                    flag = Boolean.parseBoolean(client_enc_key);
                }
                String result;
                if (flag) {
                    // This canned reply has status "1" but carries CODE "-1". Parsing in
                    // getFuJiOrderDataMethod therefore throws with its MSG text, and the caller
                    // gets a BillErrorVo after the call is logged. No bill record is saved.
                    result = "{\"compression\":\"0\",\"info\":\"执行成功\",\"sign\":\"AFBEF1839B6397A29412510D2EA0C5AE\",\"status\":\"1\",\"value\":\"{\\\"GETINVOICE\\\":{\\\"exec0\\\":[[\\\"-1\\\",\\\"该小票不存在\\\"]],\\\"fieldName\\\":[\\\"CODE\\\",\\\"MSG\\\"],\\\"fieldType\\\":[\\\"S\\\",\\\"S\\\"]}}\"}";
                } else {
                    // Looks up an existing bill-center record by billno, so re-pulls of the same
                    // receipt can be checked against what was stored before.
                    DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNoParam, systemCode);
                    if (dynamicObject == null) {
                        // When nothing is stored yet, the external system is queried directly.
                        result = doGetDataService(frontSystemObject, paramContent);
                    } else {
                        String billno = dynamicObject.getString("billno");
                        String invoice_status = dynamicObject.getString("invoice_status");
                        String push_status = dynamicObject.getString("pushstatus");
                        logger.info("FuJiSysDataImpl, 原始订单编号：{}，发票状态:{}, 下推状态:{}", billno, invoice_status, push_status);
                        // An invoice_status of "1" or "5" rejects the pull with the
                        // already-invoiced message.
                        if ("1".equals(invoice_status) || "5".equals(invoice_status)) {
                            BillErrorVo billErrorVo = new BillErrorVo();
                            billErrorVo.setFailNum(1);
                            String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，已经完成开票操作！", "FuJiSysDataImpl_4",
                                    "imc-sim-service", new Object[0]), billNoParam);
                            billErrorVo.setErrorMsg(errorMsg);
                            applyBillList.add(billErrorVo);
                            return applyBillList;
                        }
                        // An invoice_status of "2" rejects the pull with the partly-invoiced
                        // message.
                        if ("2".equals(invoice_status)) {
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!", "FuJiSysDataImpl_5",
                                    "imc-sim-service", new Object[0]);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            applyBillList.add(billErrorVo);
                            return applyBillList;
                        }
                        // A pushstatus of "0" or "1" blocks the pull. A record built by this class
                        // starts with pushstatus "-1", so an untouched record falls through and is
                        // fetched again.
                        if ("0".equals(push_status) || "1".equals(push_status)) {
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("此订单已下推或部分下推处理，不能重复拉取账单数据!", "GalaSysDataImpl_13",
                                    "imc-sim-service", new Object[0]);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            applyBillList.add(billErrorVo);
                            return applyBillList;
                        }
                        // The existing record is fetched again. dealCreateBillCenterDataMethod
                        // later finds it by billno and system_code and overwrites its header and
                        // rows.
                        result = doGetDataService(frontSystemObject, paramContent);
                    }
                }
                // 记录接口日志
                dealSaveInterfaceLogDataByType(systemCode, "1", billNoParam, paramContent, result);

                // 检查是否拉取数据，如果账单日期<=限制日期则报错
                String errorMsg = dealCheckNoPullBillDataMethod(systemCode, result);
                // The response is already logged at this point. The throw is caught below and
                // returned as a BillErrorVo, so nothing is saved for bills on or before the limit
                // date.
                if (StringUtils.isNotEmpty(errorMsg)) {
                    throw new KDBizException(errorMsg);
                }

                //组装数据
                dealCreateBillCenterDataMethod(result, paramContent, systemCode, applyBillList);

                //合并开票需要基于订单30条的限制限制再次进行判断
                flag = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
                //如果是合并开票，基于订单30条限制处理
                if (flag) {
                    // The flag is reused here for the merged-invoicing check. The 30-order limit
                    // is applied to the bill VOs just built from this pull.
                    billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);
                }

            } catch (Exception e) {
                // Also covers a null result from doGetDataService, which getFuJiOrderDataMethod
                // turns into its "no bill data" error.
                String errorMsg = e.getMessage();
                logger.error("获取富基零售业务系统的待申请开票数据出现异常:{}", errorMsg);
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVo.setFailNum(1);
                applyBillList.add(billErrorVo);
                return applyBillList;
            } finally {
                // Unlocking here runs before try-with-resources closes the lock, and it runs on
                // every return path inside the inner try.
                lock.unlock();
            }
        }
        // Reached only when building succeeded. A thrown error would already have returned the
        // error list from the catch block.
        return applyBillList;
    }

    /**
     * 检查是否拉取数据
     * @param systemCode
     * @param result
     */
    private String dealCheckNoPullBillDataMethod(String systemCode, String result) {
        // The limit configuration is matched by its number field equal to the system code.
        QFilter qFilter = new QFilter("number", "=", systemCode);
        new SimClassMappingService();
        DynamicObject simClassMappingCfg = SimClassMappingService.getInterfaceByCondition(qFilter);
        if (simClassMappingCfg != null) {
            Date limitDate = simClassMappingCfg.getDate("limit_date");
            // With no limit date configured, no date restriction applies.
            if (limitDate == null) {
                return null;
            }
            // This parse also validates the response, so a failing status or CODE "-1" throws here
            // first. The same text is parsed again when the record is built.
            Map<Integer, JSONArray> resultMap = getFuJiOrderDataMethod(result);
            Date billDate = getBillDateMethod(resultMap);
            logger.info("FuJiSysDataImpl, limitDate:{}, billDate:{}", limitDate, billDate);
            // compareTo returns 0 or less for a sale time equal to or earlier than the limit, and
            // both cases are rejected. A response without SALETIME uses the current time, which is
            // usually later than the limit and passes.
            if (billDate.compareTo(limitDate) <= 0) {
                String errorMsg = String.format(ResManager.loadKDString("当前日期:%1$s前的，为避免重复开票，不允许拉取数据！", "FuJiSysDataImpl_CHECK_DATE_0",
                        "imc-sim-service", new Object[0]), DateUtils.format(limitDate));
                return errorMsg;
            }
        }
        return null;
    }

    /**
     * 富基零售：检查返回的发票对象是否正确
     *
     * @param result
     */
    private Map<Integer, JSONArray> getFuJiOrderDataMethod(String result) {
        // A null or empty result skips all parsing and throws the "cannot get bill data" error in
        // the else branch.
        if (StringUtils.isNotEmpty(result)) {
            JSONObject resultObject = JSONObject.parseObject(result);
            // The value field holds the data block as a nested JSON string. It is parsed on its
            // own into FuJiOrderDataVO.
            String value = resultObject.getString("value");
            if (StringUtils.isEmpty(value)) {
                String errorMsg = ResManager.loadKDString("当前富基零售返回的开票对象为空！", "FuJiSysDataImpl_6",
                        "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // value返回的内容
            FuJiOrderDataVO fuJiOrderDataVO = JSONObject.parseObject(value, FuJiOrderDataVO.class);
            if (fuJiOrderDataVO == null) {
                String errorMsg = ResManager.loadKDString("当前富基零售返回的开票数据为空！", "FuJiSysDataImpl_7",
                        "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // 去掉value后的其余内容
            resultObject.remove("value");
            // Removing value first lets only the envelope fields, such as status and info, map
            // onto FuJiOrderVO. The parsed data is then attached with setValue.
            FuJiOrderVO fuJiOrderVO = JSONObject.parseObject(resultObject.toString(), FuJiOrderVO.class);
            if (fuJiOrderVO == null) {
                String errorMsg = ResManager.loadKDString("当前富基零售返回的开票详情数据为空！", "FuJiSysDataImpl_8",
                        "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            fuJiOrderVO.setValue(fuJiOrderDataVO);
            String status = fuJiOrderVO.getStatus();
            String info = fuJiOrderVO.getInfo();
            logger.info("dealFormatBillDataMethod, status:{}, info:{}", status, info);
            // Only status "1" is accepted. Any other status, including a missing one, throws
            // before the rows are read.
            if (!StringUtils.equals("1", status)) {
                String errorMsg = ResManager.loadKDString("当前富基零售返回的开票数据，状态码不正确！", "FuJiSysDataImpl_9",
                        "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // Invoice queries answer inside a GETINVOICE block. dealStaticsCallbackMethod reads
            // the SENDINVOICEDATA block instead.
            FuJiOrderDetailVO fuJiOrderDetailVO = fuJiOrderDataVO.getGETINVOICE();
            if (fuJiOrderDetailVO == null) {
                String errorMsg = ResManager.loadKDString("当前富基零售返回的开票详情数据为空！", "FuJiSysDataImpl_10",
                        "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            Map<Integer, JSONArray> resultMap = new HashMap<>();
            // 处理返回的内容
            dealFormatOrderDetailMethod(resultMap, fuJiOrderDetailVO);
            // CODE and MSG are taken from the first row that has them and are returned as strings,
            // which is why the comparison below is against the string "-1".
            Object code = getElementDataByMap("CODE", resultMap);
            Object message = getElementDataByMap("MSG", resultMap);
            // 订单号不存在的情况
            if ("-1".equals(code)) {
                String errorMsg = ResManager.loadKDString("订单数据不存在！", "FuJiSysDataImpl_11",
                        "imc-sim-service", new Object[0]);
                throw new KDBizException(message == null ? errorMsg : message.toString());
            }
            // 接口返回的数据格式是没问题的
            return resultMap;
        } else {
            String errorMsg = ResManager.loadKDString("富基零售系统获取不到相关的账单数据！", "FuJiSysDataImpl_12",
                    "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
    }

    /****
     * 01、获取账单编号
     * @param paramContent
     * @return
     */
    private String getBillNoParamMethod(String paramContent) {
        // paramContent must be a JSON object. The SYJH and FPHM keys are read the same way in
        // doGetDataService.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String cashRegisterNo = paramObject.getString("SYJH");
        String invoiceNo = paramObject.getString("FPHM");
        // 去掉发票号前的0000
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.startsWith("0")) {
            invoiceNo = String.valueOf(Integer.parseInt(invoiceNo));
        }
        // A missing part appears as the text "null" through string concatenation. For example, no
        // SYJH gives "null_345".
        return cashRegisterNo + "_" + invoiceNo;
    }

    /**
     * 02、更新开票状态
     *
     * @param dynamicObject
     * @param invoiceVo
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // A null invoice is only logged. Nothing is sent and no interface log is written.
        if (invoiceVo == null) {
            logger.error("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, 回传开票对象为空！");
            return;
        }
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        String batch = invoiceVo.getBatch();
        logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}, batch:{}", systemCode, billNo, batch);
        // Without a matching configuration the method does nothing at all, not even logging the
        // interface call.
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        if (frontSystemObject != null) {
            // A blank bill number falls back to the batch value before it is split.
            if (StringUtils.isBlank(billNo)) {
                billNo = invoiceVo.getBatch();
            }
            String SYJH = null;
            String FPHM = null;
            // "12_345" splits into SYJH "12" and FPHM "345", and any later underscore parts are
            // ignored. Without an underscore both stay null, and escapeParaValue sends them as the
            // text "null".
            if (StringUtils.isNotEmpty(billNo) && billNo.contains("_")) {
                SYJH = billNo.split("_")[0];
                FPHM = billNo.split("_")[1];
            }
            String INVOICETYPE = invoiceVo.getInvoiceType();
            // Codes "028" and "026" map to "d", and "004" and "007" map to "z". Any other invoice
            // type code is sent unchanged.
            if (StringUtils.equalsAny(INVOICETYPE, new CharSequence[]{"028", "026"})) {
                INVOICETYPE = "d";
            } else if (StringUtils.equalsAny(INVOICETYPE, new CharSequence[]{"004", "007"})) {
                INVOICETYPE = "z";
            }
            // BILLID takes the raw bill number from the invoice, so it can be blank even when
            // billNo was filled from the batch.
            String BILLID = invoiceVo.getBillNo();
            String INVOICECODE = invoiceVo.getInvoiceCode();
            if (StringUtils.isEmpty(INVOICECODE)) {
                // An empty invoice code is sent as the literal text "null".
                INVOICECODE = "null";
            }
            String INVOICENO = invoiceVo.getInvoiceNum();
            String SELLERTAXID = invoiceVo.getSellerTaxpayerId();
            logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, invoiceCode:{}, invoiceNo:{}, sellerTaxpayerId:{}",
                    INVOICECODE, INVOICENO, SELLERTAXID);
            String systemUrl = frontSystemObject.getString("system_url");
            String appkey = frontSystemObject.getString("client_enc_key");
            String apiid = frontSystemObject.getString("apiid");
            String client = frontSystemObject.getString("client_secret");
            String compression = frontSystemObject.getString("compression");
            String exeinfo = frontSystemObject.getString("client_id");
            // The para text uses single-quoted JSON-like syntax with eight string columns. Every
            // value passes through escapeParaValue so that a quote inside a value cannot end its
            // field.
            String para = "{'SENDINVOICEDATA':{'COLUMNTYPE':['S','S','S','S','S','S','S','S'],'PARAMETER':[['" + escapeParaValue(SYJH) + "','"
                    + escapeParaValue(FPHM) + "','" + escapeParaValue(billNo) + "','" + escapeParaValue(INVOICETYPE)
                    + "','" + escapeParaValue(BILLID) + "','" + escapeParaValue(INVOICECODE) + "','" + escapeParaValue(INVOICENO) + "','"
                    + escapeParaValue(SELLERTAXID) + "']]}}";
            // This timestamp is used both in the signature and in the request body, so the two
            // always agree.
            String timestamp = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, systemUrl:{}, apiid:{}, client:{}, compression:{}, exeinfo:{}, para:{}, timestamp:{}",
                    systemUrl, apiid, client, compression, exeinfo, para, timestamp);
            // The signed text is the appkey, then each parameter name followed by its value in
            // alphabetical order, then the appkey again. For example: K + "apiid" + A1 + "client"
            // + C ... + "timestamp" + T + K. The raw para is signed, while the URL-encoded para is
            // sent.
            StringBuilder bs = new StringBuilder();
            bs.append(appkey).append("apiid").append(apiid).append("client").append(client).append("compression").append(compression)
                    .append("exeinfo").append(exeinfo).append("para").append(para).append("timestamp").append(timestamp).append(appkey);
            String requestContent = "";
            String result = "";
            try {
                // 加密签名
                String sign = MD5.md5Hex(bs.toString());
                logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, 加密签名sign:{}", sign);
                // Only para is URL-encoded. The other values go into the form body exactly as
                // configured.
                String paraEnCoder = URLEncoder.encode(para, "utf-8");
                requestContent = "apiid=" + apiid + "&client=" + client + "&compression=" + compression + "&exeinfo=" + exeinfo + "&para="
                        + paraEnCoder + "&sign=" + sign + "&timestamp=" + timestamp;
                logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, 请求内容requestContent:{}", requestContent);
                result = getHttpResult(systemUrl, requestContent, "utf-8");
                logger.info("FuJiSysDataImpl, dealUpdateOpenInvoiceStatus, 结果状态回传返回内容是：{}", result);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // An invoice property of 0 is logged with the blue-invoice op type and counted in
                // the callback statistics. A property of 1 is logged as red only. Any other value
                // logs nothing.
                int invoiceProperty = invoiceVo.getInvoiceProperty();
                if (0 == invoiceProperty) {
                    dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), billNo, requestContent, result);
                    dealStaticsCallbackMethod(billNo, systemCode, result);
                } else if (1 == invoiceProperty) {
                    dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(), billNo, requestContent, result);
                }
            }
        }
    }

    /**
     * 统计处理回调次数
     *
     * @param billNo
     * @param systemCode
     * @param result
     */
    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
        String callbackStatus;
        // A blank reply counts as a failure without any parsing.
        if (StringUtils.isNotBlank(result)) {
            FuJiOrderVO fuJiOrderVO = null;
            FuJiOrderDataVO fuJiOrderDataVO = null;
            // A parse failure is only logged. The value objects stay null, and the branch below
            // records a failure.
            try {
                JSONObject resultObject = JSONObject.parseObject(result);
                String value = resultObject.getString("value");
                resultObject.remove("value");
                fuJiOrderVO = JSONObject.parseObject(resultObject.toString(), FuJiOrderVO.class);
                fuJiOrderDataVO = JSONObject.parseObject(value, FuJiOrderDataVO.class);
            } catch (Exception e) {
                logger.error("FuJiSysDataImpl, dealStaticsCallbackMethod, 返回内容解析失败：{}", result);
            }
            // Success needs a SENDINVOICEDATA block. A reply built around GETINVOICE counts as a
            // failure.
            if (fuJiOrderVO != null && fuJiOrderDataVO != null && fuJiOrderDataVO.getSENDINVOICEDATA() != null) {
                // 获取发送状态
                String status = fuJiOrderVO.getStatus();
                String info = fuJiOrderVO.getInfo();
                FuJiOrderDetailVO fuJiOrderDetailVO = fuJiOrderDataVO.getSENDINVOICEDATA();
                List<String> fieldNameList = fuJiOrderDetailVO.getFieldName();
                List<List<Object>> exec0List = fuJiOrderDetailVO.getExec0();
                boolean isSuccess = false;
                // Any row with CODE "0" sets isSuccess. The break leaves only the inner loop, but
                // later rows cannot reset the flag. Each row must be no longer than fieldName, or
                // get(j) throws.
                for (int i = 0; i < exec0List.size(); i++) {
                    List<Object> fieldValueList = exec0List.get(i);
                    for (int j = 0; j < fieldValueList.size(); j++) {
                        String fieldName = fieldNameList.get(j);
                        Object fieldValue = fieldValueList.get(j);
                        if ("CODE".equals(fieldName) && "0".equals(fieldValue)) {
                            isSuccess = true;
                            break;
                        }
                    }
                }
                // All three conditions must hold: status "1", an info text exactly equal to the
                // success phrase, and a row with CODE "0". Otherwise the callback counts as a
                // failure.
                if ("1".equals(status) && "执行成功".equals(info) && isSuccess) {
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
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 2--失败 1--成功
        if ("2".equals(callbackStatus)) {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
        } else {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    /**
     * 03、回调状态推送：审批驳回、审批流程、审批完成分别处理，其余推送给前端系统
     *
     * @param paramObject
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // 外部流程处理驳回操作
        if (paramObject.containsKey("approvalResult")) {
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        }
        // 外部流程处理流程展示
        else if (paramObject.containsKey("approvalProcess")) {
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        }
        // 外部流程处理审批完成回调后处理
        else if (paramObject.containsKey("approvalSuccess")) {
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        } else {
            dealNoticeCallBackStatusToFrontSystem(paramObject);
        }
    }

    /**
     * 推送回调结果给前端系统
     *
     * @param paramObject
     */
    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = paramObject.getString("systemCode");

        // innerParam is posted exactly as given, with no signing or encoding added here.
        String innerParam = paramObject.getString("innerParam");
        String billNo = paramObject.getString("billNo");
        String opType = paramObject.getString("opType");
        logger.info("FuJiSysDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}", systemCode, billNo);
        String result = "";
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        if (frontSystemObject != null) {
            String systemUrl = frontSystemObject.getString("system_url");
            try {
                String requestContent = innerParam;
                logger.info("FuJiSysDataImpl, dealPushCallBackStatusToFrontSystem, 请求内容是:{}", requestContent);
                result = getHttpResult(systemUrl, requestContent, "utf-8");
                logger.info("FuJiSysDataImpl, dealPushCallBackStatusToFrontSystem, 返回内容是：{}", result);
            } catch (Exception e) {
                result = e.getMessage();
                logger.error("手工推送回调结果给到富基零售系统出现异常:{}", result);
            } finally {
                // The log is written whether the post succeeded or failed. Callback statistics are
                // updated only for the blue-invoice op type.
                dealSaveInterfaceLogDataByType(systemCode, opType, billNo, innerParam, result);
                if (BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)) {
                    dealStaticsCallbackMethod(billNo, systemCode, result);
                }
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("当前富基零售:%1$s的系统来源配置不存在！", "FuJiSysDataImpl_2",
                    "imc-sim-service", new Object[0]), systemCode));
        }
    }

    /***
     * 04、调用其他系统的二维码信息
     * @param paramObject
     * @return
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        return null;
    }

    /**
     * 05、保存接口处理日志
     *
     * @param systemCode
     * @param opType
     * @param billNoParam
     * @param paramContent
     * @param result
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result) {
        // Each call creates a new log service and hands all five values straight to it.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);
    }

    /**
     * 06、组装数据在单据中心
     *
     * @param result
     * @param paramContent
     * @param systemCode
     * @param applyBillList
     */
    private void dealCreateBillCenterDataMethod(String result, String paramContent, String systemCode, List<BillVo> applyBillList) {
        // The same key as in getData, rebuilt from paramContent, so the lookup below finds the
        // record that getData checked.
        String billNo = getBillNoParamMethod(paramContent);
        // Parsing happens before any record is touched, so an error response leaves the stored
        // data unchanged.
        Map<Integer, JSONArray> resultMap = getFuJiOrderDataMethod(result);
        boolean flag = false;
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemCode:{}", billNo, systemCode);
        // A record matching both billno and system_code is reused and overwritten. flag only
        // records which case applied, for the log.
        QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);
        DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
        } else {
            flag = true;
        }
        logger.info("dealCreateBillCenterDataMethod, FuJiSysDataImpl, flag:{}", flag);
        // 6.1-组装头信息
        dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemCode, resultMap);
        // 6.2-组装子表信息
        dealCreateBillItemDataMethod(dynamicObject, resultMap);
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // 格式数据处理
        billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
    }

    /**
     * 07、组装子表信息
     *
     * @param dynamicObject
     * @param resultMap
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, Map<Integer, JSONArray> resultMap) {
        // A null collection means the entity has no item entry defined, and the build stops before
        // saving.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null) {
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "FuJiSysDataImpl_13",
                    "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // Clearing first makes a re-pull replace the old item rows instead of appending to them.
        if (dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }
        String systemCode = dynamicObject.getString("system_code");
        // Each response row becomes one item row. Values are looked up by field name, so column
        // order in the response does not matter.
        for (Map.Entry<Integer, JSONArray> entryObject : resultMap.entrySet()) {
            JSONArray jsonArray = entryObject.getValue();
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            // 商品编码
            itemObject.set("product_id", null);
            // 商品名称
            itemObject.set("product_name", getFieldValueByCondition(jsonArray, "GOODSNAME"));
            // 商品编号
            itemObject.set("product_code", null);
            // 规格型号
            itemObject.set("product_type", getFieldValueByCondition(jsonArray, "UNITNAME"));
            // 商品数量
            String qty = getFieldValueByCondition(jsonArray, "QTY");
            // A missing QTY makes new BigDecimal(null) throw, and a non-numeric one throws
            // NumberFormatException. getData reports either as a BillErrorVo.
            itemObject.set("product_quantity", new BigDecimal(qty));
            // 单价
            itemObject.set("product_price", getFieldValueByCondition(jsonArray, "PRICE"));
            //商品金额
            Object productAmount = getFieldValueByCondition(jsonArray, "SALEVALUE");
            // A missing SALEVALUE becomes zero for the amount and the tax base, while avg_amount
            // below receives the raw value, possibly null.
            if (productAmount == null) {
                productAmount = BigDecimal.ZERO;
            }
            itemObject.set("product_amount", productAmount);
            itemObject.set("avg_amount", getFieldValueByCondition(jsonArray, "SALEVALUE"));
            //税收分类编码
            String taxCode = getFieldValueByCondition(jsonArray, "TAXID");
            itemObject.set("tax_code", taxCode);
            //商品税率
            Object taxRate = getFieldValueByCondition(jsonArray, "TAXRATE");
            // A missing rate becomes zero, so the tax calculation receives "0".
            if (taxRate == null) {
                taxRate = BigDecimal.ZERO;
            }
            itemObject.set("tax_rate", taxRate);
            // 税额
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            itemObject.set("tax_amount", taxAmount);
            itemObject.set("invoicable_switch", "1");
            // 消费时间
            itemObject.set("consume_time", getBillDateMethod(resultMap));
            // 流水号
            itemObject.set("folio_no", null);
            // 组合分组
            itemObject.set("tc_group", null);
            // 税号
            String taxNo = getFieldValueByCondition(jsonArray, "GSBM");
            // The GSBM value serves as the tax number, the split key and the key for finding the
            // organization.
            itemObject.set("tax_no", taxNo);
            // 下推条件
            itemObject.set("splitkey", taxNo);
            DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
            itemObject.set("orgid", orgObject);
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
            itemObject.set("itemtype", itemTypeObject);
            // 1.未下推金额赋值为商品金额
            itemObject.set("unpushamount", productAmount);
            // 2.未下推税额赋值为商品税额
            itemObject.set("unpushtax", taxAmount);
            // 3.未下推数量赋值为商品数量
            itemObject.set("unpushnum", getFieldValueByCondition(jsonArray, "QTY"));
            // 4.当前行下推状态赋值为-1未下推
            itemObject.set("rowpushstatus", "-1");
            // 5. 按商品中的属性折扣行计算开票类型
            dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
            // system_code was set on the header earlier, so the header must be built before the
            // items.
            itemObject.set("apply_no", systemCode);
        }
    }

    /**
     * 将行的开票类型设置为正常或者折扣/折让
     * 设置开票类型：1-折扣/折让 2-正常
     * @param itemObject
     * @param taxCode
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 获取特殊开票配置
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
        if (specialInvoiceObject == null) {
            // Rows are "02" when there is no configuration or the flag is blank or "0". Any other
            // flag value gives "01".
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
     * 根据key获取value
     *
     * @param jsonArray
     * @param key
     * @return
     */
    private String getFieldValueByCondition(JSONArray jsonArray, String key) {
        // Returns the first object in the row that has the key, converted to a string. It returns
        // null when no object in the row has the key.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject.containsKey(key)) {
                return jsonObject.getString(key);
            }
        }
        return null;
    }

    /**
     * 08、组装头信息
     * 09、顺带计算单据里面字段处理
     * @param dynamicObject
     * @param billNo
     * @param systemCode
     * @param resultMap
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemCode, Map<Integer, JSONArray> resultMap) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        // 原始单据编号
        dynamicObject.set("billno", billNo);
        // 账单状态C_账单已生成
        dynamicObject.set("billstatus", "C");
        // 下推状态
        dynamicObject.set("pushstatus", "-1");

        // 系统来源编码
        dynamicObject.set("system_code", systemCode);
        // 系统来源名称
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
        dynamicObject.set("system_name", systemName);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // The configuration row is stored as the system reference beside the code and name.
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        dynamicObject.set("system", frontSystemObject);
        // 业务系统组织
        dynamicObject.set("org_code", null);
        // 业务系统组织名称
        dynamicObject.set("org_name", null);
        // The org comes from the first row whose GSBM resolves to an organization. If none
        // resolves, org is not set, and a reused record keeps its earlier value.
        for (Map.Entry<Integer, JSONArray> entryObject : resultMap.entrySet()) {
            JSONArray jsonArray = entryObject.getValue();
            // 税号
            String taxNo = getFieldValueByCondition(jsonArray, "GSBM");
            DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
            if (orgObject != null) {
                dynamicObject.set("org", orgObject);
                break;
            }
        }
        // 客户名称
        dynamicObject.set("custom_name", null);
        // 账单创建时间
        dynamicObject.set("bill_create_time", new Date());
        // 创建时间
        dynamicObject.set("createtime", new Date());
        // 保存操作人
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // The same date source as consume_time and the limit-date check: the first SALETIME found,
        // or now.
        Date billDate = getBillDateMethod(resultMap);
        // 账单日期
        dynamicObject.set("bill_date", billDate);
        // 用户手机
        dynamicObject.set("user_phone", null);
        // 备注
        dynamicObject.set("remark", null);
        // 金额汇总:当前账单（订单）金额总和
        BigDecimal totalAmount = getBillTotalAmountMethod(resultMap);
        // The invoiceable and remaining amounts start equal to the total. For example, rows with
        // SALEVALUE 10.00 and 5.50 give 15.50 for all three.
        dynamicObject.set("total_amount", totalAmount);
        // 可开票金额默认等于原单据金额
        dynamicObject.set("invoicable_amount", totalAmount);
        // 已开票金额
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        // 剩余可开票额度
        dynamicObject.set("remain_amount", totalAmount);

        // 开票状态:0-未开票
        dynamicObject.set("invoice_status", "0");
        // 含税标志:1含税 0不含税
        dynamicObject.set("hsbz", "1");
    }

    /**
     * 10、获取单据中心里面的订单总金额
     *
     * @param resultMap
     * @return
     */
    private BigDecimal getBillTotalAmountMethod(Map<Integer, JSONArray> resultMap) {
        // Starts at 0.00, and rows without a SALEVALUE key add nothing.
        BigDecimal totalAmount = new BigDecimal("0.00");
        for (Map.Entry<Integer, JSONArray> entryObject : resultMap.entrySet()) {
            JSONArray jsonArray = entryObject.getValue();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.containsKey("SALEVALUE")) {
                    BigDecimal amount = jsonObject.getBigDecimal("SALEVALUE");
                    totalAmount = totalAmount.add(amount);
                }
            }
        }
        return totalAmount;
    }

    /**
     * 11、获取单据中心中的（开票日期）账单日期
     *
     * @param resultMap
     * @return
     */
    private Date getBillDateMethod(Map<Integer, JSONArray> resultMap) {
        // Only the first SALETIME found across the rows is used.
        Object saleTime = getElementDataByMap("SALETIME", resultMap);
        // A missing or empty SALETIME falls back to the current time rather than failing.
        if (saleTime == null) {
            return new Date();
        }
        String tradeTime = saleTime.toString();
        Date date;
        if (StringUtils.isEmpty(tradeTime)) {
            date = new Date();
        } else {
            date = DateUtils.stringToDate(tradeTime);
        }
        return date;
    }

    /**
     * 12、 格式化数据
     *
     * @param resultMap
     * @param fuJiOrderDetailVO
     */
    private void dealFormatOrderDetailMethod(Map<Integer, JSONArray> resultMap, FuJiOrderDetailVO fuJiOrderDetailVO) {
        // Pairs each value with the field name at the same index. For example, fieldName [CODE,
        // MSG] and exec0 [["-1", "x"]] give {0: [{"CODE": "-1"}, {"MSG": "x"}]}.
        List<String> fieldNameList = fuJiOrderDetailVO.getFieldName();
        List<List<Object>> exec0List = fuJiOrderDetailVO.getExec0();
        for (int i = 0; i < exec0List.size(); i++) {
            List<Object> fieldValueList = exec0List.get(i);
            JSONArray jsonArray = new JSONArray();
            for (int j = 0; j < fieldValueList.size(); j++) {
                // A row longer than fieldName throws IndexOutOfBoundsException. Extra names beyond
                // a row's length are ignored.
                String fieldName = fieldNameList.get(j);
                Object fieldValue = fieldValueList.get(j);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(fieldName, fieldValue);
                jsonArray.add(jsonObject);
            }
            // Keys are the row positions 0, 1, 2 and so on. A later row with the same index cannot
            // occur, so no row is overwritten.
            resultMap.put(i, jsonArray);
        }
    }

    /**
     * 13、根据key获取数据
     *
     * @param key
     * @param resultMap
     * @return
     */
    private Object getElementDataByMap(String key, Map<Integer, JSONArray> resultMap) {
        // Returns the first match found while walking the rows, as a string. Later rows with the
        // same key are never read.
        for (Map.Entry<Integer, JSONArray> entryObject : resultMap.entrySet()) {
            JSONArray jsonArray = entryObject.getValue();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.containsKey(key)) {
                    return jsonObject.getString(key);
                }
            }
        }
        return null;
    }

    /**
     * 14、从富基零售获取开票数据
     *
     * @param frontSystemObject
     * @param paramContent
     * @return
     */
    public static String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
        // Reads the same SYJH and FPHM keys as getBillNoParamMethod, but sends FPHM without
        // stripping its leading zeros.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String cashRegisterNo = paramObject.getString("SYJH");
        String invoiceNo = paramObject.getString("FPHM");
        String systemUrl = frontSystemObject.getString("system_url");
        String appkey = frontSystemObject.getString("client_enc_key");
        String apiid = frontSystemObject.getString("apiid");
        String client = frontSystemObject.getString("client_secret");
        String compression = frontSystemObject.getString("compression");
        String exeinfo = frontSystemObject.getString("client_id");
        // The query para carries two string columns: the register number and the receipt number,
        // each escaped.
        String para = "{'GETINVOICE':{'COLUMNTYPE':['S','S'],'PARAMETER':[['" + escapeParaValue(cashRegisterNo) + "','"
                + escapeParaValue(invoiceNo) + "']]}}";
        // 当前时间
        String timestamp = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        logger.info("FuJiSysDataImpl, doGetDataService, systemUrl:{}, apiid:{}, client:{}, compression:{}, exeinfo:{}, para:{}, timestamp:{}",
                systemUrl, apiid, client, compression, exeinfo, para, timestamp);
        // Built in the same order as dealUpdateOpenInvoiceStatus, so both requests follow one
        // signing scheme: the appkey on both ends, with the parameters in alphabetical order.
        StringBuilder bs = new StringBuilder();
        bs.append(appkey).append("apiid").append(apiid).append("client").append(client)
                .append("compression").append(compression).append("exeinfo").append(exeinfo)
                .append("para").append(para).append("timestamp").append(timestamp).append(appkey);
        try {
            // 加密签名
            String sign = MD5.md5Hex(bs.toString());
            logger.info("FuJiSysDataImpl, doGetDataService, 加密签名sign:{}", sign);
            String paraEnCoder = URLEncoder.encode(para, "utf-8");
            String requestContent = "apiid=" + apiid + "&client=" + client + "&compression=" + compression + "&exeinfo=" + exeinfo + "&para="
                    + paraEnCoder + "&sign=" + sign + "&timestamp=" + timestamp;
            logger.info("FuJiSysDataImpl, doGetDataService, 请求内容requestContent:{}", requestContent);
            String result = getHttpResult(systemUrl, requestContent, "utf-8");
            logger.info("FuJiSysDataImpl, doGetDataService, 获取开票数据，result返回内容是：{}", result);
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 转义para中单引号字符串的取值
     *
     * @param value
     * @return
     */
    private static String escapeParaValue(String value) {
        // String.valueOf turns null into "null". Backslashes are doubled before quotes are
        // escaped, so the backslashes added for quotes are not doubled again. For example, a'b
        // becomes a\'b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 15、发起HTTP POST调用
     *
     * @param urlStr
     * @param content
     * @param encoding
     * @return
     * @throws IOException
     */
    public static String getHttpResult(String urlStr, String content, String encoding) throws IOException {
        URL url = null;
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, out of this method.
            url = new URL(urlStr);// 创建连接
            connection = (HttpURLConnection) url.openConnection();
            //连接超时时间
            connection.setConnectTimeout(600000);
            //读取超时时间
            connection.setReadTimeout(600000);
            // Output must be enabled before getOutputStream can be used to send the form body.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST"); // 设置请求方式
            connection.setUseCaches(false); // Post请求不能使用缓存

            connection.connect();
            try (OutputStream out = connection.getOutputStream()) {
                // The request body uses the given encoding, but the reply is always read as UTF-8.
                out.write(content.getBytes(encoding));
                out.flush();
                out.close();
                // HttpURLConnection throws IOException from getInputStream when the server answers
                // with an error status, so callers get an exception rather than an error body.
                try (InputStream inputStream = connection.getInputStream()) {
                    return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                }
            }
        } finally {
            if (connection != null) {
                // The connection is released on every path, including after an exception.
                connection.disconnect();
            }
        }
    }
}
