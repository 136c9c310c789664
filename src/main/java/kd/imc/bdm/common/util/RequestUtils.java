/*
 * Posts a JSON envelope of requestId, businessType and data to the invoicing service and maps the
 * JSON reply onto a MsgResponse. The overload without a URL resolves the address through
 * getServerUrl and delegates to the URL overload, which does the work. A missing URL, a transport
 * error and an unparseable reply all come back as a response with the FAIL code and a message
 * instead of an exception.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * 调用发票云开票服务：POST {requestId, businessType, data} 到配置的服务地址，
 * 返回 {errorCode, errorMsg, respData}。服务地址取参数配置 bdm_request_server / url
 */
public class RequestUtils {

    private static final Log LOGGER = LogFactory.getLog(RequestUtils.class);

    private static final String SERVER_CONFIG = "bdm_request_server";

    private RequestUtils() {
    }

    /**
     * @param requestId    请求流水号
     * @param businessType 业务类型（如 SimDownloadPdf、SyncTGInvoice）
     * @param data         请求数据
     */
    public static MsgResponse doRequest(String requestId, String businessType, Object data) {
        return doRequest(getServerUrl(), requestId, businessType, data);
    }

    /**
     * @return 开票服务地址（参数配置 bdm_request_server / url），未配置时为null
     */
    public static String getServerUrl() {
        return ImcConfigUtil.getValue(SERVER_CONFIG, "url");
    }

    /**
     * 同上，发往指定的服务地址（如带设备编号的组件地址）
     */
    public static MsgResponse doRequest(String url, String requestId, String businessType, Object data) {
        MsgResponse response = new MsgResponse();
        // Checked before the body is built, so no request is attempted without an address.
        if (url == null || url.trim().isEmpty()) {
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg("未配置开票服务地址（bdm_request_server.url）");
            return response;
        }
        // An initial capacity of 4 covers the three keys.
        Map<String, Object> body = new HashMap<>(4);
        body.put("requestId", requestId);
        body.put("businessType", businessType);
        body.put("data", data);
        try {
            String text = HttpClientUtils.postAppJson(url, null, body);
            JSONObject result = JSON.parseObject(text);
            // errorCode and errorMsg are copied as the service sent them. Missing keys become
            // null.
            response.setErrorCode(result.getString("errorCode"));
            response.setErrorMsg(result.getString("errorMsg"));
            Object respData = result.get("respData");
            // respData is always kept as text. null or a JSON string passes through unchanged,
            // while an object or array is re-serialized, e.g. {"pdfUrl":"x"} becomes the string
            // {"pdfUrl":"x"}.
            response.setRespData(respData == null || respData instanceof String ? (String) respData : JSON.toJSONString(respData));
        } catch (IOException | RuntimeException e) {
            LOGGER.error(String.format("开票服务请求失败，业务类型%s，流水号%s", businessType, requestId), e);
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg(e.getMessage());
        }
        return response;
    }
}
