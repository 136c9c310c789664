/*
 * Pulls pending billing orders from the DaoKong system, hands each returned order to
 * ExternalSystemDataHandler as a request for its own source system, and later reports issued
 * invoices back to DaoKong. getData holds a distributed lock for the whole pull. Inside it, either
 * a built-in sample response or a signed POST supplies the raw result, which is logged and then
 * parsed into per-source request objects whose bills are merged. Under the same lock, the DaoKong
 * order number, district code and order source are then stamped onto matching bill-center records;
 * dealUpdateOpenInvoiceStatus reads those three fields back to build its callback. Both outbound
 * calls use the same timestamp-plus-MD5 header signing.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.DaoKongOrderInfo;
import kd.imc.sim.billcenter.domain.DaoKongResultVO;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.billcenter.util.HttpRequestUtil;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimGetBillDataService;
import kd.imc.sim.common.utils.MD5Util;

import org.apache.commons.lang3.StringUtils;

/**
 * Besides the logger the class has no fields. Every helper service is created per call, and
 * concurrent pulls are coordinated only through the DLock taken in getData.
 */
public class DaoKongDataImpl implements ExternalSystemsDataService {

    private static final Log logger = LogFactory.getLog(DaoKongDataImpl.class);

    /**
     * 获取数据的实现方法调用
     * @param paramObject
     * @return
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        // This stays the initial empty list unless dealCommonLogicMethod returns. On any failure
        // inside the lock, the caller gets this list with a single BillErrorVo appended instead of
        // an exception.
        List<BillVo> applyBillList = new ArrayList<>();

        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");
        logger.info("DaoKongDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        // Both values are required; if either is missing the call fails here, before any lock is
        // taken or any request is made.
        if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }
        // The lock name is fixed, so pulls for every systemCode are serialized together. tryLock
        // does not wait: a second concurrent caller falls through to the "please retry" exception
        // below. The try-with-resources block closes the lock on exit.
        try (DLock lock = DLock.create("getDaoKongOrderThread", "getDaoKongOrderLogic")) {
            if (lock.tryLock()) {
                // This is declared outside the inner try so the finally block can see it. It stays
                // null if the failure happens before a response arrives, and in that case the
                // field update returns at once.
                String result = null;
                try {
                    //根据系统编码，查询系统信息
                    BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                    // This configuration record supplies client_enc_key (the test switch),
                    // system_url and client_secret, which are used for URLs and signing further
                    // down.
                    DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
                    if (frontSystemObject == null) {
                        String tipMsg = String.format(ResManager.loadKDString("根据系统编码：%1$s，无法匹配到系统配置数据！", "HeroGourmetSysDataImpl_4", "imc-sim-service", new Object[0]), systemCode);
                        throw new KDBizException(tipMsg);
                    }
                    //测试开关字段
                    String client_enc_key = frontSystemObject.getString("client_enc_key");
                    //获取入参的订单编号
                    String billNoParam = getBillNoParamMethod(paramContent);
                    //为true时使用测试数据，否则向道控系统发起请求
                    boolean flag = false;
                    // Boolean.parseBoolean is true only for "true" in any letter case. For
                    // example, "TRUE" selects the canned sample, while "1", "yes" or a blank value
                    // send a live request.
                    if (StringUtils.isNotEmpty(client_enc_key)) {
                        flag = Boolean.parseBoolean(client_enc_key);
                    }
                    if (flag) {
                        result = getTestDemo();
                        applyBillList = dealCommonLogicMethod(systemCode, billNoParam, paramContent, result);
                    } else {
                        result = doGetDataService(frontSystemObject, paramContent);
                        applyBillList = dealCommonLogicMethod(systemCode, billNoParam, paramContent, result);
                    }
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    logger.error("获取道控系统的待申请开票数据，出现异常:{}", errorMsg);
                    BillErrorVo billErrorVo = new BillErrorVo();
                    billErrorVo.setErrorMsg(errorMsg);
                    billErrorVo.setFailNum(1);
                    applyBillList.add(billErrorVo);
                } finally {
                    // The field update runs whether or not the bills were built, as long as a raw
                    // result exists. Its own failures are only logged, so they cannot replace the
                    // list returned to the caller.
                    try {
                        dealSaveDaoKongFieldDataMethod(result);
                    } catch (Exception e) {
                        logger.error("更新道控订单数据，出现异常:{}", e.getMessage());
                    } finally {
                        // Unlocking sits in the innermost finally so the lock is released even
                        // when the field update throws.
                        lock.unlock();
                    }
                }
            } else {
                String errorMsg = ResManager.loadKDString("当前正在扫码拉单处理，请稍候重试!", "GalaSysDataImpl_5", "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
        }
        return applyBillList;
    }

    /**
     * Parses the raw response a second time and, for each order, finds an existing bill-center
     * record. For restaurant codes the key is a billno made from checkNumber, location and
     * businessDate. For the SYSTEM_GALA_* codes the key is the decrypted extraction code. The
     * three DaoKong fields are then written on that record. Orders with any other sysSource are
     * skipped.
     */
    private void dealSaveDaoKongFieldDataMethod(String result) {
        logger.info("dealSaveDaoKongFieldDataMethod, result:{}", result);
        if (StringUtils.isBlank(result)) {
            return;
        }
        final BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DaoKongResultVO daoKongResultVO = JSONObject.parseObject(result, DaoKongResultVO.class);
        if (daoKongResultVO == null) {
            return;
        }
        // A response whose IsTrue is false updates nothing and raises nothing here; that failure
        // is reported by dealFormatDaoKongResultMethod instead.
        boolean flag = daoKongResultVO.isTrue();
        if (flag) {
            List<DaoKongOrderInfo> daoKongOrderInfoList = daoKongResultVO.getDatas();
            if (daoKongOrderInfoList == null || daoKongOrderInfoList.isEmpty()) {
                return;
            }
            for (DaoKongOrderInfo orderInfo : daoKongOrderInfoList) {
                String sysSource = orderInfo.getSysSource();
                String daoKongOrderNo = orderInfo.getOrderNo();
                String daoKongAreaNo = orderInfo.getDistrictCode();
                String daoKongOrderSource = orderInfo.getOrderSource();
                logger.info("dealSaveDaoKongFieldDataMethod, daoKongOrderNo:{}, daoKongAreaNo:{}, sysSource:{}", daoKongOrderNo, daoKongAreaNo, sysSource);
                DynamicObject billCenterObject = null;
                //餐饮系统编码
                if (isHeroGourmet(sysSource)) {
                    String checkNumber = orderInfo.getCheckNumber();
                    String location = orderInfo.getLocation();
                    String businessDate = orderInfo.getBusinessDate();
                    // Example: checkNumber "1001", location "A1" and businessDate "2024-05-10"
                    // give billno "1001_A1_2024-05-10". A null part is concatenated as the text
                    // "null".
                    String billNo = checkNumber + "_" + location + "_" + businessDate;
                    billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, sysSource);
                } else
                // 思迅系统编码专区
                if (StringUtils.equalsAnyIgnoreCase(sysSource, BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode(),
                        BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode(), BillCenterSystemEnum.SYSTEM_GALA_QYCY.getCode())) {
                    // This calls the decryption service again for the same order;
                    // getParamContentByGala already did so once. A throw here stops the loop, so
                    // later orders are not stamped, and getData's finally only logs it.
                    String[] array = dealDecodeParamContentMethod(orderInfo);
                    if (array == null || array.length < 2) {
                        throw new KDBizException(ResManager.loadKDString("道控返回的提取码参数，解密失败！", "DaoKongDataImpl_3", "imc-sim-service", new Object[0]));
                    }
                    if (array[0] == null || array[1] == null) {
                        throw new KDBizException(ResManager.loadKDString("道控返回的提取码参数，解密失败！", "DaoKongDataImpl_3", "imc-sim-service", new Object[0]));
                    }
                    // Element 0 is the decrypted ddh from the service response. It is matched
                    // against the extracted_code field, not against billno.
                    String extractedCode = array[0];
                    billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("extracted_code", extractedCode, sysSource);
                }
                //更新完成之后的值，把道控订单号值同步更新上
                if (billCenterObject != null) {
                    billCenterObject.set("daokong_order_no", daoKongOrderNo);
                    billCenterObject.set("daokong_area_no", daoKongAreaNo);
                    billCenterObject.set("daokong_order_source", daoKongOrderSource);

                    // Each matched record is saved on its own, so records stamped before a later
                    // failure keep their values.
                    SaveServiceHelper.update(billCenterObject);
                    logger.info("dealSaveDaoKongFieldDataMethod, 更新道控订单数据成功。");
                }

            }
        }
    }

    /**
     * 真正处理数据的具体逻辑
     * @param systemCode
     * @param paramContent
     * @return
     */
    private List<BillVo> dealCommonLogicMethod(String systemCode, String billNoParam, String paramContent, String result) {
        //保存接口日志记录数据
        dealSaveInterfaceLogDataByType(systemCode, "1", billNoParam, paramContent, result);
        // The interface log (opType "1") is written before parsing, so error and empty responses
        // are still recorded. Parsing throws on IsTrue false; the empty check below guards a
        // result with no entries.
        JSONArray jsonArray = dealFormatDaoKongResultMethod(result);
        if (jsonArray == null || jsonArray.isEmpty()) {
            String errorMsg = ResManager.loadKDString("解析道控系统返回的内容为空！", "DaoKongDataImpl_1", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        logger.info("dealCommonLogicMethod, jsonArray大小:{}", jsonArray.size());
        List<BillVo> allList = new ArrayList<BillVo>(16);
        // Each element has the shape {systemCode, paramContent}, the same shape getData receives.
        // Each one is dispatched as a separate pull for that source system. Results are appended
        // in order, and null or empty results add nothing.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            logger.info("道控系统发起请求，参数内容是:{}", SerializationUtils.toJsonString(jsonObject));
            List<BillVo> applyBillList = ExternalSystemDataHandler.getExternalSystemData(jsonObject);
            logger.info("获取账单数据操作，返回结果是：{}", applyBillList);
            if (applyBillList != null && applyBillList.size() > 0) {
                allList.addAll(applyBillList);
            }
        }
        return allList;
    }

    /**
     * 保存接口日志记录数据
     * @param systemCode
     * @param opType
     * @param billNoParam
     * @param paramContent
     * @param result
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result) {
        // Thin delegate, shared by the pull (opType "1") and the blue/red invoice callbacks, so
        // all DaoKong traffic goes to one interface log.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);
    }

    /**
     * 向道控发起请求，获取账单数据 （直接从数据库里面读取参数，然后发起请求，返回执行的结果）
     * @param frontSystemObject
     * @param paramContent
     * @return
     */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
        //获取请求的header的信息
        Map<String, String> headerMap = getRequestHeaderMethod(frontSystemObject, paramContent, "GetData");
        // system_url is used as stored, with the endpoint path appended directly.
        String systemUrl = frontSystemObject.getString("system_url");
        String requestUrl = systemUrl + "/api/dccy/GetOrderPosDealID";
        logger.info("doGetDataService, requestUrl值:{}", requestUrl);
        //获取请求的参数数组信息
        JSONArray jsonArray = getRequestParamMethod(paramContent);
        logger.info("DaoKongDataImpl, doGetDataService, 发起请求参数是:{}", jsonArray);
        String result = HttpRequestUtil.post(SerializationUtils.toJsonString(jsonArray), requestUrl, headerMap);
        logger.info("DaoKongDataImpl, doGetDataService, 返回结果内容是:{}", result);
        // An empty response becomes an exception. getData turns it into an error entry, and
        // because result stays null, no DaoKong fields are stamped.
        if (StringUtils.isNotEmpty(result)) {
            return result;
        }
        String errorMsg = ResManager.loadKDString("道控系统返回的数据为空！", "DaoKongDataImpl_0", "imc-sim-service", new Object[0]);
        throw new KDBizException(errorMsg);
    }

    /**
     * 获取请求的header信息
     * @param frontSystemObject
     * @param paramContent
     * @return
     */
    private Map<String, String> getRequestHeaderMethod(DynamicObject frontSystemObject, String paramContent, String opType) throws Exception {
        // Sign is the MD5 hex of timestamp + client_secret + operation name + payload. Example:
        // time 1700000000000, secret "s", GetData and billNo [{"OrderNO":"A"}] hash the text
        // 1700000000000sGetOrderPosDealID followed by the array's JSON. The same curTime goes into
        // the Timestamp header, so the receiver can rebuild the text.
        Map<String, String> headerMap = new HashMap<String, String>();
        //获取当前时间的毫秒值
        long curTime = System.currentTimeMillis();
        //Timestamp的值
        headerMap.put("Timestamp", String.valueOf(curTime));
        String client_secret = frontSystemObject.getString("client_secret");
        //计算后的value值
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(curTime).append(client_secret);
        // Any opType other than "GetData" is signed as the invoice callback, using the raw
        // paramContent string as the payload.
        if ("GetData".equals(opType)) {
            stringBuilder.append("GetOrderPosDealID").append(getRequestParamMethod(paramContent));
        } else {
            stringBuilder.append("SetOrderInvoiceInfo").append(paramContent);
        }
        String value = stringBuilder.toString();
        String sign = MD5Util.md5Hex(value);
        headerMap.put("Sign", sign);
        logger.info("getRequestHeaderMethod, curTime:{}, sign:{}", curTime, sign);
        return headerMap;
    }

    /**
     * 转换为数组的请求内容结构
     * @param paramContent
     * @return
     */
    private JSONArray getRequestParamMethod(String paramContent) {
        // paramContent must be a JSON object; non-JSON text makes parseObject throw. billNo holds
        // a JSON array, either as text or nested. Null is returned when billNo is absent or empty.
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        if (StringUtils.isNotEmpty(billNo)) {
            JSONArray jsonArray = JSONArray.parseArray(billNo);
            return jsonArray;
        }
        return null;
    }

    /**
     * 格式化道控返回的数据内容
     * @param result
     * @return
     */
    private JSONArray dealFormatDaoKongResultMethod(String result) {
        // A null parse result is rejected with the "content empty" message, so an unreadable
        // response fails here before any order is processed.
        DaoKongResultVO daoKongResultVO = JSONObject.parseObject(result, DaoKongResultVO.class);
        if (daoKongResultVO == null) {
            String errorMsg = ResManager.loadKDString("道控系统返回的数据内容为空！", "DaoKongDataImpl_2", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        boolean flag = daoKongResultVO.isTrue();
        // Only IsTrue true continues. Otherwise the server's ResultMsg becomes the exception text,
        // and that text is what getData places in the BillErrorVo.
        if (flag) {
            List<DaoKongOrderInfo> daoKongOrderInfoList = daoKongResultVO.getDatas();
            if (daoKongOrderInfoList == null || daoKongOrderInfoList.isEmpty()) {
                String errorMsg = ResManager.loadKDString("道控系统返回的数据内容为空！", "DaoKongDataImpl_2", "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            JSONArray jsonArray = new JSONArray();
            for (DaoKongOrderInfo orderInfo : daoKongOrderInfoList) {
                String sysSource = orderInfo.getSysSource();
                // If sysSource matches neither group, this empty object is still added as
                // paramContent, so the handler receives an entry with no request fields.
                JSONObject subObject = new JSONObject();
                //餐饮系统编码
                if (isHeroGourmet(sysSource)) {
                    subObject = getParamContentByHeroGourmet(orderInfo);
                } else
                // 思迅系统编码专区
                if (StringUtils.equalsAnyIgnoreCase(sysSource, BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode(),
                        BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode(), BillCenterSystemEnum.SYSTEM_GALA_QYCY.getCode())) {
                    subObject = getParamContentByGala(orderInfo);
                }
                // Each entry mirrors getData's own input shape, so ExternalSystemDataHandler can
                // route it by systemCode just like a direct pull.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("systemCode", sysSource);
                jsonObject.put("paramContent", subObject);
                jsonArray.add(jsonObject);
            }
            return jsonArray;
        } else {
            String resultMsg = daoKongResultVO.getResultMsg();
            logger.error("道控系统返回的结构体内容失败:{}", resultMsg);
            throw new KDBizException(resultMsg);
        }
    }

    /**
     * Case-insensitive match against the eight SYSTEM_HERO_* and SYSTEM_GOURMET_* codes listed; a
     * null sysSource returns false.
     */
    private boolean isHeroGourmet(String sysSource) {
        //餐饮系统编码
        return StringUtils.equalsAnyIgnoreCase(sysSource, BillCenterSystemEnum.SYSTEM_HERO_GZCLXJH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_PANDAH1.getCode(), BillCenterSystemEnum.SYSTEM_HERO_MSH1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_CHIMEL1.getCode(), BillCenterSystemEnum.SYSTEM_GOURMET_HQBH1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_PH1.getCode(), BillCenterSystemEnum.SYSTEM_GOURMET_CH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_QYCLGC1.getCode());
    }

    /**
     * 根据离线餐饮系统的返回结果,转换为真正调用离线平台的接口的请求入参内容
     * @param orderInfo
     * @return
     */
    private JSONObject getParamContentByGala(DaoKongOrderInfo orderInfo) {
        // Builds the request for SYSTEM_GALA_* sources: codeNo is the decrypted code, date is
        // extractedDate passed through unchanged, and opKey is fixed to "PC". Throws when
        // decryption gave no value.
        JSONObject subObject = new JSONObject();
        String[] array = dealDecodeParamContentMethod(orderInfo);
        if (array == null || array.length < 2) {
            throw new KDBizException(ResManager.loadKDString("道控返回的提取码参数，解密失败！", "DaoKongDataImpl_3", "imc-sim-service", new Object[0]));
        }
        if (array[0] == null || array[1] == null) {
            throw new KDBizException(ResManager.loadKDString("道控返回的提取码参数，解密失败！", "DaoKongDataImpl_3", "imc-sim-service", new Object[0]));
        }
        subObject.put("codeNo", array[0]);
        subObject.put("date", array[1]);
        subObject.put("opKey", "PC");
        return subObject;
    }

    /**
     * Returns a two-element array that stays {null, null} unless the decryption service answers
     * with non-empty text. Element 1 is never decrypted; it is the order's extractedDate as
     * returned by DaoKong.
     */
    private String[] dealDecodeParamContentMethod(DaoKongOrderInfo orderInfo) {
        String[] array = new String[2];
        final String ddh = orderInfo.getExtractedCode();
        final String date = orderInfo.getExtractedDate();
        logger.info("dealDecodeParamContentMethod, ddh:{}, date:{}", ddh, date);
        // The base address comes from the bdm_ismc_config_move configuration; the built-in default
        // applies only when that value is blank.
        String baseUrl = (String)ImcConfigUtil.getValue("bdm_ismc_config_move").get("bdm_ismc_config_move_cloud_url");
        if (StringUtils.isBlank(baseUrl)) {
            baseUrl = "https://invoice-service.example/";
        }
        // Everything from the last "/" onward is dropped. For example, base "host/path/" becomes
        // "host/path", and "host/a/b" becomes "host/a".
        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        //离线解密接口方式
        String decodeContent = baseUrl + "?businessScene=5&billSource=billCenter&sysSource="+orderInfo.getSysSource()+"&ddh=" + ddh;
        logger.info("dealDecodeParamContentMethod, decodeContent:{}", decodeContent);
        // The request is sent only for an http or https address; otherwise both array slots stay
        // null and callers throw the decryption error.
        boolean flag = decodeContent.startsWith("https") || decodeContent.startsWith("http");
        if (StringUtils.isNotEmpty(decodeContent) && flag) {
            logger.info("发起解密请求的内容是:{}", decodeContent);
            SimGetBillDataService simGetBillDataService = new SimGetBillDataService();
            String responseMsg = simGetBillDataService.dealSplitScanInfoMethod(decodeContent);
            logger.info("得到响应解密的内容是:{}", responseMsg);
            if (StringUtils.isNotEmpty(responseMsg)) {
                // The response must be a JSON object. If it has no "ddh" field, element 0 stays
                // null and both callers reject the order.
                JSONObject jsonObject = JSONObject.parseObject(responseMsg);
                String extractedCode = jsonObject.getString("ddh");
                array[0] = extractedCode;
                array[1] = date;
            }
        }
        return array;
    }

    /**
     * 根据老板系统的返回结果,转换为真正调用老板接口的请求入参内容
     * @param orderInfo
     * @return
     */
    private JSONObject getParamContentByHeroGourmet(DaoKongOrderInfo orderInfo) {
        // Builds the request for restaurant sources from the same three fields that form the
        // billno at the stamping step, with opKey fixed to "PC".
        JSONObject subObject = new JSONObject();
        subObject.put("location", orderInfo.getLocation());
        subObject.put("businessDate", orderInfo.getBusinessDate());
        subObject.put("checkNumber", orderInfo.getCheckNumber());
        subObject.put("opKey", "PC");
        return subObject;
    }

    //测试用例
    private String getTestDemo() {
        // Canned response in the IsTrue/ResultMsg/Datas shape that DaoKongResultVO parses,
        // returned when client_enc_key is true. Its entries carry extractedCode and extractedDate
        // rather than check fields.
        String testInfo = "{\"IsTrue\":true,\"ResultMsg\":\"Success\",\"ResultDate\":\"1715398670294\",\"Datas\":[{\"location\":null,\"extractedCode\":\"4nKmpfXVWFY2Dl94jhgGGtqg4tH9sOAiw7HVPWiDfH2RnsPtNUSqxcWBK8nCsv-9\",\"checkNumber\":null,\"businessDate\":null,\"extractedDate\":\"2024-05-10\",\"sysSource\":\"QYCY\",\"orderType\":\"1\",\"orderTime\":\"2024/5/10 15:47:02\"},{\"location\":null,\"extractedCode\":\"q16_HWALv29TP_SoHQ7kVFlfvlCHTsNeXlFY5S_K6gE1z3f0M7Ns5ED3t9sOl41C\",\"checkNumber\":null,\"businessDate\":null,\"extractedDate\":\"2024-05-10\",\"sysSource\":\"QYCY\",\"orderType\":\"1\",\"orderTime\":\"2024/5/10 15:46:15\"}]}";
        return testInfo;
    }

    /**
     * Builds the bill-number key for the interface log by joining each element's OrderNO with a
     * trailing comma. For example, [{"OrderNO":"A"},{"OrderNO":"B"}] gives "A,B,", a missing
     * OrderNO adds "null,", and a missing billNo gives "".
     */
    private String getBillNoParamMethod(String paramContent) {
        final StringBuilder stringBuilder = new StringBuilder();
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        if (StringUtils.isNotEmpty(billNo)) {
            JSONArray jsonArray = JSONArray.parseArray(billNo);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject subObject = jsonArray.getJSONObject(i);
                String orderNo = subObject.getString("OrderNO");
                stringBuilder.append(orderNo).append(",");
            }
        }
        return stringBuilder.toString();
    }


    /**
     * 回调更新订单的发票状态,然后再触发其他业务操作
     * @param dynamicObject
     * @param invoiceVo
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // Any non-blank value enables the callback; only a blank or missing setting skips it, and
        // then nothing is logged or flagged.
        String call_back_switch = ImcConfigUtil.getValue("Call_Back_Switch", "Call_Back_Switch_DaoKong");
        logger.info("dealUpdateOpenInvoiceStatus, call_back_switch:{}", call_back_switch);
        if (StringUtils.isBlank(call_back_switch)) {
            return;
        }
        String billNo = invoiceVo.getBillNo();
        String systemCode = invoiceVo.getSystemSource();
        final BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The bill is found by billno and the invoice's system source, the same lookup used for
        // stamping restaurant orders.
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billDataObject == null) {
            logger.error("dealCheckDataSourceByDaoKong, 账单编号:{}，系统编码:{}, 未匹配到账单数据。", billNo, systemCode);
            return;
        }
        String daoKongOrderNo = billDataObject.getString("daokong_order_no");
        String daoKongAreaNo = billDataObject.getString("daokong_area_no");
        String daoKongOrderSource = billDataObject.getString("daokong_order_source");
        logger.info("dealUpdateOpenInvoiceStatus, daoKongOrderNo:{}, daoKongAreaNo:{}, daoKongOrderSource:{}", daoKongOrderNo, daoKongAreaNo, daoKongOrderSource);
        // Bills never stamped by a pull lack these fields and are skipped without an interface log
        // entry or callback flag.
        if (StringUtils.isEmpty(daoKongOrderNo) || StringUtils.isEmpty(daoKongAreaNo) || StringUtils.isEmpty(daoKongOrderSource)) {
            logger.error("dealCheckDataSourceByDaoKong, 当前账单不含有道控订单的参数。");
            return;
        }

        // Both variables are declared outside the try so the finally block can log them. On
        // failure, result holds the error text and innerParam may still be null.
        String result = null;
        String innerParam = null;
        try {
            //根据系统编码，查询系统信息
            BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
            // The configuration is always loaded under the fixed code "DaoKong", whatever system
            // produced the bill.
            DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode("DaoKong");
            if (frontSystemObject == null) {
                String tipMsg = String.format(ResManager.loadKDString("根据系统编码：%1$s，无法匹配到系统配置数据！", "HeroGourmetSysDataImpl_4", "imc-sim-service", new Object[0]), systemCode);
                result = tipMsg;
                throw new KDBizException(tipMsg);
            }
            JSONObject jsonObject = createCallBackParamMethod(daoKongOrderNo, daoKongAreaNo, daoKongOrderSource, invoiceVo);
            innerParam = jsonObject.toJSONString();
            result = dealPushCallBackToFrontSystem(frontSystemObject, jsonObject);
        } catch (Exception e) {
            // The exception text becomes result. The finally block then logs it with the blue op
            // type for invoiceProperty 0 or the red one for 1. Only blue invoices are also
            // flagged, where this non-JSON text counts as a failure. Any other property value logs
            // nothing.
            result = e.getMessage();
            logger.error("发票状态回传道控系统，出现了异常:{}", result);
        } finally {
            //如果是红字，则不做打标签
            if (0 == invoiceVo.getInvoiceProperty()){
                //保存接口日志记录数据
                dealSaveInterfaceLogDataByType("DaoKong", BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParam, result);
                //打标签
                dealStaticsCallbackMethod(billNo, "DaoKong", result);
            } else if (1 == invoiceVo.getInvoiceProperty()){
                //保存接口日志记录数据
                dealSaveInterfaceLogDataByType("DaoKong", BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParam, result);
            }
        }
    }

    //打上回传标记
    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
        // callbackStatus is "1" only when result parses as a JSON object whose "isTrue" key is
        // true. Examples: {"isTrue":false} gives "2", plain error text fails parsing and gives
        // "2", and a blank result gives "2".
        String callbackStatus = null;
        if (StringUtils.isNotBlank(result)) {
            //异常时result为错误信息，不是JSON内容，按失败处理
            JSONObject jsonObject = null;
            try {
                jsonObject = JSONObject.parseObject(result);
            } catch (JSONException e) {
                logger.error("dealStaticsCallbackMethod, 返回结果不是JSON内容:{}", result);
            }
            boolean isTrue = jsonObject != null && jsonObject.containsKey("isTrue") ? jsonObject.getBoolean("isTrue") : false;
            if (isTrue) {
                callbackStatus = "1";
            } else {
                callbackStatus = "2";
            }
        } else {
            callbackStatus = "2";
        }
        logger.info("dealStaticsCallbackMethod, billNo:{}, systemCode:{}, callbackStatus:{}", billNo, systemCode, callbackStatus);
        final BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // On failure the overload with the extra argument 1 is used; on success the three-argument
        // form is used.
        if ("2".equals(callbackStatus)) {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
        } else {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    /**
     * Produces {"orderDatas":[{orderNo, districtCode, orderSource, invoiceDatas}]}, which always
     * holds one order carrying one invoice.
     */
    private JSONObject createCallBackParamMethod(String daoKongOrderNo, String daoKongAreaNo, String daoKongOrderSource, InvoiceVo invoiceVo) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject subObject = new JSONObject();
        subObject.put("orderNo", daoKongOrderNo);
        subObject.put("districtCode", daoKongAreaNo);
        subObject.put("orderSource", daoKongOrderSource);
        subObject.put("invoiceDatas", createInvoiceDatasMethod(invoiceVo));
        jsonArray.add(subObject);
        jsonObject.put("orderDatas", jsonArray);
        return jsonObject;
    }

    /**
     * Each null amount is sent as "0". invoiceProperty goes out as its string form, for example
     * "0" for blue or "1" for red. issueDate uses DateUtils.format.
     */
    private JSONArray createInvoiceDatasMethod(InvoiceVo invoiceVo) {
        JSONObject jsonObject = new JSONObject();
        String invoiceNo = invoiceVo.getInvoiceNum();
        jsonObject.put("invoiceNo", invoiceNo);
        String invoiceCode = invoiceVo.getInvoiceCode();
        jsonObject.put("invoiceCode", invoiceCode);
        String issueDate = DateUtils.format(invoiceVo.getInvoiceDate());
        jsonObject.put("issueDate", issueDate);
        String invoiceImageUrl = invoiceVo.getInvoiceImageUrl();
        jsonObject.put("invoiceUrl", invoiceImageUrl);
        String invoiceAmount = invoiceVo.getTotalAmount() == null ? BigDecimal.ZERO.toString() : invoiceVo.getTotalAmount().toString();
        jsonObject.put("invoiceAmount", invoiceAmount);
        String taxAmount = invoiceVo.getTotalTaxAmount() == null ? BigDecimal.ZERO.toString() : invoiceVo.getTotalTaxAmount().toString();
        jsonObject.put("taxAmount", taxAmount);
        String totalAmount = invoiceVo.getIncludeTaxAmount() == null ? BigDecimal.ZERO.toString() : invoiceVo.getIncludeTaxAmount().toString();
        jsonObject.put("totalAmount", totalAmount);
        String invoiceProperty = String.valueOf(invoiceVo.getInvoiceProperty());
        jsonObject.put("invoiceProperty", invoiceProperty);

        JSONArray jsonArray = new JSONArray();
        jsonArray.add(jsonObject);
        return jsonArray;
    }


    /**
     * 把开票状态信息,推送到对应的系统
     * @param frontSystemObject
     * @param jsonObject
     */
    private String dealPushCallBackToFrontSystem(DynamicObject frontSystemObject, JSONObject jsonObject) throws Exception {
        // This string is what the Sign header covers. The body is serialized separately on the
        // POST line from the same object.
        String paramContent = jsonObject.toJSONString();
        Map<String, String> headerMap = getRequestHeaderMethod(frontSystemObject, paramContent, "CallBack");
        String systemUrl = frontSystemObject.getString("system_url");
        String requestUrl = systemUrl + "/api/dccy/SetOrderInvoiceInfo";
        logger.info("DaoKongDataImpl, dealPushCallBackToFrontSystem, requestUrl值:{}, 发起请求参数是:{}", requestUrl, jsonObject);
        String result = HttpRequestUtil.post(SerializationUtils.toJsonString(jsonObject), requestUrl, headerMap);
        logger.info("DaoKongDataImpl, dealPushCallBackToFrontSystem, 返回结果内容是:{}", result);
        // An empty response throws. In dealUpdateOpenInvoiceStatus the exception text then becomes
        // result, and the invoice is flagged as failed.
        if (StringUtils.isNotEmpty(result)) {
            return result;
        }
        String errorMsg = ResManager.loadKDString("道控系统返回的数据为空！", "DaoKongDataImpl_0", "imc-sim-service", new Object[0]);
        throw new KDBizException(errorMsg);
    }

    /**
     * No-op: nothing is pushed through this entry point; DaoKong status is sent only from
     * dealUpdateOpenInvoiceStatus.
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {

    }

    /**
     * Returns null without touching paramObject, so callers get no QR code for DaoKong.
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        //道控这块，是不需要实现这块的逻辑，只要保证接口调用的时候不抛出异常，能够正常走完到最终的逻辑即可。
        return null;
    }

}
