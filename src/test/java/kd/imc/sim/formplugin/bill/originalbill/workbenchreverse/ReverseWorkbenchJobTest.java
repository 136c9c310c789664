/*
 * Runs the reverse workbench scenarios and checks the saved rows and the view they leave. The
 * scenarios cover full red flush, partial red flush, void and reopen, then the list entry point,
 * the select-invoice dialog and the related-invoice form. Every scenario goes through run, which
 * fails at once if HostRunner reports errors. Assertions read the last saved state per id through
 * lastSaved and compare amounts numerically with assertAmount. Invoice 1001 is the blue invoice
 * being reversed, and bill 1 is its source bill.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.assertAmount;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.lastSaved;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 逆向工作台：红冲（全额、部分）、作废、重开；开票申请单列表选择发票、选择发票对话框、关联发票
 */
public class ReverseWorkbenchJobTest {

    /**
     * The error list is the assertion message, so later assertions never run against a result that
     * already failed.
     */
    private static JSONObject run(String name) throws IOException {
        JSONObject result = HostRunner.run(scenario(name));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        return result;
    }

    private static String message(JSONObject result) {
        // Only the first message is read; an empty messages array makes getJSONObject(0) throw.
        return result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text");
    }

    @Test
    void redFlushInFullIssuesRedInvoiceAndOccupiesBlue() throws IOException {
        JSONObject result = run("reverse-red-full.json");
        assertEquals("提交成功", message(result));

        // One bill row is saved here, the red bill with source type B, so the first value is that
        // bill, with the negated 11300 total.
        JSONObject redBill = lastSaved(result, "sim_original_bill").values().iterator().next();
        assertEquals("B", redBill.getString("billsourcetype"));
        assertAmount("-11300", redBill.getBigDecimal("totalamount"));

        Map<Long, JSONObject> invoices = lastSaved(result, "sim_vatinvoice");
        // After a full flush the blue invoice is occupied with status "1".
        JSONObject blue = invoices.get(1001L);
        assertEquals("1", blue.getString("occupystatus"));
        // The red invoice is whichever saved invoice is not 1001.
        JSONObject red = invoices.values().stream().filter(i -> i.getLong("id") != 1001L).findFirst().get();
        assertEquals("0", red.getString("issuestatus"));
        assertFalse(red.getString("invoiceno").isEmpty());
        // The red invoice points back to the blue invoice's number and carries the negated 11300
        // total.
        assertEquals("00000201", red.getString("originalinvoiceno"));
        assertAmount("-11300", red.getBigDecimal("totalamount"));
        // 开票结果显示红票
        JSONArray shown = result.getJSONObject("view").getJSONObject("controls").getJSONObject("workbench").getJSONArray("data");
        // The last workbench reply lists the red invoice as its first result row.
        assertEquals(red.getLong("id"), shown.getJSONObject(shown.size() - 1).getJSONArray("result").getJSONObject(0).getLong("id"));

        JSONObject relation = lastSaved(result, "sim_bill_relation").values().iterator().next();
        // Relation type "0" links source bill 1 to the new red bill.
        assertEquals(1L, relation.getLongValue("sbillid"));
        assertEquals(redBill.getLong("id"), relation.getLong("tbillid"));
        assertEquals("0", relation.getString("relationtype"));
    }

