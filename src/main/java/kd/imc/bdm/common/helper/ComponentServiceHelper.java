/*
 * Sends component messages through the invoicing server's request utility and turns the server
 * reply into the component's answer. getComponentRequestUrl builds the target URL from the
 * configured server URL plus the device number. The raw doPost sends the parsed JSON with a new id
 * and throws MsgException on a non-success code or an empty reply. The typed doPost wraps that
 * call and folds both answers and MsgException errors into a ComponentResponse, so callers of that
 * overload do not receive that exception.
 */
package kd.imc.bdm.common.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票组件（设备类型 0、1、2 的税盘经本机组件接入）的请求：组件报文 {czlx, hxbzdh, sjd, data} 经开票服务（RequestUtils，
 * 业务类型 ComponentRequest）转给设备编号对应的组件，组件的应答 {errcode, description, sjd, data} 放在 respData 里返回
 */
public class ComponentServiceHelper {

    /**
     * Business type passed to RequestUtils.doRequest so the server handles the payload as a
     * component request.
     */
    private static final String BUSINESS_TYPE = "ComponentRequest";

    private ComponentServiceHelper() {
    }

    /**
     * 设备的组件请求地址：开票服务地址（参数配置 bdm_request_server / url）带上设备编号，未配置服务地址时为null
     *
     * @param deviceNo 设备编号（机器编号）
     */
    public static String getComponentRequestUrl(String deviceNo) {
        String url = RequestUtils.getServerUrl();
        // A blank server URL is returned unchanged, so callers get no URL rather than one made
        // only of the query parameter.
        if (StringUtils.isBlank(url)) {
            return url;
        }
        try {
            return url + (url.contains("?") ? '&' : '?') + "jqbh=" + URLEncoder.encode(StringUtils.defaultString(deviceNo), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 发送组件报文
     *
     * @return 组件的应答
     * @throws MsgException 开票服务或组件不可用
     */
    public static JSONObject doPost(String url, String requestData) {
        // requestData must be JSON object text; each call is tagged with a new UUID.next() id.
        MsgResponse response = RequestUtils.doRequest(url, UUID.next(), BUSINESS_TYPE, JSON.parseObject(requestData));
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new MsgException(response.getErrorCode(), response.getErrorMsg());
        }
        // A null respData parses to null, which is treated below as no answer.
        JSONObject answer = JSON.parseObject(response.getRespData());
        if (answer == null) {
            throw new MsgException("开票组件没有应答");
        }
        return answer;
    }

    /**
     * 发送组件报文，应答的 sjd 转为 clazz；服务或组件不可用时以其错误码、描述作答
     */
    public static <T> ComponentResponse<T> doPost(String url, String requestData, Class<T> clazz) {
        ComponentResponse<T> response = new ComponentResponse<>();
        try {
            // Only errcode, description and sjd are read from the answer; a missing sjd leaves the
            // response body null.
            JSONObject answer = doPost(url, requestData);
            response.setErrcode(answer.getString("errcode"));
            response.setDescription(answer.getString("description"));
            JSONObject sjd = answer.getJSONObject("sjd");
            response.setResponse(sjd == null ? null : sjd.toJavaObject(clazz));
        } catch (MsgException e) {
            response.setErrcode(e.getErrorCode());
            response.setDescription(e.getErrorMsg());
        }
        return response;
    }
}
