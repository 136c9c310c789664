// Stand-in for the XuNuo customs-declaration system (outside system, not kd.bos): serves declaration lists, details and customs exchange rates on 127.0.0.1, in memory.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Holds what the scenario gives it ({@code serverData.XuNuoServer}): {@code appKey}, the declarations
 * ({@code cusCiqNo}, {@code cusDecStatus}, declaration date {@code dDate} yyyy-MM-dd, and the detail fields and
 * {@code items} of BgdDetailResponseDTO) and the monthly rates ({@code bzdm}, {@code nf}, {@code yf}, {@code hl}).
 * Answers POST JSON {errorCode, errorMsg, data}: /bgd/list by declaration-date range, /bgd/detail by number,
 * /bgd/exchangerate by currency, year and month; a request whose appKey header is not the held one is refused.
 */
public class XuNuoServer implements StubServer {

    private HttpServer server;

    private JSONObject data = new JSONObject();

    @Override
    public String start() {
        server = StubServer.listen(this::handle);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void stop() {
        server.stop(0);
    }

    @Override
    public void load(JSONObject data) {
        this.data = data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject body = JSON.parseObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(true);
        if (!data.getString("appKey").equals(exchange.getRequestHeaders().getFirst("appKey"))) {
            answer.put("errorCode", "4001");
            answer.put("errorMsg", "appKey 无效");
        } else {
            answer.put("errorCode", "0000");
            answer.put("data", route(exchange.getRequestURI().getPath(), body));
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String path, JSONObject body) {
        JSONArray found = new JSONArray();
        switch (path) {
            case "/bgd/list":
                for (JSONObject bgd : rows("declarations")) {
                    String date = bgd.getString("dDate");
                    if (date.compareTo(body.getString("ddateks")) >= 0 && date.compareTo(body.getString("ddatejs")) <= 0) {
                        JSONObject row = new JSONObject(true);
                        row.put("cusCiqNo", bgd.get("cusCiqNo"));
                        row.put("cusDecStatus", bgd.get("cusDecStatus"));
                        found.add(row);
                    }
                }
                return found;
            case "/bgd/detail":
                for (JSONObject bgd : rows("declarations")) {
                    if (bgd.getString("cusCiqNo").equals(body.getString("cusCiqNo"))) {
                        return bgd;
                    }
                }
                return null;
            case "/bgd/exchangerate":
                for (JSONObject rate : rows("rates")) {
                    if (rate.getString("bzdm").equals(body.getString("bzdm")) && rate.getString("nf").equals(body.getString("nf"))
                            && rate.getString("yf").equals(body.getString("yf"))) {
                        return rate;
                    }
                }
                return null;
            default:
                throw new IllegalArgumentException("no such interface: " + path);
        }
    }

    private List<JSONObject> rows(String key) {
        JSONArray rows = data.getJSONArray(key);
        return rows == null ? Collections.emptyList() : rows.toJavaList(JSONObject.class);
    }
}
