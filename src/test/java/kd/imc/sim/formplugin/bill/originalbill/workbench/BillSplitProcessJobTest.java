/*
 * Drives the manual split-process scenario end to end and checks messages, control replies and
 * saved rows. The bill is split into two invoices, and a first edit is rejected because the
 * price-and-tax total differs from the original. After the correction, the flow passes the edit
 * check, the next step and the issue. It borrows the scenario loader and saved-row helpers from
 * SubmitOriginalBillsJobTest and the reply lookup from BillWorkbenchJobTest.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest;

/**
 * 手工处理工作台：单据拆成两张发票，价税合计不符的编辑被拒，改正后确认覆盖、下一步、预览开票并查看结果
 */
public class BillSplitProcessJobTest {

    @Test
    void editLinesGoToNextStepAndIssue() throws Exception {
        JSONObject result = HostRunner.run(SubmitOriginalBillsJobTest.scenario("workbench-split-process.json"));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));

        JSONArray messages = result.getJSONObject("view").getJSONArray("messages");
        // There are exactly two messages: the rejection of the mismatched edit comes first, then
        // the confirmation whose callback advances to the next step.
        assertEquals("价税合计与原值不一致，请修改后提交。", messages.getJSONObject(0).getString("text"));
        assertEquals("process/nextStep", messages.getJSONObject(1).getString("callBackId"));
        assertEquals(2, messages.size());

        // reply returns the last reply for an event key, so these lines check the final outcome of
        // each event after the rejected attempt.
        assertEquals("0000", BillWorkbenchJobTest.reply(result, "partiallyopen", "process/checkEdit").getString("errCode"));
        assertEquals("0000", BillWorkbenchJobTest.reply(result, "partiallyopen", "process/nextStep").getString("errCode"));
        assertEquals("success", BillWorkbenchJobTest.reply(result, "partiallyopen", "process/nextstepcheck").getString("data"));

        Map<Long, JSONObject> invoices = SubmitOriginalBillsJobTest.lastSaved(result, "sim_vatinvoice");
        assertEquals(2, invoices.size());
        for (JSONObject invoice : invoices.values()) {
            assertEquals("0", invoice.getString("issuestatus"));
            // Each of the two manually split invoices carries a price-and-tax total of 5650.
            assertEquals(0, invoice.getBigDecimal("totalamount").compareTo(new java.math.BigDecimal("5650")));
        }
        // 每张手工拆出的发票都关联单据
        assertEquals(invoices.keySet(), SubmitOriginalBillsJobTest.lastSavedBy(result, "sim_bill_inv_relation", "tbillid").keySet().stream()
                .map(Long::valueOf).collect(java.util.stream.Collectors.toSet()));
        // Bill 1 ends with confirm state "2", the same value the list submit test expects after
        // submission.
        assertEquals("2", SubmitOriginalBillsJobTest.lastSaved(result, "sim_original_bill").get(1L).getString("confirmstate"));
        JSONObject shown = BillWorkbenchJobTest.reply(result, "partiallyopen", "issue/showDetail").getJSONArray("result").getJSONObject(0);
        // The invoice number shown in the detail reply must be exactly eight digits.
        assertTrue(shown.getString("invoiceno").matches("\\d{8}"));
    }
}
