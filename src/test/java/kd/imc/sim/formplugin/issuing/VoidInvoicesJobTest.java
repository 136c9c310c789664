/*
 * Runs the void dialog scenario and the list scenario with HostRunner, then two list scenarios
 * edited by text replacement that must be refused. The dialog run checks the saved invoice, the
 * source bill row's issued amount and the returnData counts. The list run checks that the
 * confirmation dialog opens and checks the summary message. assertRefused expects no form opened
 * and the refusal as the first message.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 发票作废：列表作废打开作废确认框，确认框逐张向税控设备提交作废（平台拒绝已作废的发票），结果回到列表
 */
public class VoidInvoicesJobTest {

    @Test
    void voidTwoInvoicesOneAlreadyVoided() throws IOException {
        JSONObject dialog = HostRunner.run(scenario("void-invoices.json"));
        assertTrue(dialog.getJSONArray("errors").isEmpty(), dialog.getString("errors"));
        JSONArray invoices = dialog.getJSONObject("saved").getJSONArray("sim_vatinvoice");
        // Only one invoice row is saved: the one voided by this run.
        assertEquals(1, invoices.size());
        assertEquals("6", invoices.getJSONObject(0).getString("invoicestatus"));
        assertEquals("00000101", invoices.getJSONObject(0).getString("invoiceno"));
        JSONObject item = dialog.getJSONObject("saved").getJSONArray("sim_original_bill").getJSONObject(0)
                .getJSONArray("sim_original_bill_item").getJSONObject(0);
        // signum 0 means the source bill row's issued amount is back to zero after the void.
        assertEquals(0, item.getBigDecimal("issuedamount").signum());
        JSONObject returned = dialog.getJSONObject("view").getJSONObject("returnData");
        // returnData is what the dialog hands back to its caller; the list run below reports its
        // own counts from its own scenario.
        assertEquals(2, returned.getIntValue("success"));
        assertEquals(1, returned.getIntValue("defeat"));
        assertTrue(returned.getString("errmsg").contains("00000102已作废，不能重复作废"));

        JSONObject list = HostRunner.run(scenario("void-from-list.json"));
        assertTrue(list.getJSONArray("errors").isEmpty(), list.getString("errors"));
        JSONObject view = list.getJSONObject("view");
        assertEquals("sim_inv_prev_abolish", view.getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertEquals("本次共作废2张发票：成功1张，失败1张", view.getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    /** 列表作废的校验：已作废的、非当月的发票不能再作废，不打开作废确认框 */
    @Test
    void listRefusesVoidedAndOldInvoices() throws IOException {
        String text = scenario("void-from-list.json");
        // Rewrites the list row whose amount is 2000 to status "6". The search text must match the
        // scenario character for character.
        String voided = text.replace("\"invoicestatus\": \"0\", \"billstatus\": \"D\", \"invoiceamount\": 2000",
                "\"invoicestatus\": \"6\", \"billstatus\": \"D\", \"invoiceamount\": 2000");
        assertRefused(voided, "只有发票状态为'正常'或者'作废中'的发票才允许作废，请重新选择");
        // Replaces the ${today} placeholder with a fixed past time, so the invoice falls outside
        // the current month.
        String old = text.replace("${today} 10:05:00", "2020-01-01 10:05:00");
        assertRefused(old, "只有当月的发票才允许作废，请重新选择");
    }

    private static void assertRefused(String scenarioText, String tip) {
        JSONObject view = HostRunner.run(scenarioText).getJSONObject("view");
        // A refused void opens no form.
        assertTrue(view.getJSONArray("forms").isEmpty());
        assertEquals(tip, view.getJSONArray("messages").getJSONObject(0).getString("text"));
    }
}
