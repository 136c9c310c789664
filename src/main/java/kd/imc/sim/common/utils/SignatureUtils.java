/*
 * Builds the signature parameters for a call: a random UUID nonce with the dashes removed, the
 * current epoch milliseconds, and a hash over the sorted parameters, returned together with
 * appKey. The business data is copied into a TreeMap so keys come out in natural string order. The
 * signing fields are added to that copy and replace any same-named keys from data.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 接口验签参数（新票务系统）
 * 签名串：业务参数与 appKey、nonce、timestamp 按参数名升序拼成 k1=v1&k2=v2...，
 * 末尾拼 &appSecret=密钥，取 MD5（32 位小写）
 */
public class SignatureUtils {

    /**
     * 生成验签参数
     *
     * @param appKey    应用标识
     * @param appSecret 应用密钥
     * @param data      参与签名的业务参数
     * @return appKey、nonce、timestamp(Long)、sign
     */
    public static Map<String, Object> sign(String appKey, String appSecret, Map<String, Object> data) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        Long timestamp = System.currentTimeMillis();
        Map<String, Object> params = new TreeMap<>(data);
        params.put("appKey", appKey);
        params.put("nonce", nonce);
        params.put("timestamp", timestamp);
        StringBuilder signStr = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // For data {b=2, a=1} the string is a=1&appKey=K&b=2&nonce=N&timestamp=T&appSecret=S;
            // a null value is written as the text null.
            signStr.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        signStr.append("appSecret=").append(appSecret);

        Map<String, Object> result = new HashMap<>(4);
        result.put("appKey", appKey);
        result.put("nonce", nonce);
        result.put("timestamp", timestamp);
        result.put("sign", MD5Util.md5Hex(signStr.toString()));
        return result;
    }
}
