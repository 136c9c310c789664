/*
 * Runs red confirmation bill scenarios parsed into JSONObject, so tests can change data and events
 * before each run. The apply test runs one scenario twice; the second run is switched to the rpa
 * channel with an account chosen. The list tests check downloaded bills and the red invoice issued
 * from one of them. The recompute test checks the row and header totals in the form model. run()
 * fails on any event error, and last() returns the newest saved row of an entity.
 */
package kd.imc.sim.formplugin.redconfirm;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.assertAmount;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 红字确认单：新增页选原蓝票、改数量后提交申请（乐企、数电平台）；列表下载购方已确认的确认单并开具红票；
 * 下载购方发起的确认单；新增页改金额重算，超过剩余可红冲金额时拒绝
 */
public class RedConfirmBillJobTest {

    /**
     * Takes the last saved row of the entity, which is its final written state in the run.
     */
    static JSONObject last(JSONObject result, String entity) {
        JSONArray rows = result.getJSONObject("saved").getJSONArray(entity);
        return rows.getJSONObject(rows.size() - 1);
    }

    /**
     * Serialises the possibly edited scenario back to text for HostRunner.
     */
    private static JSONObject run(JSONObject scenario) {
        JSONObject result = HostRunner.run(scenario.toJSONString());
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        return result;
    }

    private static String message(JSONObject result, int index) {
        return result.getJSONObject("view").getJSONArray("messages").getJSONObject(index).getString("text");
    }

    @Test
    void addFormAppliesPartOfOneLine() throws IOException {
        JSONObject scenario = JSON.parseObject(scenario("red-confirm-apply.json"));
        JSONObject bill = last(run(scenario), "sim_red_confirm_bill");
        assertEquals("1", bill.getString("uploadstatus"));
        assertEquals("02", bill.getString("confirmstatus"));
        // After upload, the bill number must be 20 characters long and govuuid must be non-empty.
        assertTrue(bill.getString("number").length() == 20 && !bill.getString("govuuid").isEmpty());
        // The row's −5650 splits into amount −5000 and tax −650, since 5000 × 0.13 = 650.
        assertAmount("-5000", bill.getBigDecimal("invoiceamount"));
        assertAmount("-650", bill.getBigDecimal("totaltax"));
        JSONObject item = bill.getJSONArray("items").getJSONObject(0);
        assertAmount("-1", item.getBigDecimal("num"));
        assertAmount("-5650", item.getBigDecimal("taxamount"));
        // originseq 1 ties the row to the first blue row.
        assertEquals(1, item.getIntValue("originseq"));
        assertEquals(100L, bill.getLongValue("createorg"));

        // 数电平台渠道：须选数电账号，由平台编号
        JSONObject data = scenario.getJSONObject("data");
        // The same scenario object is edited in place, so the second run keeps the first run's
        // events plus these changes.
        data.getJSONArray("bdm_enterprise_baseinfo").getJSONObject(0).put("issuechannel", "rpa");
        // fluentPut returns the object itself, so configtype and configvalue are both set on the
        // first config row.
        data.getJSONArray("bdm_imc_config").getJSONObject(0).fluentPut("configtype", "bdm_allele").put("configvalue", "${stub}");
        // Inserted at index 1, so the account is chosen right after the first event and before the
        // rest.
        scenario.getJSONArray("events").add(1, JSON.parseObject("{\"event\": \"propertyChanged\", \"key\": \"account\", \"value\": \"13800000000\"}"));
        JSONObject result = run(scenario);
        bill = last(result, "sim_red_confirm_bill");
        assertEquals("1", bill.getString("uploadstatus"));
        assertEquals("02", bill.getString("confirmstatus"));
        assertAmount("-5000", bill.getBigDecimal("invoiceamount"));
        assertEquals("红字确认单提交成功", message(result, 0));
    }

    @Test
    void listDownloadsConfirmedBillAndIssuesRedInvoice() throws IOException {
        JSONObject result = run(JSON.parseObject(scenario("red-confirm-issue.json")));
        assertEquals("下载红字确认单1张", message(result, 0));
        JSONArray bills = result.getJSONObject("saved").getJSONArray("sim_red_confirm_bill");
        // bills[0] is the bill as downloaded. last() is its final write, after the red invoice was
        // issued.
        assertEquals("04", bills.getJSONObject(0).getString("confirmstatus"));
        JSONObject bill = last(result, "sim_red_confirm_bill");
        JSONObject invoice = last(result, "sim_vatinvoice");
        assertEquals("0", invoice.getString("issuestatus"));
        // The red invoice's infocode holds the bill number, and the bill stores the invoice number
        // back, linking them both ways.
        assertEquals(bill.getString("number"), invoice.getString("infocode"));
        assertAmount("-5000", invoice.getBigDecimal("invoiceamount"));
        assertEquals("26442000000000000102", invoice.getString("invoiceno"));
        assertEquals("0", bill.getString("issuestatus"));
        assertEquals(invoice.getString("invoiceno"), bill.getString("invoiceno"));
        assertEquals("1", last(result, "bdm_lqpt_invoiceno").getString("status"));
    }

    @Test
    void listDownloadsConfirmationRaisedByBuyer() throws IOException {
        JSONObject result = run(JSON.parseObject(scenario("red-confirm-download.json")));
        JSONObject bill = last(result, "sim_red_confirm_bill");
        assertEquals("11010020261209000007", bill.getString("number"));
        assertEquals("03", bill.getString("confirmstatus"));
        assertEquals("1", bill.getString("enteridentity"));
        assertEquals("2", bill.getString("source"));
        assertEquals(100L, bill.getLongValue("createorg"));
        // originalinvoiceamount is the positive blue amount; totalamount is the negative red
        // total.
        assertAmount("10000", bill.getBigDecimal("originalinvoiceamount"));
        assertAmount("-2260", bill.getBigDecimal("totalamount"));
        // The row is linked to blue row 5011.
        assertEquals(5011L, bill.getJSONArray("items").getJSONObject(0).getLongValue("originalinvoiceitemid"));
    }

    @Test
    void addFormRecomputesRedAmountAndRefusesMoreThanRemains() throws IOException {
        JSONObject result = run(JSON.parseObject(scenario("red-confirm-recompute.json")));
        // The refusal is the first message; the row and header values checked below are the model
        // after all events.
        assertEquals("第1行红字确认单明细金额不能大于原蓝票明细剩余可红冲金额10000", message(result, 0));
        JSONObject model = result.getJSONObject("model");
        JSONObject item = model.getJSONArray("items").getJSONObject(0);
        // Num −0.5 = −2500 / 5000 unit price. Tax −325 = −2500 × 0.13. Total −2825 = −2500 − 325.
        assertAmount("-2500", item.getBigDecimal("amount"));
        assertAmount("-0.5", item.getBigDecimal("num"));
        assertAmount("-325", item.getBigDecimal("tax"));
        assertAmount("-2825", model.getBigDecimal("totalamount"));

        // 金额改为 0：行与表头合计一并归零
        JSONObject scenario = JSON.parseObject(scenario("red-confirm-recompute.json"));
        // fastjson accepts this unquoted, single-quoted form. The event is appended last, so it
        // runs after the scenario's own edits.
        scenario.getJSONArray("events").add(JSON.parseObject("{event: 'propertyChanged', key: 'amount', row: 0, value: 0}"));
        model = run(scenario).getJSONObject("model");
        assertAmount("0", model.getJSONArray("items").getJSONObject(0).getBigDecimal("taxamount"));
        assertAmount("0", model.getBigDecimal("totalamount"));
        assertAmount("0", model.getBigDecimal("totaltax"));
    }
}
