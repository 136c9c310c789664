/*
 * Sends HTTP GET requests through the platform HttpClientUtils after appending URL-encoded query
 * parameters to the address. doGet assembles the full URL, calling encode for each key and value,
 * and returns the response body as a string.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.util.HttpClientUtils;

/**
 * HTTP GET
 */
public class HttpUtil {

    private HttpUtil() {
    }

    /**
     * GET 请求，参数拼到地址后
     *
     * @param header  请求头，可为空
     * @param params  请求参数，可为空
     * @param charset 参数编码，为空时 UTF-8
     * @return 响应内容
     */
    public static String doGet(String url, Map<String, String> header, Map<String, String> params, String charset)
            throws IOException {
        StringBuilder fullUrl = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            String enc = charset == null ? "UTF-8" : charset;
            char separator = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Parameters follow the map's iteration order; a null key or value is written as
                // an empty string, giving e.g. "k=".
                fullUrl.append(separator).append(encode(param.getKey(), enc)).append('=').append(encode(param.getValue(), enc));
                separator = '&';
            }
        }
        return HttpClientUtils.get(fullUrl.toString(), header);
    }

    /**
     * An unknown charset name throws UnsupportedEncodingException, which reaches doGet's caller as
     * an IOException.
     */
    private static String encode(String value, String charset) throws UnsupportedEncodingException {
        return value == null ? "" : URLEncoder.encode(value, charset);
    }
}
