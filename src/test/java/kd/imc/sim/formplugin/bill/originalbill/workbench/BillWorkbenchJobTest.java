/*
 * Runs the full workbench-issue scenario. Three bills of one seller are merged into two; the one
 * over the limit is split; the batch is then previewed, confirmed and issued. The test also checks
 * the result detail, the print tip and the exit. It provides reply, which the other workbench
 * tests use to read the data the workbench pushed to a control for a given event.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest;

/**
 * 开票工作台：三张同销方单据合并两张、超限额的一张拆成两张，经处理、预览确认开票，在税控替身开具并查看结果、打印、退出
 */
public class BillWorkbenchJobTest {

    /** 控件收到的某事件的最后一次数据 */
    public static JSONObject reply(JSONObject result, String control, String eventKey) {
        // Scans the control's data list in order and keeps the last entry whose eventKey matches,
        // so a repeated event yields its final reply. It returns null when the event never reached
        // the control, and the caller's getString on that null then throws.
        JSONObject last = null;
        for (Object o : result.getJSONObject("view").getJSONObject("controls").getJSONObject(control).getJSONArray("data")) {
            if (eventKey.equals(((JSONObject) o).getString("eventKey"))) {
                last = (JSONObject) o;
            }
        }
        return last;
    }

    @Test
    void mergeSplitPreviewIssueAndReadResults() throws Exception {
        JSONObject result = HostRunner.run(SubmitOriginalBillsJobTest.scenario("workbench-issue.json"));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));

        JSONObject merged = reply(result, "workbench", "bill/mergebill");
        assertEquals("0000", merged.getString("errCode"));
        assertEquals(2, merged.getJSONObject("mergeBill").getJSONArray("bills").size());
        assertEquals("0000", reply(result, "workbench", "process/nextstepcheck").getString("errCode"));
        // Two merged bills, one of them split in two, give three invoice ids at confirmation.
        assertEquals(3, reply(result, "workbench", "preview/confirm_issues").getJSONArray("invoiceIds").size());

        Map<Long, JSONObject> invoices = SubmitOriginalBillsJobTest.lastSaved(result, "sim_vatinvoice");
        assertEquals(3, invoices.size());
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject invoice : invoices.values()) {
            assertEquals("0", invoice.getString("issuestatus"));
            assertTrue(invoice.getString("invoiceno").matches("\\d{8}"), invoice.getString("invoiceno"));
            // Each invoice stays within the 30000 single-invoice limit, while together the totals
            // add up to 81360.
            assertTrue(invoice.getBigDecimal("invoiceamount").compareTo(new BigDecimal("30000")) <= 0);
            total = total.add(invoice.getBigDecimal("totalamount"));
        }
        assertEquals(0, new BigDecimal("81360").compareTo(total));
        // 两张合并单据用同一新规则：一条使用记录，次数 2
        Map<Long, JSONObject> uses = SubmitOriginalBillsJobTest.lastSaved(result, "sim_split_use");
        // A single split-use row is saved across both merged bills.
        assertEquals(1, uses.size());
        assertEquals(2, uses.values().iterator().next().getIntValue("usecount"));
        for (JSONObject bill : SubmitOriginalBillsJobTest.lastSaved(result, "sim_original_bill").values()) {
            assertEquals("2", bill.getString("confirmstate"));
        }

        JSONArray shown = reply(result, "workbench", "issue/showDetail").getJSONArray("result");
        assertEquals(3, shown.size());
        JSONObject view = result.getJSONObject("view");
        // The first form opened is the print tip, and the view is closed after exit.
        assertEquals("sim_inv_print_tip", view.getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertTrue(view.getBooleanValue("closed"));
        // 退出时释放合并时占用的单据
        assertNull(CacheHelper.get("1workbench"));
    }
}
