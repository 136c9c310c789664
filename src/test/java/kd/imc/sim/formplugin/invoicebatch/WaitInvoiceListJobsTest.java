/*
 * Tests the waiting-invoice list actions: batch issue, vehicle batch issue, delete, reissue of
 * voided invoices, and the refusals. Most cases run a scenario file through HostRunner. Variants
 * are built by replacing text in that file or by editing its parsed JSON. Checks read the last
 * saved or deleted records and the view messages. Refusal cases keep only the first event and
 * expect nothing saved or deleted.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.lastSaved;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.lastSavedBy;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostRunner;

/**
 * 待开发票列表：批量开票、机动车批量开票（选设备后入开票队列，税控设备开具），删除待开发票，重开作废发票
 */
public class WaitInvoiceListJobsTest {

    /**
     * Runs a scenario and fails at once if any error was reported, so callers only check
     * successful results.
     */
    private static JSONObject run(String scenarioText) {
        JSONObject result = HostRunner.run(scenarioText);
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        return result;
    }

    /**
     * Both invoices must be issued on the same device, and their invoice numbers must follow the
     * map's iteration order: 00000001 first, then 00000002.
     */
    private static void assertIssuedOnDevice(Map<Long, JSONObject> invoices, String invoiceCode) {
        assertEquals(2, invoices.size());
        int no = 1;
        for (JSONObject invoice : invoices.values()) {
            assertEquals("0", invoice.getString("issuestatus"));
            assertEquals("499000000001", invoice.getString("jqbh"));
            // Characters 3 and 4 of the code are skipped, so a code of "044" plus two
            // device-specific characters plus "0000701" matches 0440000701.
            assertEquals(invoiceCode, invoice.getString("invoicecode").substring(0, 3) + invoice.getString("invoicecode").substring(5));
            assertEquals(String.format("%08d", no++), invoice.getString("invoiceno"));
        }
    }

    @Test
    void batchIssueTwoWaitingInvoices() throws IOException {
        JSONObject result = run(scenario("batch-issue.json"));
        assertIssuedOnDevice(lastSaved(result, "sim_vatinvoice"), "0440000701");
        // Original bill 11 is written back, and its first item records 1000 as issued.
        JSONArray items = lastSaved(result, "sim_original_bill").get(11L).getJSONArray("sim_original_bill_item");
        assertEquals(0, items.getJSONObject(0).getBigDecimal("issuedamount").compareTo(new java.math.BigDecimal("1000")));
        // 回写后开票回写状态为已回写，重推、同步时不再回写
        assertEquals("1", lastSaved(result, "sim_vatinvoice").get(21L).getString("issuewritebackstatus"));
    }

    @Test
    void vehicleBatchIssue() throws IOException {
        assertIssuedOnDevice(lastSaved(run(scenario("vehicle-batch-issue.json")), "sim_vatinvoice_vehicles"), "0440000501");
    }

