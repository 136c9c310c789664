// Stand-in for the tax platform (outside system, not kd.bos): issues invoices for the all-electronic platform (/allele), tax devices (/tg, the RequestUtils service) and lqpt (/lqpt) on 127.0.0.1, and takes and answers red-confirm bills (lqpt and all-electronic), in memory.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The platform keeps every invoice it was asked to issue (by order number and by its own serial number), gives each
 * seller the next number of its own sequence, the issue date, a check code and file URLs it serves (/files/...).
 * The files are served by order number (/files/<order number>.pdf). It checks the invoice before issuing (buyer name, amounts of the lines against the totals) and answers a failure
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

    /** the printers each device (by device number) has, the first its default */
    private final Map<String, JSONArray> printers = new HashMap<>();

    /** what the devices printed: {jqbh, fpdm, fphm, print_type, printer_name} */
    private final JSONArray prints = new JSONArray();
    /** red-confirm bills the platform holds, in lqpt field names (as the detail query answers them) */
    private final List<JSONObject> redConfirms = new ArrayList<>();

    /** how a buyer answers a confirmation entered by the seller (scenario: confirm / deny); none: it stays waiting */
    private final Map<String, String> buyerDecisions = new HashMap<>();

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
        boolean voided;
        String invalidTime = "";
    }

    @Override
    public String start() {
        server = StubServer.listen(this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    @Override
    public void stop() {
        server.stop(0);
    }

    /**
     * the invoices the platform issued before the run: {"invoices": [issue request + "channel" (tg, allele, lqpt),
     * optional invoicecode / invoiceno / issuetime as the app holds them, "voided": true when voided already],
     * "redconfirms": [red-confirm bills held, as the lqpt detail query answers them, e.g. raised by the buyer],
     * "buyers": {buyer tax no: "confirm" | "deny", how the buyer answers a confirmation entered by the seller},
     * "printers": {device number: [printer names]}}
     */
    @Override
    public synchronized void load(JSONObject data) {
        JSONObject devicePrinters = data.getJSONObject("printers");
        for (String jqbh : devicePrinters == null ? new java.util.HashSet<String>() : devicePrinters.keySet()) {
            printers.put(jqbh, devicePrinters.getJSONArray(jqbh));
        }
        for (Object o : data.containsKey("invoices") ? data.getJSONArray("invoices") : new JSONArray()) {
            JSONObject invoice = (JSONObject) o;
            Issue issue = receive(invoice.getString("channel"), invoice.getString("orderno"), invoice.getString("salertaxno"),
                    invoice, new HashMap<>());
            progress(issue, true);
            if (!"ok".equals(issue.status)) {
                throw new IllegalArgumentException("serverData invoice " + issue.orderNo + ": " + issue.message);
            }
            if (invoice.containsKey("invoiceno")) {
                issue.invoiceCode = invoice.getString("invoicecode");
                issue.invoiceNo = invoice.getString("invoiceno");
                issue.issueTime = invoice.getString("issuetime");
                issue.checkCode = String.format("%010d%010d", crc(issue.taxNo + issue.invoiceNo), crc(issue.invoiceNo + issue.totalAmount));
            }
            issue.voided = invoice.getBooleanValue("voided");
        }
        JSONArray held = data.getJSONArray("redconfirms");
        for (int i = 0; held != null && i < held.size(); i++) {
            redConfirms.add(held.getJSONObject(i));
        }
        JSONObject buyers = data.getJSONObject("buyers");
        for (String taxNo : buyers == null ? new java.util.HashSet<String>() : buyers.keySet()) {
            buyerDecisions.put(taxNo, buyers.getString(taxNo));
        }
    }

    /** the paper prints of the run, else null */
    @Override
    public synchronized Object received() {
        if (prints.isEmpty()) {
            return null;
        }
        JSONObject record = new JSONObject(true);
        record.put("prints", prints);
        return record;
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
            case "/allele/file/down":
                return alleFile(body);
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
            case "/allele/redconfirm/apply":
                return alleRedConfirmApply(body);
            case "/lqpt/RedConfirmBillApply":
                return redConfirmApply(body);
            case "/lqpt/RedConfirmDownloadHead":
                return redConfirmList(body);
            case "/lqpt/RedConfirmDetail":
                return redConfirmDetail(body);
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

    /** the file address of an all-electronic (or lqpt) invoice: {serialNo | taxNo + invoiceNo, fileType 1 ofd, 2 pdf, 3 xml} */
    private Object alleFile(JSONObject body) {
        Issue issue = find(body.getString("taxNo"), body.getString("serialNo"), "", body.getString("invoiceNo"));
        if (issue == null || "tg".equals(issue.channel) || !"ok".equals(issue.status)) {
            return answer("2002", "平台无此发票" + body.getString("invoiceNo") + "的文件", null);
        }
        JSONObject data = new JSONObject();
        data.put("url", fileUrl(issue, new String[]{"", "ofd", "pdf", "xml"}[body.getIntValue("fileType")]));
        return answer(OK, "", data);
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
        } else if ("SimDownloadPdf".equals(businessType)) {
            Issue issue = byOrderNo.get(body.getJSONArray("data").getJSONObject(0).getString("orderno"));
            if (issue == null || !"ok".equals(issue.status)) {
                result.put("errorCode", "2002");
                result.put("errorMsg", "设备无此流水号的已开发票");
            } else {
                result.put("respData", "tg".equals(issue.channel) && !"026".equals(issue.request.getString("invoicetype"))
                        && !"028".equals(issue.request.getString("invoicetype")) ? "3" : Base64.getEncoder().encodeToString(pdf(issue)));
            }
        } else if ("BwQueryInvoice".equals(businessType) || "LyQueryInvoice".equals(businessType)) {
            JSONArray records = new JSONArray();
            for (Issue issue : deviceInvoices(body.getJSONObject("data"))) {
                records.add("BwQueryInvoice".equals(businessType) ? bwRecord(issue) : lyRecord(issue));
            }
            result.put("respData", records);
        } else if ("BwInvoiceStock".equals(businessType) || "LyInvoiceStock".equals(businessType)
                || "HostInvoiceStock".equals(businessType)) {
            JSONObject data = body.getJSONObject("data");
            if (HX_TYPES.containsValue(data.getString("invoicetype"))) {
                result.put("respData", stock(data.getString("salertaxno"), data.getString("invoicetype")));
            } else {
                result.put("errorCode", "9999");
                result.put("errorMsg", "设备没有此种发票" + data.getString("invoicetype"));
            }
        } else if ("InvalidTGInvoice".equals(businessType)) {
            JSONObject data = body.getJSONObject("data");
            Issue issue = find(data.getString("salertaxno"), data.getString("orderno"), data.getString("invoicecode"), data.getString("invoiceno"));
            String refused = invalid(issue);
            if (refused != null) {
                result.put("errorCode", "2001");
                result.put("errorMsg", refused);
            } else {
                JSONObject record = new JSONObject();
                record.put("orderno", issue.orderNo);
                record.put("invoicecode", issue.invoiceCode);
                record.put("invoiceno", issue.invoiceNo);
                record.put("invalidtime", issue.invalidTime);
                result.put("respData", record);
            }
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
        JSONObject sjd = request.getJSONObject("sjd");
        if ("901".equals(request.getString("czlx")) || "4".equals(request.getString("czlx")) && sjd != null && sjd.containsKey("printer_name")) {
            return print(jqbh, request);
        }
        JSONObject other = componentOperation(jqbh, request);
        if (other != null) {
            return other;
        }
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

    /**
     * the component's other operations: czlx 3 the stock of the current roll ({sjd: {info: {remainder, invoice_code,
     * invoice_num}}}, invoice_type the tax-device code), czlx 4 choosing a roll (sjd {fpdm, fphm}: only the device's
     * current roll at its next number can be chosen); null for operations it does not know
     */
    private JSONObject componentOperation(String jqbh, JSONObject request) {
        String czlx = request.getString("czlx");
        if (!"3".equals(czlx) && !"4".equals(czlx)) {
            return null;
        }
        String taxNo = null;
        for (Issue issue : byOrderNo.values()) {
            if ("tg".equals(issue.channel) && String.valueOf(jqbh).equals(issue.request.getString("jqbh"))) {
                taxNo = issue.taxNo;
            }
        }
        JSONObject answer = new JSONObject();
        if ("3".equals(czlx)) {
            String invoiceType = HX_TYPES.get(request.getString("invoice_type"));
            if (invoiceType == null) {
                answer.put("errcode", "9999");
                answer.put("description", "设备没有此种发票" + request.getString("invoice_type"));
                return answer;
            }
            JSONObject sjd = new JSONObject();
            sjd.put("info", stock(taxNo, invoiceType));
            answer.put("errcode", "0");
            answer.put("description", "成功");
            answer.put("sjd", sjd);
            return answer;
        }
        JSONObject volume = request.getJSONObject("sjd");
        String invoiceType = HX_TYPES.get(volume.getString("kpzl"));
        JSONObject current = invoiceType == null ? null : stock(taxNo, invoiceType);
        boolean found = current != null && current.getString("invoice_code").equals(volume.getString("fpdm"))
                && current.getString("invoice_num").equals(volume.getString("fphm"));
        answer.put("errcode", found ? "0" : "9999");
        answer.put("description", found ? "成功" : "设备无此发票卷" + volume.getString("fpdm") + "/" + volume.getString("fphm"));
        return answer;
    }

    /**
     * query an invoice on a tax server (Baiwang, Lianyun; request {salertaxno, jqbh, invoicetype, orderno | invoicecode
     * + invoiceno}, blank keys not filtered on): the device invoices issued that match
     */
    private java.util.List<Issue> deviceInvoices(JSONObject request) {
        java.util.List<Issue> found = new java.util.ArrayList<>();
        String invoiceType = HX_TYPES.getOrDefault(request.getString("invoicetype"), request.getString("invoicetype"));
        for (Issue issue : byOrderNo.values()) {
            if (!"tg".equals(issue.channel)) {
                continue;
            }
            progress(issue, true);
            if ("ok".equals(issue.status) && matches(issue.taxNo, request.getString("salertaxno"))
                    && matches(issue.request.getString("jqbh"), request.getString("jqbh"))
                    && matches(issue.request.getString("invoicetype"), invoiceType)
                    && matches(issue.orderNo, request.getString("orderno"))
                    && matches(issue.invoiceCode, request.getString("invoicecode"))
                    && matches(issue.invoiceNo, request.getString("invoiceno"))) {
                found.add(issue);
            }
        }
        return found;
    }

    private static boolean matches(String value, String wanted) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    /** an issued invoice as the Lianyun server answers it: the invoice's own fields and lines */
    private JSONObject lyRecord(Issue issue) {
        JSONObject record = new JSONObject();
        record.putAll(issue.request);
        record.putAll(tgRecord(issue, issue.orderNo, true));
        record.put("salertaxno", issue.taxNo);
        record.put("issuetype", issue.totalAmount.signum() < 0 ? "1" : "0");
        record.put("invoicestatus", issue.voided ? "6" : "0");
        record.put("invaliddate", issue.invalidTime.isEmpty() ? null : issue.invalidTime);
        return record;
    }

    /** an issued invoice as the Baiwang server answers it (fpdm, fphm, kprq, gfmc ... and lines spmc, je, se ...) */
    private JSONObject bwRecord(Issue issue) {
        JSONObject q = issue.request;
        JSONObject record = new JSONObject();
        record.put("ddh", issue.orderNo);
        record.put("jqbh", q.getString("jqbh"));
        record.put("fpdm", issue.invoiceCode);
        record.put("fphm", issue.invoiceNo);
        record.put("kprq", issue.issueTime);
        record.put("jym", issue.checkCode);
        record.put("skm", cipher(issue));
        record.put("yfpdm", q.getString("originalinvoicecode"));
        record.put("yfphm", q.getString("originalinvoiceno"));
        record.put("hjje", amount(q, "invoiceamount", "invoiceAmount").toPlainString());
        record.put("hjse", amount(q, "totaltax", "totalTax").toPlainString());
        // 已红冲金额（不含税）：红冲的价税合计按本票金额占价税合计的比例折算
        record.put("ykfsje", issue.totalAmount.signum() == 0 ? "0" : issue.reddened.multiply(amount(q, "invoiceamount", "invoiceAmount"))
                .divide(issue.totalAmount, 2, java.math.RoundingMode.HALF_UP).toPlainString());
        record.put("xhdwmc", q.getString("salername"));
        record.put("xhdwsbh", issue.taxNo);
        record.put("ghdwmc", q.getString("buyername"));
        record.put("ghdwsbh", q.getString("buyertaxno"));
        record.put("ghdwdzdh", q.getString("buyeraddr"));
        record.put("ghdwyhzh", q.getString("buyerbank"));
        record.put("bz", q.getString("remark"));
        record.put("kpr", q.getString("drawer"));
        record.put("skr", q.getString("payee"));
        record.put("fhr", q.getString("reviewer"));
        boolean red = issue.totalAmount.signum() < 0;
        record.put("fpzt", issue.voided ? (red ? "04" : "03") : red ? "01" : "00");
        record.put("zfbz", issue.voided ? "1" : "0");
        record.put("zfrq", issue.invalidTime);
        JSONArray items = new JSONArray();
        for (Object o : q.getJSONArray("items")) {
            JSONObject line = (JSONObject) o;
            JSONObject item = new JSONObject();
            item.put("spmc", line.getString("goodsname"));
            item.put("spbm", line.getString("goodscode"));
            item.put("ggxh", line.getString("specification"));
            item.put("dw", line.getString("unit"));
            item.put("spsl", line.getString("num"));
            item.put("dj", line.getString("unitprice"));
            item.put("je", line.getString("amount"));
            item.put("sl", line.getString("taxrate"));
            item.put("se", line.getString("tax"));
            item.put("fphxz", line.getString("rowtype"));
            item.put("hsbz", "0");
            items.add(item);
        }
        record.put("items", items);
        return record;
    }

    /** the tax-device code of an invoice type (InvoiceType.typeCodeHx) -> the invoice type */
    private static final Map<String, String> HX_TYPES = new HashMap<>();

    static {
        String[][] types = {{"0", "004"}, {"2", "007"}, {"12", "005"}, {"41", "025"}, {"51", "026"}, {"61", "028"}};
        for (String[] type : types) {
            HX_TYPES.put(type[0], type[1]);
        }
    }

    /** copies in the one roll a device holds of each invoice type */
    private static final long ROLL_SIZE = 100;

    /**
     * the stock of a seller's roll of an invoice type: {remainder, invoice_code, invoice_num}, the next invoice the
     * device would issue (numbered as {@link #progress} numbers them)
     */
    private JSONObject stock(String taxNo, String invoiceType) {
        String code = deviceInvoiceCode(invoiceType);
        long used = sequences.getOrDefault(taxNo + "/" + code, 0L);
        JSONObject info = new JSONObject();
        info.put("remainder", String.valueOf(Math.max(0, ROLL_SIZE - used)));
        info.put("invoice_code", code);
        info.put("invoice_num", String.format("%08d", used + 1));
        return info;
    }

    private static String deviceInvoiceCode(String invoiceType) {
        return "044" + new SimpleDateFormat("yy").format(new Date()) + "00" + invoiceType + "01";
    }

    // ---------------------------------------------------------------- void

    /** the seller's invoice of that order number, else of that code and number */
    private Issue find(String taxNo, String orderNo, String invoiceCode, String invoiceNo) {
        Issue issue = orderNo == null ? null : byOrderNo.get(orderNo);
        if (issue != null && issue.taxNo.equals(taxNo)) {
            return issue;
        }
        for (Issue other : byOrderNo.values()) {
            if (other.taxNo.equals(taxNo) && other.invoiceNo.equals(invoiceNo) && other.invoiceCode.equals(invoiceCode == null ? "" : invoiceCode)) {
                return other;
            }
        }
        return null;
    }

    /** voids an issued invoice once; the reason of a refusal, else null */
    private static String invalid(Issue issue) {
        if (issue == null) {
            return "平台无此发票的开具记录，不能作废";
        }
        if (!"ok".equals(issue.status)) {
            return "发票未开具成功，不能作废";
        }
        if (issue.voided) {
            return "发票代码" + issue.invoiceCode + "号码" + issue.invoiceNo + "已作废，不能重复作废";
        }
        issue.voided = true;
        issue.invalidTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return null;
    }

    // ---------------------------------------------------------------- paper print (the device's component)

    /** czlx 901: the device's printers {sjd: {printers: [{name}], default_printer}}; czlx 4 with a printer: prints sjd {fpdm, fphm, print_type, printer_name} */
    private JSONObject print(String jqbh, JSONObject request) {
        JSONObject answer = new JSONObject();
        JSONArray names = printers.getOrDefault(jqbh, new JSONArray());
        if ("901".equals(request.getString("czlx"))) {
            JSONObject sjd = new JSONObject();
            JSONArray list = new JSONArray();
            for (Object name : names) {
                JSONObject printer = new JSONObject();
                printer.put("name", name);
                list.add(printer);
            }
            sjd.put("printers", list);
            sjd.put("default_printer", names.isEmpty() ? "" : names.getString(0));
            answer.put("errcode", "0000");
            answer.put("description", "成功");
            answer.put("sjd", sjd);
            return answer;
        }
        JSONObject sjd = request.getJSONObject("sjd");
        Issue issue = null;
        for (Issue other : byOrderNo.values()) {
            if ("ok".equals(other.status) && String.valueOf(jqbh).equals(other.request.getString("jqbh"))
                    && other.invoiceCode.equals(sjd.getString("fpdm")) && other.invoiceNo.equals(sjd.getString("fphm"))) {
                issue = other;
            }
        }
        if (issue == null) {
            answer.put("errcode", "5012");
            answer.put("description", "设备" + jqbh + "无发票代码" + sjd.getString("fpdm") + "号码" + sjd.getString("fphm") + "的开具记录");
        } else if (!names.contains(sjd.getString("printer_name"))) {
            answer.put("errcode", "5013");
            answer.put("description", "设备" + jqbh + "未连接打印机" + sjd.getString("printer_name"));
        } else {
            JSONObject printed = new JSONObject(true);
            printed.put("jqbh", jqbh);
            printed.putAll(sjd);
            prints.add(printed);
            answer.put("errcode", "5011");
            answer.put("description", "打印成功");
        }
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
        String redError = redInvoiceError(taxNo, body.getString("fphm"), invoice);
        if (redError != null) {
            return answer("02", redError, null);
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
        JSONObject files = new JSONObject();
        files.put("ofdUrl", fileUrl(issue, "ofd"));
        files.put("pdfUrl", fileUrl(issue, "pdf"));
        files.put("xmlUrl", fileUrl(issue, "xml"));
        return answer(OK, "上传成功", files);
    }

    // ---------------------------------------------------------------- red-confirm bills (红字确认单, lqpt field names)

    /** lqpt: a confirmation entered by the seller (lrfsf 0) or the buyer (lrfsf 1) against a blue invoice of the seller */
    private Object redConfirmApply(JSONObject body) {
        String enterer = "1".equals(body.getString("lrfsf")) ? body.getString("gmfnsrsbh") : body.getString("xsfnsrsbh");
        if (!String.valueOf(enterer).equals(body.getString("nsrsbh"))) {
            return answer("2002", "录入方" + body.getString("nsrsbh") + "不是该确认单的" + ("1".equals(body.getString("lrfsf")) ? "购买方" : "销售方"), null);
        }
        JSONObject confirm = copy(body, same("lrfsf", "xsfnsrsbh", "xsfmc", "gmfnsrsbh", "gmfmc", "lzfpdm", "lzfphm", "lzhjje",
                "lzhjse", "hzcxje", "hzcxse", "chyyDm", "lzfppzDm", "lzfpTdyslxDm", "sfzzfpbz"));
        confirm.put("hzqrxxmxList", lines(body.getJSONArray("hzqrdmxList"),
                same("xh", "lzmxxh", "sphfwssflhbbm", "hwhyslwfwmc", "xmmc", "ggxh", "dw", "fpspdj", "fpspsl", "je", "sl1", "se")));
        return apply(confirm, same("uuid", "hzfpxxqrdbh", "hzqrxxztDm"));
    }

    /** all-electronic platform: the seller applies with the red-confirm bill as an issue request (lines by blue line number) */
    private Object alleRedConfirmApply(JSONObject body) {
        JSONObject confirm = copy(body, new String[][]{{"xsfnsrsbh", "sellerTaxNo"}, {"xsfmc", "sellerName"},
                {"gmfnsrsbh", "buyerTaxNo"}, {"gmfmc", "buyerName"}, {"lzfpdm", "originalInvoiceCode"},
                {"lzfphm", "originalInvoiceNo"}, {"hzcxje", "invoiceAmount"}, {"hzcxse", "totalTax"}});
        confirm.put("lrfsf", "0");
        confirm.put("hzqrxxmxList", lines(body.getJSONArray("items"), new String[][]{{"lzmxxh", "lineNumber"},
                {"hwhyslwfwmc", "goodsName"}, {"xmmc", "goodsName"}, {"sphfwssflhbbm", "goodsCode"}, {"ggxh", "specification"},
                {"dw", "unit"}, {"fpspdj", "unitPrice"}, {"fpspsl", "num"}, {"je", "amount"}, {"sl1", "taxRate"}, {"se", "tax"}}));
        return apply(confirm, new String[][]{{"govRedConfirmBillUuid", "uuid"}, {"redConfirmBillNo", "hzfpxxqrdbh"},
                {"redConfirmBillStatus", "hzqrxxztDm"}, {"redConfirmEnterDate", "lrrq"}});
    }

    /** checks and keeps a confirmation; the answer carries the keys asked for (answer key, lqpt key) */
    private Object apply(JSONObject confirm, String[][] answerKeys) {
        String error = redConfirmError(confirm);
        if (error != null) {
            return answer("2001", error, null);
        }
        register(confirm);
        return answer(OK, "红字确认单申请成功", copy(confirm, answerKeys));
    }

    /** the lines of a request in lqpt keys, numbered from 1 */
    private static JSONArray lines(JSONArray lines, String[][] keys) {
        JSONArray items = new JSONArray();
        for (int i = 0; lines != null && i < lines.size(); i++) {
            JSONObject item = copy(lines.getJSONObject(i), keys);
            item.putIfAbsent("xh", i + 1);
            items.add(item);
        }
        return items;
    }

    /** a new object with {to key, from key} pairs copied */
    private static JSONObject copy(JSONObject from, String[][] keys) {
        JSONObject to = new JSONObject(true);
        for (String[] key : keys) {
            to.put(key[0], from.get(key[1]));
        }
        return to;
    }

    private static String[][] same(String... keys) {
        String[][] pairs = new String[keys.length][];
        for (int i = 0; i < keys.length; i++) {
            pairs[i] = new String[]{keys[i], keys[i]};
        }
        return pairs;
    }

    /**
     * the platform's checks of a confirmation: the blue invoice issued to the seller, red amounts below zero, lines that
     * add up to the totals, no line above what remains of the blue line after the confirmations not voided
     */
    private String redConfirmError(JSONObject confirm) {
        Issue blue = null;
        for (Issue issue : byOrderNo.values()) {
            if ("ok".equals(issue.status) && issue.taxNo.equals(confirm.getString("xsfnsrsbh"))
                    && issue.invoiceNo.equals(confirm.getString("lzfphm"))) {
                blue = issue;
            }
        }
        if (blue == null) {
            return "蓝字发票" + confirm.getString("lzfphm") + "不存在";
        }
        if (zero(confirm.getBigDecimal("hzcxje")).signum() >= 0) {
            return "红冲金额应小于0";
        }
        JSONArray blueLines = blue.request.getJSONArray("items");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (Object o : confirm.getJSONArray("hzqrxxmxList")) {
            JSONObject line = (JSONObject) o;
            amount = amount.add(zero(line.getBigDecimal("je")));
            tax = tax.add(zero(line.getBigDecimal("se")));
            int no = line.getIntValue("lzmxxh");
            if (blueLines == null || no < 1 || no > blueLines.size()) {
                return "蓝字发票不存在第" + no + "行明细";
            }
            BigDecimal remain = zero(blueLines.getJSONObject(no - 1).getBigDecimal("amount")).add(redAmount(confirm.getString("lzfphm"), no));
            if (zero(line.getBigDecimal("je")).negate().compareTo(remain) > 0) {
                return "蓝字发票第" + no + "行剩余可红冲金额" + remain.toPlainString() + "不足";
            }
        }
        if (amount.compareTo(zero(confirm.getBigDecimal("hzcxje"))) != 0 || tax.compareTo(zero(confirm.getBigDecimal("hzcxse"))) != 0) {
            return "明细金额、税额合计与红冲金额、税额不一致";
        }
        return null;
    }

    /** the red amount (negative) of a blue line in the confirmations not voided */
    private BigDecimal redAmount(String blueInvoiceNo, int lineNo) {
        BigDecimal red = BigDecimal.ZERO;
        for (JSONObject held : redConfirms) {
            if (!blueInvoiceNo.equals(held.getString("lzfphm")) || held.getString("hzqrxxztDm").compareTo("05") >= 0) {
                continue;
            }
            for (Object o : held.getJSONArray("hzqrxxmxList")) {
                if (((JSONObject) o).getIntValue("lzmxxh") == lineNo) {
                    red = red.add(zero(((JSONObject) o).getBigDecimal("je")));
                }
            }
        }
        return red;
    }

    /** numbers a new confirmation: waits for the other side, no confirmation needed when the buyer has no tax number */
    private void register(JSONObject confirm) {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        confirm.put("uuid", Long.toHexString(crc(confirm.toJSONString())) + String.format("%08d", redConfirms.size() + 1));
        confirm.put("hzfpxxqrdbh", confirm.getString("xsfnsrsbh").substring(2, 8) + today + String.format("%06d", next("redconfirm")));
        confirm.put("lrrq", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        String buyer = confirm.getString("gmfnsrsbh");
        confirm.put("hzqrxxztDm", buyer == null || buyer.isEmpty() ? "01" : "1".equals(confirm.getString("lrfsf")) ? "03" : "02");
        confirm.put("ykjhzfpbz", "N");
        redConfirms.add(confirm);
    }

    /** the buyer's decision given by the scenario, taken when the seller's confirmation is next looked at */
    private void decide(JSONObject confirm) {
        String decision = buyerDecisions.get(confirm.getString("gmfnsrsbh"));
        if (!"02".equals(confirm.getString("hzqrxxztDm")) || decision == null) {
            return;
        }
        confirm.put("hzqrxxztDm", "confirm".equals(decision) ? "04" : "05");
        confirm.put("qrrq", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    /** lqpt: the confirmations of the taxpayer as seller (yhjslx 0) or buyer (1), filtered, one page */
    private Object redConfirmList(JSONObject body) {
        String taxNo = body.getString("nsrsbh");
        boolean buyer = "1".equals(body.getString("yhjslx"));
        JSONArray list = new JSONArray();
        for (JSONObject confirm : redConfirms) {
            decide(confirm);
            if (!taxNo.equals(confirm.getString(buyer ? "gmfnsrsbh" : "xsfnsrsbh"))
                    || !matches(body, "xsfnsrsbh", confirm) || !matches(body, "gmfnsrsbh", confirm)
                    || !matches(body, "hzqrxxztDm", confirm) || !matches(body, "lzfphm", confirm)
                    || !matches(body, "hzfpxxqrdbh", confirm)) {
                continue;
            }
            Date entered = parse(confirm.getString("lrrq"));
            if (body.getDate("lrrqq") != null && entered.before(body.getDate("lrrqq"))
                    || body.getDate("lrrqz") != null && entered.after(body.getDate("lrrqz"))) {
                continue;
            }
            list.add(copy(confirm, same("uuid", "hzfpxxqrdbh", "hzqrxxztDm", "lrfsf", "xsfmc", "xsfnsrsbh", "lrrq", "lzkprq", "hzfphm", "hzkprq")));
        }
        int pageSize = body.getIntValue("pageSize") > 0 ? body.getIntValue("pageSize") : 10;
        int page = Math.max(body.getIntValue("pageNumber"), 1);
        JSONObject data = new JSONObject(true);
        data.put("list", new JSONArray(list.subList(Math.min((page - 1) * pageSize, list.size()), Math.min(page * pageSize, list.size()))));
        data.put("pageNumber", page);
        data.put("pageSize", pageSize);
        data.put("total", list.size());
        return answer(OK, "", data);
    }

    /** lqpt: one confirmation with its lines, for its seller or buyer */
    private Object redConfirmDetail(JSONObject body) {
        for (JSONObject confirm : redConfirms) {
            if (confirm.getString("uuid").equals(body.getString("uuid"))
                    && (body.getString("nsrsbh").equals(confirm.getString("xsfnsrsbh")) || body.getString("nsrsbh").equals(confirm.getString("gmfnsrsbh")))) {
                decide(confirm);
                return answer(OK, "", confirm);
            }
        }
        return answer("2002", "红字确认单" + body.getString("uuid") + "不存在", null);
    }

    private static boolean matches(JSONObject filter, String key, JSONObject confirm) {
        String wanted = filter.getString(key);
        return wanted == null || wanted.isEmpty() || wanted.equals(confirm.getString(key));
    }

    private static Date parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("录入日期" + time, e);
        }
    }

    /** a red invoice names its confirmation (infocode): it must be the seller's, confirmed, unused, of the same amounts */
    private String redInvoiceError(String taxNo, String invoiceNo, JSONObject invoice) {
        if (amount(invoice, "invoiceamount", "invoiceAmount").signum() >= 0) {
            return null;
        }
        JSONObject confirm = redConfirm(taxNo, invoice.getString("infocode"));
        if (confirm == null) {
            return "红字确认单" + invoice.getString("infocode") + "不存在";
        }
        decide(confirm);
        if (!"01".equals(confirm.getString("hzqrxxztDm")) && !"04".equals(confirm.getString("hzqrxxztDm"))) {
            return "红字确认单" + confirm.getString("hzfpxxqrdbh") + "状态为" + confirm.getString("hzqrxxztDm") + "，不可开具";
        }
        String used = confirm.getString("hzfphm");
        if (used != null && !used.isEmpty() && !used.equals(invoiceNo)) {
            return "红字确认单已使用，不可开具。请先申请新的红字确认单。";
        }
        if (amount(invoice, "invoiceamount", "invoiceAmount").compareTo(zero(confirm.getBigDecimal("hzcxje"))) != 0
                || amount(invoice, "totaltax", "totalTax").compareTo(zero(confirm.getBigDecimal("hzcxse"))) != 0) {
            return "红字发票金额、税额与红字确认单不一致";
        }
        return null;
    }

    /** a red invoice issued: its confirmation is used */
    private void redInvoiceIssued(Issue issue) {
        JSONObject confirm = "lqpt".equals(issue.channel) ? redConfirm(issue.taxNo, issue.request.getString("infocode")) : null;
        if (confirm != null && amount(issue.request, "invoiceamount", "invoiceAmount").signum() < 0) {
            confirm.put("hzfphm", issue.invoiceNo);
            confirm.put("hzkprq", issue.issueTime);
            confirm.put("ykjhzfpbz", "Y");
        }
    }

    private JSONObject redConfirm(String sellerTaxNo, String number) {
        for (JSONObject confirm : redConfirms) {
            if (sellerTaxNo.equals(confirm.getString("xsfnsrsbh")) && String.valueOf(number).equals(confirm.getString("hzfpxxqrdbh"))) {
                return confirm;
            }
        }
        return null;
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
                issue.invoiceCode = deviceInvoiceCode(issue.request.getString("invoicetype"));
                issue.invoiceNo = String.format("%08d", next(issue.taxNo + "/" + issue.invoiceCode));
            }
            issue.issueTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        issue.checkCode = String.format("%010d%010d", crc(issue.taxNo + issue.invoiceNo), crc(issue.invoiceNo + issue.totalAmount));
        issue.status = "ok";
        redInvoiceIssued(issue);
        issue.message = "";
    }

    // ---------------------------------------------------------------- red invoices (the request names its blue invoice)

    /**
     * a red invoice of a blue one this platform issued: refused when the blue is voided, fully reddened or the red takes more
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
                if (blue.voided) {
                    return "蓝字发票" + blueNo + "已作废，不能红冲";
                }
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
        if ("005".equals(request.getString("invoicetype")) && (items == null || items.isEmpty())) {
            // 机动车发票：一辆车，不带明细，价税合计为金额加税额
            BigDecimal total = amount(request, "invoiceamount", "invoiceAmount").add(amount(request, "totaltax", "totalTax"));
            return total.compareTo(amount(request, "totalamount", "totalAmount")) == 0 ? null
                    : "金额加税额" + total.toPlainString() + "与价税合计不一致";
        }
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
        return base + "/files/" + issue.orderNo + "." + type;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        Issue issue;
        synchronized (this) {
            issue = dot < 0 ? null : byOrderNo.get(name.substring(0, dot));
        }
        if (issue == null || !"ok".equals(issue.status)) {
            send(exchange, 404, "text/plain", "no file " + name);
            return;
        }
        String type = name.substring(dot + 1);
        if ("pdf".equals(type)) {
            send(exchange, 200, "application/pdf", pdf(issue));
            return;
        }
        String content = "发票号码:" + issue.invoiceNo + "\n发票代码:" + issue.invoiceCode + "\n开票日期:" + issue.issueTime
                + "\n销方税号:" + issue.taxNo + "\n价税合计:" + issue.totalAmount.toPlainString() + "\n校验码:" + issue.checkCode + "\n";
        if ("xml".equals(type)) {
            content = "<Invoice><InvoiceNo>" + issue.invoiceNo + "</InvoiceNo><IssueTime>" + issue.issueTime
                    + "</IssueTime><SellerTaxNo>" + issue.taxNo + "</SellerTaxNo><TotalAmount>"
                    + issue.totalAmount.toPlainString() + "</TotalAmount></Invoice>";
        }
        send(exchange, 200, "xml".equals(type) ? "application/xml" : "application/octet-stream", content);
    }

    /** the invoice's layout file as a one-page PDF */
    private static byte[] pdf(Issue issue) {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A5);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 11);
                content.newLineAtOffset(40, 540);
                for (String line : new String[]{"Invoice code: " + issue.invoiceCode, "Invoice no: " + issue.invoiceNo,
                        "Issue time: " + issue.issueTime, "Seller tax no: " + issue.taxNo,
                        "Total: " + issue.totalAmount.toPlainString(), "Check code: " + issue.checkCode}) {
                    content.showText(line);
                    content.newLineAtOffset(0, -16);
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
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
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
