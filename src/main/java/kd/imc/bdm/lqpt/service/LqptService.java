/*
 * Talks to the platform over HTTP. post sends a JSON body to the configured base URL plus an
 * interface name and returns a failure object rather than throwing. send derives both the
 * interface name and the typed reply class from the request object's class.
 */
package kd.imc.bdm.lqpt.service;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.lqpt.model.response.LqptResponse;

/**
 * 乐企接口：POST 到参数配置 bdm_lqpt / url 下的接口名，返回 {errcode, description, data}。
 * send 的接口名为请求类名去掉 Request，返回数据为 response 包下同名的 Response 类
 */
public class LqptService {

    private static final Log LOGGER = LogFactory.getLog(LqptService.class);

    public LqptResponse send(Object request) {
        Class<?> requestClass = request.getClass();
        // Only a trailing Request is removed; for example, CheckRequest gives Check.
        String api = requestClass.getSimpleName().replaceAll("Request$", "");
        JSONObject json = post(api, (JSONObject) JSON.toJSON(request));
        LqptResponse response = new LqptResponse();
        response.setErrcode(json.getString("errcode"));
        response.setDescription(json.getString("description"));
        if (json.get("data") instanceof JSONObject) {
            // For kd.imc.bdm.lqpt.model.request.check.CheckRequest this yields
            // kd.imc.bdm.lqpt.model.response.check.CheckResponse. When no such class exists, data
            // is kept as the raw JSONObject, and data that is absent or not an object is left
            // null.
            String responseClass = requestClass.getName().replace(".model.request.", ".model.response.")
                    .replaceAll("Request$", "Response");
            try {
                response.setData(json.getJSONObject("data").toJavaObject(Class.forName(responseClass)));
            } catch (ClassNotFoundException e) {
                response.setData(json.getJSONObject("data"));
            }
        }
        return response;
    }

    /**
     * 调用乐企接口，请求失败时返回 errcode 9999
     */
    public static JSONObject post(String api, JSONObject body) {
        String url = ImcConfigUtil.getValue("bdm_lqpt", "url");
        try {
            if (url == null || url.trim().isEmpty()) {
                throw new IOException("未配置乐企接口地址（bdm_lqpt.url）");
            }
            return JSON.parseObject(HttpClientUtils.postAppJson(url.trim() + "/" + api, null, body));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("乐企接口" + api + "请求失败", e);
            JSONObject fail = new JSONObject();
            fail.put("errcode", ErrorType.FAIL.getCode());
            fail.put("description", e.getMessage());
            return fail;
        }
    }
}
