// Stand-in for the mail/SMS message service (outside system, not kd.bos): takes the invoice deliveries the app sends (SendMsgEmailService) on 127.0.0.1 and keeps the mails and text messages it was asked to send, in memory.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST {invoice fields, fileurl, phone?, email?}: a mail to the address and a text message to the phone, each telling
 * the buyer of the invoice (seller, code and number, total, issue time) and where its file is. The run shows them.
 */
public class MessageServer implements StubServer {

    private HttpServer server;

    private final JSONArray mails = new JSONArray();

    private final JSONArray texts = new JSONArray();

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
    public synchronized Object received() {
        JSONObject record = new JSONObject(true);
        record.put("mails", mails);
        record.put("texts", texts);
        return record;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject invoice = JSON.parseObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        String about = String.format("%s开具给%s的发票（代码%s，号码%s），价税合计%s元，开票时间%s", invoice.getString("salername"),
                invoice.getString("buyername"), invoice.getString("invoicecode"), invoice.getString("invoiceno"),
                invoice.getString("totalamount"), invoice.getString("issuetime"));
        int sent = 0;
        synchronized (this) {
            if (invoice.containsKey("email")) {
                JSONObject mail = new JSONObject(true);
                mail.put("to", invoice.getString("email"));
                mail.put("subject", "您收到一张电子发票：" + invoice.getString("invoiceno"));
                mail.put("body", "您好，" + about + "。发票文件：" + invoice.getString("fileurl"));
                mails.add(mail);
                sent++;
            }
            if (invoice.containsKey("phone")) {
                JSONObject text = new JSONObject(true);
                text.put("to", invoice.getString("phone"));
                text.put("text", about + "，下载：" + invoice.getString("fileurl"));
                texts.add(text);
                sent++;
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("code", "0000");
        answer.put("sent", sent);
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
