/*
 * Calls the all-electronic platform. The URL is the configured base plus the request path, taxNo
 * is always added, and the reply text is mapped into AllEleResponseDTO. IOException and runtime
 * errors inside the try blocks are logged and turned into a response with the FAIL code and the
 * exception message instead of being thrown. This covers a missing URL setting and reply text that
 * cannot be parsed.
 */
package kd.imc.bdm.common.helper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;

/**
 * 数电（全电）平台接口调用：地址取参数配置 bdm_allele / url 加接口路径，
 * 请求带销方税号 taxNo，响应为 {errcode, description, data}
 */
public class AllEleServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(AllEleServiceHelper.class);

    private AllEleServiceHelper() {
    }

    public static <T> AllEleResponseDTO<T> doPost(String taxNo, AllEleRequestDTO request, Class<T> dataClass) {
        // The request is converted with fastjson, and the cast assumes it serializes to a JSON
        // object. taxNo is put after conversion, so it overrides any field with the same name.
        JSONObject body = (JSONObject) JSON.toJSON(request);
        body.put("taxNo", taxNo);
        try {
            // url() runs inside the try, so a missing base URL comes back as a failed response and
            // not as an exception.
            return parse(HttpClientUtils.postAppJson(url(request), null, body), dataClass);
        } catch (IOException | RuntimeException e) {
            LOGGER.error(String.format("数电平台请求失败[%s]", request.getRequest_path()), e);
            return fail(e.getMessage());
        }
    }

    public static <T> AllEleResponseDTO<T> doGet(String taxNo, AllEleRequestDTO request, Class<T> dataClass,
                                                 Map<String, String> queryParam) {
        // The caller's map is copied and left untouched. The copy is made before the try, so
        // queryParam must not be null. taxNo overrides a caller key with the same name, and
        // account is added only when it is non-null.
        Map<String, String> params = new HashMap<>(queryParam);
        params.put("taxNo", taxNo);
        if (request.getAccount() != null) {
            params.put("account", request.getAccount());
        }
        try {
            return parse(HttpUtil.doGet(url(request), null, params, null), dataClass);
        } catch (IOException | RuntimeException e) {
            LOGGER.error(String.format("数电平台请求失败[%s]", request.getRequest_path()), e);
            return fail(e.getMessage());
        }
    }

    /**
     * 数电账号是否需要登录：需要时提示并返回true
     *
     * @param params salertaxno 税号，account 数电账号（未传时取税号的当前账号）
     */
    public static boolean isNeedLogin(AbstractFormPlugin plugin, Map<String, Object> params) {
        // If the key "account" is present with a null value, null is passed to the check and there
        // is no fallback. The fallback is the tax number's current enabled account, or "" when
        // there is none.
        Object account = params.containsKey("account") ? params.get("account")
                : AllEleAuthHelper.getAccountList(AllEleAuthHelper.getAccountByTaxNo((String) params.get("salertaxno")), true).getKey();
        ApiResult result = ApiAllEHelper.alleLoginCheck((String) params.get("salertaxno"), account == null ? null : account.toString());
        // A null result means no login is needed. Otherwise the message is shown as a tip and true
        // tells the caller to stop.
        if (result == null) {
            return false;
        }
        plugin.getView().showTipNotification(result.getMessage());
        return true;
    }

    /**
     * The base is trimmed and the path appended as is. Any slash between them must come from the
     * configured value or the path.
     */
    private static String url(AllEleRequestDTO request) {
        String base = ImcConfigUtil.getValue("bdm_allele", "url");
        if (base == null || base.trim().isEmpty()) {
            throw new IllegalStateException("未配置数电平台地址（bdm_allele.url）");
        }
        return base.trim() + request.getRequest_path();
    }

    /**
     * data is mapped only when it is a JSON object. An array or scalar leaves data null. A missing
     * "virtual" reads as false.
     */
    private static <T> AllEleResponseDTO<T> parse(String text, Class<T> dataClass) {
        JSONObject json = JSON.parseObject(text);
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>();
        response.setErrcode(json.getString("errcode"));
        response.setDescription(json.getString("description"));
        response.setVirtual(json.getBooleanValue("virtual"));
        Object data = json.get("data");
        if (data instanceof JSONObject) {
            response.setData(((JSONObject) data).toJavaObject(dataClass));
        }
        return response;
    }

    /**
     * Failed responses carry no data.
     */
    private static <T> AllEleResponseDTO<T> fail(String message) {
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>();
        response.setErrcode(ErrorType.FAIL.getCode());
        response.setDescription(message);
        return response;
    }
}