    @Test
    void deleteWaitingInvoice() throws IOException {
        JSONObject result = run(scenario("delete-wait-invoice.json"));
        assertEquals(21L, result.getJSONObject("deleted").getJSONArray("sim_vatinvoice").getJSONObject(0).getLongValue("id"));
        assertEquals("删除成功", result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
        // 开票失败的（税控设备销方）：组件有应答即设备在线，设备上没有开出时删除
        result = run(scenario("delete-wait-invoice.json").replace("\"issuestatus\": \"2\"", "\"issuestatus\": \"1\""));
        assertEquals(21L, result.getJSONObject("deleted").getJSONArray("sim_vatinvoice").getJSONObject(0).getLongValue("id"));
        assertEquals("删除成功", result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
        // 开票失败的与待开的一起删除：两张都删除
        JSONObject both = JSON.parseObject(scenario("delete-wait-invoice.json").replace("\"issuestatus\": \"2\"", "\"issuestatus\": \"1\""));
        // Re-parsing the serialized invoice gives an independent copy, so the edits below do not
        // change invoice 21.
        JSONObject waiting = JSON.parseObject(both.getJSONObject("data").getJSONArray("sim_vatinvoice").getJSONObject(0).toJSONString());
        waiting.fluentPut("id", 22).fluentPut("billno", "INV-002").fluentPut("orderno", "ORD-2").fluentPut("issuestatus", "2");
        // The copied item also gets a new id, so it does not collide with item 21's line.
        waiting.getJSONArray("items").getJSONObject(0).put("id", 221);
        both.getJSONObject("data").getJSONArray("sim_vatinvoice").add(waiting);
        // Invoice 22 is selected as well, so both the failed invoice and the waiting one are
        // deleted together.
        both.getJSONObject("form").getJSONArray("selected").add(22);
        JSONArray deleted = run(both.toJSONString()).getJSONObject("deleted").getJSONArray("sim_vatinvoice");
        assertEquals(2, deleted.size());
    }

    /** 逐张重开：没有购方的 23 被拒并提示，21、22 各生成待开的重开发票；全部重开时提示成功 */
    @Test
    void reissueVoidedInvoices() throws IOException {
        JSONObject result = run(scenario("reissue-voided-invoice.json"));
        Map<String, JSONObject> invoices = lastSavedBy(result, "sim_vatinvoice", "orderno");
        assertEquals(4, invoices.size());
        for (String orderNo : new String[]{"ORD-ALLE-0001", "ORD-2"}) {
            // Each original's reorderno is the order number of its reissue, which is saved in the
            // same map.
            JSONObject reissue = invoices.get(invoices.get(orderNo).getString("reorderno"));
            assertEquals("2", reissue.getString("issuestatus"));
            assertEquals("", reissue.getString("invoiceno"));
        }
        assertEquals("单据编号INV-003：购方名称不能为空；", result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
        // Without 23 in the selection, every selected invoice can be reissued, and the message
        // changes to success.
        result = run(scenario("reissue-voided-invoice.json").replace("[21, 23, 22]", "[21, 22]"));
        assertEquals("重开成功", result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    /** 已开票的不能批量开具、不能删除；发票种类不同的不能一起批量开具；未作废的不能重开 */
    @Test
    void refusals() throws IOException {
        String issued = scenario("batch-issue.json").replace("\"issuestatus\": \"2\"", "\"issuestatus\": \"0\"");
        assertEquals("单据编号[INV-001],开票状态是[已开票]，无法进行开具", error(issued));
        // replaceFirst changes only the first invoice's type, so the batch mixes two types and is
        // refused before any device dialog opens.
        String mixed = scenario("batch-issue.json").replaceFirst("\"invoicetype\": \"007\"", "\"invoicetype\": \"004\"");
        JSONObject view = HostRunner.run(mixed).getJSONObject("view");
        assertEquals("请选择同一发票种类的发票批量开票", view.getJSONArray("messages").getJSONObject(0).getString("text"));
        assertTrue(view.getJSONArray("forms").isEmpty());
        String deleteIssued = scenario("delete-wait-invoice.json").replace("\"issuestatus\": \"2\"", "\"issuestatus\": \"0\"");
        assertEquals("单据编号INV-001已开票,不允许删除", error(deleteIssued));
        // 开票失败的（联云托管设备）：查不到设备上是否开出时不删除
        String lyUnknown = scenario("delete-wait-invoice.json").replace("\"issuestatus\": \"2\"", "\"issuestatus\": \"1\"")
                .replace("\"equipmenttype\": \"1\"", "\"equipmenttype\": \"9\"").replace("${stub}/tg", "");
        assertEquals("未配置开票服务地址（bdm_request_server.url）", error(lyUnknown));
        String notVoided = scenario("reissue-voided-invoice.json").replace("\"invoicestatus\": \"6\"", "\"invoicestatus\": \"0\"");
        assertEquals("只能对作废状态的发票进行重开", error(notVoided));
    }

    /** 只点按钮（不再有选设备对话框的关闭） */
    private static String error(String scenarioText) {
        // OrderedField keeps the scenario's key order when the JSON is written back out.
        JSONObject scenario = JSON.parseObject(scenarioText, Feature.OrderedField);
        // Only the first event is kept, the button click, so the refusal is raised before any
        // later event runs.
        scenario.put("events", scenario.getJSONArray("events").subList(0, 1));
        JSONObject result = HostRunner.run(scenario.toJSONString());
        // A refusal must leave nothing saved and nothing deleted; the first error message is
        // returned for comparison.
        assertTrue(result.getJSONObject("saved").isEmpty() && result.getJSONObject("deleted").isEmpty());
        return result.getJSONArray("errors").getJSONObject(0).getString("message");
    }
}