    @Test
    void partRedFlushVoidAndReopenBranches() throws IOException {
        // 部分红冲：只冲一台，红票与冲红单据按页面金额，蓝票剩余可红冲一半（只减一次）且不占用
        JSONObject part = run("reverse-red-part.json");
        Map<Long, JSONObject> invoices = lastSaved(part, "sim_vatinvoice");
        // An amount of 5000 plus tax of 650 matches the 5650 red total below, which shows the
        // remaining red amount was reduced exactly once.
        assertAmount("5000", invoices.get(1001L).getBigDecimal("remainredamount"));
        JSONObject blueItem = invoices.get(1001L).getJSONArray("items").getJSONObject(0);
        assertAmount("5000", blueItem.getBigDecimal("itemremainredamount"));
        assertAmount("650", blueItem.getBigDecimal("itemremainredtax"));
        assertEquals("", invoices.get(1001L).getString("occupystatus"));
        JSONObject red = invoices.values().stream().filter(i -> i.getLong("id") != 1001L).findFirst().get();
        assertEquals("0", red.getString("issuestatus"));
        assertAmount("-5650", red.getBigDecimal("totalamount"));
        JSONObject redBill = lastSaved(part, "sim_original_bill").values().iterator().next();
        assertAmount("-5000", redBill.getBigDecimal("invoiceamount"));
        assertAmount("-5000", redBill.getBigDecimal("surplusamount"));
        // The red bill line quantity is -1, the negative of the one unit reversed.
        assertAmount("-1", redBill.getJSONArray("sim_original_bill_item").getJSONObject(0).getBigDecimal("num"));

        // 作废：作废单据带原发票，平台作废后发票为作废状态，原单据已开金额减回，开票结果显示已作废
        JSONObject voided = run("reverse-void.json");
        Map<Long, JSONObject> bills = lastSaved(voided, "sim_original_bill");
        // Void bills carry source type C and the entered reason.
        assertEquals("C", bills.values().iterator().next().getString("billsourcetype"));
        assertEquals("开错金额", bills.values().iterator().next().getString("abolishreason"));
        // Invoice status "6" appears both on the saved blue invoice and in the last shown result
        // row.
        assertEquals("6", lastSaved(voided, "sim_vatinvoice").get(1001L).getString("invoicestatus"));
        // The issued amount on bill 1's first line goes back to 0 after the void.
        assertAmount("0", bills.get(1L).getJSONArray("sim_original_bill_item").getJSONObject(0).getBigDecimal("issuedamount"));
        JSONArray shown = voided.getJSONObject("view").getJSONObject("controls").getJSONObject("workbench").getJSONArray("data");
        assertEquals("6", shown.getJSONObject(shown.size() - 1).getJSONArray("result").getJSONObject(0).getString("issuestatus"));

        // 重开：冲红单据取反生成重开单据，改购方后开出蓝票，保存重开关系
        JSONObject reopen = run("reverse-reopen.json");
        JSONObject reIssueBill = lastSaved(reopen, "sim_original_bill").values().iterator().next();
        // Reopen bills carry source type D and the positive 11300 total, the opposite sign of the
        // red bill.
        assertEquals("D", reIssueBill.getString("billsourcetype"));
        assertAmount("11300", reIssueBill.getBigDecimal("totalamount"));
        JSONObject invoice = lastSaved(reopen, "sim_vatinvoice").values().iterator().next();
        assertEquals("0", invoice.getString("issuestatus"));
        assertEquals("上海新购方有限公司", invoice.getString("buyername"));
        // Every saved relation targets the reopen bill with relation type "1".
        for (JSONObject relation : lastSaved(reopen, "sim_bill_relation").values()) {
            assertEquals(reIssueBill.getLong("id"), relation.getLong("tbillid"));
            assertEquals("1", relation.getString("relationtype"));
        }
    }

    @Test
    void listDialogAndRelatedInvoices() throws IOException {
        // 列表：已全额红冲（占用）的发票不进对话框，对话框返回后打开逆向工作台
        JSONArray forms = run("reverse-from-list.json").getJSONObject("view").getJSONArray("forms");
        // Only invoice 1001 reaches the dialog's invoiceList. The second form opened is the
        // reverse workbench.
        JSONArray invoiceList = forms.getJSONObject(0).getJSONObject("customParams").getJSONArray("invoiceList");
        assertEquals(1, invoiceList.size());
        assertEquals(1001L, invoiceList.getJSONObject(0).getLongValue("id"));
        assertEquals("sim_bill_process_reverse", forms.getJSONObject(1).getString("formId"));
        // A selection with no reversible invoice stops with this message.
        assertEquals("所选单据没有可红冲的发票", message(run("reverse-refused.json")));

        // 对话框：所选发票换成 {单据: 发票}
        JSONObject returned = run("reverse-select-invoice.json").getJSONObject("view").getJSONObject("returnData");
        // invoicePairList maps bill id key "1" to invoice 1001.
        assertEquals(1001L, returned.getJSONArray("invoicePairList").getJSONObject(0).getLongValue("1"));

        // 关联发票：发票、红字信息表、红字确认单与回写发票（按号码汇总）
        JSONObject model = run("relate-invoices.json").getJSONObject("model");
        // billdescription reads 3/5. billdescription1 sums amount 5500 and tax 715 to 6215, each
        // shown with two decimals.
        assertEquals("3/5", model.getString("billdescription"));
        assertEquals("发票金额:5500.00   发票税额:715.00   价税合计:6215.00", model.getString("billdescription1"));
        JSONArray rows = model.getJSONArray("entryentity");
        assertAmount("500", rows.getJSONObject(0).getBigDecimal("invoiceamount"));
        // The fifth row is the red confirm bill entry with issue status "0".
        assertEquals("redconfirmbill", rows.getJSONObject(4).getString("type"));
        assertEquals("0", rows.getJSONObject(4).getString("issuestatus"));
    }
}
