/*
 * Sends HTTP POST requests and returns the reply body as UTF-8 text. toContent turns the body into
 * a string (a string as is, a form-encoded map, or JSON), which is written over an
 * HttpURLConnection with fixed timeouts and the caller's headers. read then collects the reply,
 * and any status outside 2xx becomes an IOException that carries the reply text.
 */
package kd.imc.sim.billcenter.util;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 账单中心向外部订单系统发起 HTTP 请求（地址取自前端系统配置 system_url）
 */
public class HttpRequestUtil {

    private static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";

    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    private HttpRequestUtil() {
    }

    /**
     * POST JSON 报文
     *
     * @param body      报文：字符串原样发送，其他对象转为 JSON
     * @param url       请求地址
     * @param headerMap 请求头
     * @return 响应内容
     */
    public static String post(Object body, String url, Map<String, String> headerMap) throws IOException {
        // Defaults the content type to JSON with a UTF-8 charset.
        return post(body, url, headerMap, CONTENT_TYPE_JSON);
    }

    /**
     * 按指定的 Content-Type 发起 POST：表单方式时 Map 报文按 key=value&... 编码
     *
     * @return 响应内容；HTTP 状态非 2xx 时抛 IOException
     */
    public static String post(Object body, String url, Map<String, String> headerMap, String contentType) throws IOException {
        byte[] content = toContent(body, contentType).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        // Connecting may take up to 10 s and each read up to 30 s; going past either limit throws
        // a SocketTimeoutException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        // Set before the caller's headers, so a Content-Type entry in headerMap replaces it.
        conn.setRequestProperty("Content-Type", contentType);
        if (headerMap != null) {
            for (Map.Entry<String, String> header : headerMap.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(content);
        }
        int status = conn.getResponseCode();
        // For status 400 and above the body is only available from getErrorStream, which may be
        // null, hence the empty-string fallback below.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        String text = in == null ? "" : read(in);
        // Checked only after the body is read, so the exception message includes the server's
        // reply; a 1xx or an unfollowed 3xx fails here too.
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status + " from " + url + ": " + text);
        }
        return text;
    }

    private static String toContent(Object body, String contentType) throws IOException {
        // A null body is sent as an empty payload.
        if (body == null) {
            return "";
        }
        if (body instanceof String) {
            return (String) body;
        }
        // Form encoding applies only to a Map body with the form content type; for example {a=1,
        // b=null} becomes a=1&b=, with pairs in the map's iteration order.
        if (contentType.startsWith(CONTENT_TYPE_FORM) && body instanceof Map) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) body).entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(entry.getValue() == null ? "" : URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            return form.toString();
        }
        // Every other body, including a Map sent with the JSON type, is serialised with fastjson.
        return JSON.toJSONString(body);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            // read returns -1 at end of stream and never 0 with a non-empty buffer, so the loop
            // ends only when the stream is exhausted.
            while ((n = is.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            // Reply bytes are decoded as UTF-8 whatever charset the server declares.
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
