// Stand-in for the Kingdee Cosmic platform (kd.bos): HTTP calls (real GET and POST requests with java.net.HttpURLConnection), members this app calls only.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

public class HttpClientUtils {
    /** GET，返回响应内容；HTTP 状态非 2xx 时抛 IOException */
    public static String get(String url, Map<String, String> header) throws IOException {
        HttpURLConnection conn = open(url, "GET", header);
        return response(conn, url);
    }

    /** POST body 为 JSON（application/json），返回响应内容；HTTP 状态非 2xx 时抛 IOException */
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        HttpURLConnection conn = open(url, "POST", header);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write((body == null ? "" : JSON.toJSONString(body)).getBytes(StandardCharsets.UTF_8));
        }
        return response(conn, url);
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> header) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        if (header != null) {
            for (Map.Entry<String, String> e : header.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return conn;
    }

    private static String response(HttpURLConnection conn, String url) throws IOException {
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        String text = in == null ? "" : read(in);
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status + " from " + url + ": " + text);
        }
        return text;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        }
    }
}
