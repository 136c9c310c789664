// Stand-in for the tax platform (outside system, not kd.bos): issues invoices for the all-electronic platform (/allele), tax devices (/tg, the RequestUtils service) and lqpt (/lqpt) on 127.0.0.1, in memory.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The platform keeps every invoice it was asked to issue (by order number and by its own serial number), gives each
 * seller the next number of its own sequence, the issue date, a check code and file URLs it serves (/files/...).
 * It checks the invoice before issuing (buyer name, amounts of the lines against the totals) and answers a failure
 * with the reason.
 * <p>
 * Holding invoices "still issuing": a base URL of the form {@code <server>/hold/<taxno>[:n][,<taxno>[:n]]/...} (the
 * app's URL setting) makes the platform answer "still issuing" to these sellers' issue requests and to the next n
 * result queries (default 0); the invoice is issued (or fails) on the query after.
 */
public class TaxPlatformServer implements StubServer {

    private static final String OK = "0000";

    /** credit quota of each seller on the all-electronic platform */
    private static final BigDecimal TOTAL_VOLUME = new BigDecimal("1000000.00");

    private HttpServer server;

    private String base;

    private final Map<String, Issue> byOrderNo = new LinkedHashMap<>();

    private final Map<String, Issue> bySerialNo = new HashMap<>();

    private final Map<String, Long> sequences = new HashMap<>();

    private long serials;

    /** one invoice the platform was asked to issue */
    private static final class Issue {
        String channel;
        String orderNo;
        String serialNo;
        String taxNo;
        JSONObject request;
        String status = "issuing";
        boolean held;
        int pendingQueries;
        String message = "";
        String invoiceCode = "";
        String invoiceNo = "";
        String issueTime = "";
        String checkCode = "";
        BigDecimal totalAmount = BigDecimal.ZERO;
        /** of a blue invoice: the amount its red invoices took (total amount incl. tax) */
        BigDecimal reddened = BigDecimal.ZERO;
    }

    @Override
    public String start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    @Override
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, Integer> holds = new HashMap<>();
            if (path.startsWith("/hold/")) {
                String rest = path.substring("/hold/".length());
                int slash = rest.indexOf('/');
                for (String hold : rest.substring(0, slash).split(",")) {
                    String[] parts = hold.split(":");
                    holds.put(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
                }
                path = rest.substring(slash);
            }
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String text = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
            Object answer;
            synchronized (this) {
                answer = route(path, body, query, holds);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "no such interface: " + path);
            } else {
                send(exchange, 200, "application/json;charset=UTF-8", JSON.toJSONString(answer));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private Object route(String path, JSONObject body, Map<String, String> query, Map<String, Integer> holds) {
        switch (path) {
            case "/allele/invoice/issue":
                return alleIssue(body, holds);
            case "/allele/invoice/asyncissuequery":
                return alleAnswer(bySerialNo.get(query.get("serialNo")), true);
            case "/allele/invoice/querybyorderno":
                return alleAnswer(byOrderNo.get(body.getString("serialNo")), true);
            case "/allele/login/check":
                return answer(OK, "", null);
            case "/allele/creditquota/query":
                JSONObject quota = new JSONObject();
                quota.put("availableVolume", available(body.getString("taxNo")).toPlainString());
                quota.put("totalVolume", TOTAL_VOLUME.toPlainString());
                return answer(OK, "", quota);
            case "/tg":
                return tg(body, query, holds);
            case "/lqpt/upload":
                return lqptUpload(body, holds);
            case "/lqpt/uploadresult":
                return lqptResult(byOrderNo.get(body.getString("orderno")));
            case "/lqpt/sxed":
                JSONObject sxed = new JSONObject();
                sxed.put("sxed", available(body.getString("nsrsbh")));
                return answer(OK, "", sxed);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- all-electronic platform

    private Object alleIssue(JSONObject body, Map<String, Integer> holds) {
        Issue issue = receive("allele", body.getString("serialNo"), body.getString("sellerTaxNo"), body, holds);
        return alleAnswer(issue, false);
    }

    private Object alleAnswer(Issue issue, boolean query) {
        if (issue == null) {
            return answer("2002", "平台无此流水号的开票记录", null);
        }
        progress(issue, query);
        JSONObject data = new JSONObject();
        data.put("govSerialNo", issue.serialNo);
        if ("issuing".equals(issue.status)) {
            return answer("1304", "发票开具中，请稍后查询", data);
        }
        if ("failed".equals(issue.status)) {
            return answer("2001", issue.message, data);
        }
        data.put("invoiceCode", "");
        data.put("invoiceNo", issue.invoiceNo);
        data.put("etaxInvoiceNo", issue.invoiceNo);
        data.put("invoiceDate", issue.issueTime);
        data.put("drawer", issue.request.getString("drawer"));
        data.put("ofdUrl", fileUrl(issue, "ofd"));
        data.put("pdfUrl", fileUrl(issue, "pdf"));
        data.put("xmlUrl", fileUrl(issue, "xml"));
        data.put("availableVolume", available(issue.taxNo).toPlainString());
        data.put("totalVolume", TOTAL_VOLUME.toPlainString());
        return answer(OK, "开票成功", data);
    }

    // ---------------------------------------------------------------- tax devices (RequestUtils: {requestId, businessType, data})

    private Object tg(JSONObject body, Map<String, String> query, Map<String, Integer> holds) {
        String businessType = body.getString("businessType");
        JSONObject result = new JSONObject();
        result.put("errorCode", OK);
        if ("IssueTGInvoice".equals(businessType)) {
            JSONObject data = body.getJSONObject("data");
            Issue issue = receive("tg", data.getString("orderno"), data.getString("salertaxno"), data, holds);
            result.put("respData", tgRecord(issue, data.getString("orderno"), false));
        } else if ("SyncTGInvoice".equals(businessType)) {
            JSONArray records = new JSONArray();
            for (Object orderNo : body.getJSONArray("data")) {
                records.add(tgRecord(byOrderNo.get(String.valueOf(orderNo)), String.valueOf(orderNo), true));
            }
            result.put("respData", records);
        } else if ("ComponentRequest".equals(businessType)) {
            result.put("respData", component(query.get("jqbh"), body.getJSONObject("data")));
        } else {
            result.put("errorCode", "9999");
            result.put("errorMsg", "不支持的业务类型" + businessType);
        }
        return result;
    }

    private JSONObject tgRecord(Issue issue, String orderNo, boolean query) {
        JSONObject record = new JSONObject();
        record.put("orderno", orderNo);
        if (issue == null) {
            record.put("issuestatus", "1");
            record.put("errormsg", "设备无此流水号的开票记录");
            return record;
        }
        progress(issue, query);
        record.put("id", issue.serialNo);
        record.put("jqbh", issue.request.getString("jqbh"));
        record.put("issuestatus", "issuing".equals(issue.status) ? "3" : "failed".equals(issue.status) ? "1" : "0");
        record.put("errormsg", issue.message);
        record.put("invoicecode", issue.invoiceCode);
        record.put("invoiceno", issue.invoiceNo);
        record.put("issuetime", issue.issueTime);
        record.put("checkcode", issue.checkCode);
        record.put("skm", "ok".equals(issue.status) ? cipher(issue) : "");
        record.put("fileurl", "ok".equals(issue.status) ? fileUrl(issue, "pdf") : "");
        record.put("snapshoturl", "");
        record.put("ofdstatus", "ok".equals(issue.status) ? "1" : "0");
        return record;
    }

    /**
     * the invoicing component of a device (ComponentServiceHelper: {czlx, hxbzdh, sjd, data}, the device number in the
     * URL): czlx 505 tells which of the order numbers (data[].fplsh) the device has issued
     */
    private JSONObject component(String jqbh, JSONObject request) {
        JSONObject answer = new JSONObject();
        if (!"505".equals(request.getString("czlx"))) {
            answer.put("errcode", "9999");
            answer.put("description", "组件不支持的操作类型" + request.getString("czlx"));
            return answer;
        }
        JSONArray records = new JSONArray();
        for (Object o : request.getJSONArray("data")) {
            String orderNo = ((JSONObject) o).getString("fplsh");
            Issue issue = byOrderNo.get(orderNo);
            if (issue == null || !"tg".equals(issue.channel) || !String.valueOf(jqbh).equals(issue.request.getString("jqbh"))) {
                continue;
            }
            progress(issue, true);
            JSONObject record = new JSONObject();
            record.put("fplsh", orderNo);
            record.put("fpdm", "ok".equals(issue.status) ? issue.invoiceCode : "");
            record.put("fphm", "ok".equals(issue.status) ? issue.invoiceNo : "");
            record.put("kprq", issue.issueTime);
            records.add(record);
        }
        answer.put("errcode", "0000");
        answer.put("description", "成功");
        answer.put("data", records);
        return answer;
    }

    // ---------------------------------------------------------------- lqpt (the app numbers the invoice, the platform takes the upload)

    private Object lqptUpload(JSONObject body, Map<String, Integer> holds) {
        JSONObject invoice = body.getJSONObject("invoice");
        String taxNo = body.getString("nsrsbh");
        for (Issue other : byOrderNo.values()) {
            if (taxNo.equals(other.taxNo) && body.getString("fphm").equals(other.invoiceNo)
                    && !other.orderNo.equals(invoice.getString("orderno"))) {
                return answer("03", "发票号码" + other.invoiceNo + "数据库中已存在", null);
            }
        }
        Issue issue = receive("lqpt", invoice.getString("orderno"), taxNo, invoice, holds);
        issue.invoiceNo = body.getString("fphm");
        issue.issueTime = body.getString("kprq");
        return answer(OK, "上传受理成功", null);
    }

    private Object lqptResult(Issue issue) {
        if (issue == null) {
            return answer("02", "平台无此发票的上传记录", null);
        }
        progress(issue, true);
        if ("issuing".equals(issue.status)) {
            return answer("01", "发票上传处理中", null);
        }
        if ("failed".equals(issue.status)) {
            return answer("02", issue.message, null);
        }
        return answer(OK, "上传成功", null);
    }

    // ---------------------------------------------------------------- issuing

    /** the issue request of an order number: kept (a repeated request of the same order answers the kept invoice) */
    private Issue receive(String channel, String orderNo, String taxNo, JSONObject request, Map<String, Integer> holds) {
        Issue issue = byOrderNo.get(orderNo);
        if (issue != null && !"failed".equals(issue.status)) {
            return issue;
        }
        issue = new Issue();
        issue.channel = channel;
        issue.orderNo = orderNo;
        issue.taxNo = taxNo;
        issue.request = request;
        issue.serialNo = String.format("%s%08d", new SimpleDateFormat("yyyyMMdd").format(new Date()), ++serials);
        byOrderNo.put(orderNo, issue);
        bySerialNo.put(issue.serialNo, issue);
        if (holds.containsKey(taxNo)) {
            issue.held = true;
            issue.pendingQueries = holds.get(taxNo);
        }
        return issue;
    }

    /** an issue request or result query: still issuing while held, then checked and issued (or failed) */
    private void progress(Issue issue, boolean query) {
        if (!"issuing".equals(issue.status)) {
            return;
        }
        if (issue.held && !query) {
            return;
        }
        if (issue.pendingQueries > 0) {
            issue.pendingQueries--;
            return;
        }
        String error = check(issue.request);
        if (error == null) {
            error = checkRed(issue);
        }
        if (error != null) {
            issue.status = "failed";
            issue.message = error;
            return;
        }
        issue.totalAmount = amount(issue.request, "totalamount", "totalAmount");
        if (!"lqpt".equals(issue.channel)) {
            String yy = new SimpleDateFormat("yy").format(new Date());
            if ("allele".equals(issue.channel)) {
                issue.invoiceNo = yy + String.format("%018d", next(issue.taxNo + "/allele"));
            } else {
                issue.invoiceCode = "044" + yy + "00" + issue.request.getString("invoicetype") + "01";
                issue.invoiceNo = String.format("%08d", next(issue.taxNo + "/" + issue.invoiceCode));
            }
            issue.issueTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        issue.checkCode = String.format("%010d%010d", crc(issue.taxNo + issue.invoiceNo), crc(issue.invoiceNo + issue.totalAmount));
        issue.status = "ok";
        issue.message = "";
    }

    // ---------------------------------------------------------------- red invoices (the request names its blue invoice)

    /**
     * a red invoice of a blue one this platform issued: refused when the blue is fully reddened or the red takes more
     * than is left; a blue the platform does not know (issued before) is not checked. The red is issued right after.
     */
    private String checkRed(Issue red) {
        String blueNo = red.request.containsKey("originalInvoiceNo") ? red.request.getString("originalInvoiceNo")
                : red.request.getString("originalinvoiceno");
        if (blueNo == null || blueNo.isEmpty()) {
            return null;
        }
        String blueCode = red.request.getString("originalinvoicecode");
        for (Issue blue : byOrderNo.values()) {
            if ("ok".equals(blue.status) && blue.taxNo.equals(red.taxNo) && blueNo.equals(blue.invoiceNo)
                    && (blueCode == null || blueCode.isEmpty() || blueCode.equals(blue.invoiceCode))) {
                BigDecimal left = blue.totalAmount.subtract(blue.reddened);
                BigDecimal amount = amount(red.request, "totalamount", "totalAmount").negate();
                if (left.signum() <= 0) {
                    return "蓝字发票" + blueNo + "已全额红冲";
                }
                if (amount.compareTo(left) > 0) {
                    return "红冲金额" + amount.toPlainString() + "超过蓝字发票" + blueNo + "剩余可红冲金额" + left.toPlainString();
                }
                blue.reddened = blue.reddened.add(amount);
                return null;
            }
        }
        return null;
    }

    private long next(String sequence) {
        long no = sequences.getOrDefault(sequence, 0L) + 1;
        sequences.put(sequence, no);
        return no;
    }

    /** the platform's checks: a buyer, lines that add up to the totals; null when the invoice can be issued */
    private static String check(JSONObject request) {
        String buyerName = request.containsKey("buyerName") ? request.getString("buyerName") : request.getString("buyername");
        if (buyerName == null || buyerName.trim().isEmpty()) {
            return "购买方名称不能为空";
        }
        JSONArray items = request.getJSONArray("items");
        if (items == null || items.isEmpty()) {
            return "发票明细不能为空";
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            amount = amount.add(zero(item.getBigDecimal("amount")));
            tax = tax.add(zero(item.getBigDecimal("tax")));
        }
        BigDecimal invoiceAmount = amount(request, "invoiceamount", "invoiceAmount");
        BigDecimal totalTax = amount(request, "totaltax", "totalTax");
        if (amount.compareTo(invoiceAmount) != 0) {
            return "明细金额合计" + amount.toPlainString() + "与合计金额" + invoiceAmount.toPlainString() + "不一致";
        }
        if (tax.subtract(totalTax).abs().compareTo(new BigDecimal("0.06")) > 0) {
            return "明细税额合计" + tax.toPlainString() + "与合计税额" + totalTax.toPlainString() + "不一致";
        }
        return null;
    }

    private static BigDecimal amount(JSONObject request, String deviceKey, String platformKey) {
        return zero(request.containsKey(platformKey) ? request.getBigDecimal(platformKey) : request.getBigDecimal(deviceKey));
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal available(String taxNo) {
        BigDecimal used = BigDecimal.ZERO;
        for (Issue issue : byOrderNo.values()) {
            if ("ok".equals(issue.status) && issue.taxNo.equals(taxNo)) {
                used = used.add(issue.totalAmount);
            }
        }
        return TOTAL_VOLUME.subtract(used);
    }

    private static long crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue() % 10000000000L;
    }

    private static String cipher(Issue issue) {
        return Long.toString(crc(issue.invoiceCode + issue.invoiceNo + issue.checkCode), 36).toUpperCase();
    }

    // ---------------------------------------------------------------- files

    private String fileUrl(Issue issue, String type) {
        return base + "/files/" + issue.serialNo + "." + type;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        Issue issue;
        synchronized (this) {
            issue = dot < 0 ? null : bySerialNo.get(name.substring(0, dot));
        }
        if (issue == null || !"ok".equals(issue.status)) {
            send(exchange, 404, "text/plain", "no file " + name);
            return;
        }
        String type = name.substring(dot + 1);
        String content = "发票号码:" + issue.invoiceNo + "\n发票代码:" + issue.invoiceCode + "\n开票日期:" + issue.issueTime
                + "\n销方税号:" + issue.taxNo + "\n价税合计:" + issue.totalAmount.toPlainString() + "\n校验码:" + issue.checkCode + "\n";
        if ("xml".equals(type)) {
            content = "<Invoice><InvoiceNo>" + issue.invoiceNo + "</InvoiceNo><IssueTime>" + issue.issueTime
                    + "</IssueTime><SellerTaxNo>" + issue.taxNo + "</SellerTaxNo><TotalAmount>"
                    + issue.totalAmount.toPlainString() + "</TotalAmount></Invoice>";
        }
        send(exchange, 200, "xml".equals(type) ? "application/xml" : "application/octet-stream", content);
    }

    // ---------------------------------------------------------------- http

    private static JSONObject answer(String errcode, String description, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
