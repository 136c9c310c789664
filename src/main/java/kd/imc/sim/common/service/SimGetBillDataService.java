/*
 * Parses a receipt-code address offline into a JSON object of its query parameters, with the ddh
 * value Base64-decoded. The text after the first '?' is split on '&', and each pair is URL-decoded
 * through a helper that keeps literal plus signs. ddh is then decoded, and a missing, blank or
 * undecodable ddh makes the whole result an empty string.
 */
package kd.imc.sim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 扫码开票：解析小票码（扫码地址）取账单参数
 */
public class SimGetBillDataService {

    private static final Log LOGGER = LogFactory.getLog(SimGetBillDataService.class);

    /**
     * 离线解析小票码地址 {@code <地址>?businessScene=..&billSource=..&sysSource=..&ddh=<Base64 编码的提取码>}：
     * 拆出地址参数，ddh 做 Base64 解码（兼容 URL 安全字符）
     *
     * @param scanInfo 小票码地址
     * @return 参数 JSON（ddh 为解码后的提取码）；地址无 ddh 或 ddh 无法解码时返回空串
     */
    public String dealSplitScanInfoMethod(String scanInfo) {
        int idx = scanInfo == null ? -1 : scanInfo.indexOf('?');
        if (idx < 0) {
            return "";
        }
        JSONObject params = new JSONObject();
        for (String pair : scanInfo.substring(idx + 1).split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or with an empty name (eq of 0) are skipped, so for a=1&=x&flag
            // only a is kept.
            if (eq <= 0) {
                continue;
            }
            params.put(pair.substring(0, eq), urlDecode(pair.substring(eq + 1)));
        }
        String ddh = params.getString("ddh");
        if (StringUtils.isBlank(ddh)) {
            return "";
        }
        try {
            // Restores the standard Base64 alphabet: '-' and '_' become '+' and '/', and any space
            // is also read as '+'.
            String base64 = ddh.trim().replace(' ', '+').replace('-', '+').replace('_', '/');
            params.put("ddh", new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            LOGGER.error("小票码提取码解码失败：" + ddh, e);
            return "";
        }
        return params.toJSONString();
    }

    private static String urlDecode(String value) {
        try {
            // Escaping '+' to %2B before decoding keeps plus signs literal, so ab+c stays ab+c
            // instead of becoming 'ab c'; a malformed escape falls back to the raw value.
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
