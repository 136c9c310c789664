/*
 * Covers workbench branches by trimming or editing the workbench-issue scenario before running it.
 * The cases are: a merge refused because another user holds a bill in the cache, a merge refused
 * as over the limit when no split rule exists, the preview statistics dialog summed over the
 * batch, the statistics dialog suppressed by a user setting, and the list buttons that open the
 * workbenches on the selected bills. Scenarios are parsed with OrderedField so events and data
 * keep their order when serialised again for HostRunner.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostRunner;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest;

/**
 * 开票工作台的分支：单据被他人工作台占用、无拆分规则时超限额、预览统计
 */
public class BillWorkbenchBranchesTest {

    /** 工作台场景的前 n 个事件 */
    private static JSONObject firstEvents(int n) throws Exception {
        JSONObject scenario = JSON.parseObject(SubmitOriginalBillsJobTest.scenario("workbench-issue.json"), Feature.OrderedField);
        JSONArray events = scenario.getJSONArray("events");
        // Removing index n repeatedly drops every event from position n onward, keeping events 0
        // to n-1. If n is at least the list size, the list is left unchanged.
        while (events.size() > n) {
            events.remove(n);
        }
        return scenario;
    }

    private static String firstMessage(JSONObject result) {
        return result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text");
    }

    @Test
    void mergeRefusedWhenLockedElsewhereOrOverLimitWithoutRule() throws Exception {
        JSONObject locked = firstEvents(2);
        locked.getJSONObject("data").put("bos_user", JSON.parseArray("[{\"id\": 2, \"name\": \"李四\"}]"));
        // Marks bill 3 as held in the workbench cache by user 2. User 2 is the user added to
        // bos_user just above, so the refusal message can show that user's name.
        CacheHelper.put("3workbench", "2");
        JSONObject result;
        try {
            result = HostRunner.run(locked.toJSONString());
        } finally {
            // The lock is cleared in finally so a failing run does not leave bill 3 held in the
            // cache.
            BillHelper.clearWorkbench(new Object[]{3});
        }
        assertEquals("9999", BillWorkbenchJobTest.reply(result, "workbench", "bill/mergebill").getString("errCode"));
        assertTrue(firstMessage(result).contains("用户李四占用了单据：[SUB-003]"), firstMessage(result));

        JSONObject noRule = firstEvents(2);
        // Removing the split-rule table and every bill's splitrule field leaves the merge with no
        // rule, so the over-limit amount is refused with the 30000.00 limit message.
        noRule.getJSONObject("data").remove("bdm_split_rule");
        for (Object bill : noRule.getJSONObject("data").getJSONArray("sim_original_bill")) {
            ((JSONObject) bill).remove("splitrule");
        }
        result = HostRunner.run(noRule.toJSONString());
        assertEquals("9999", BillWorkbenchJobTest.reply(result, "workbench", "bill/mergebill").getString("errCode"));
        assertEquals("拆分发票的金额不能大于限额30000.00", firstMessage(result));
    }

    @Test
    void previewStatisticsSumTheInvoicesOfTheBatch() throws Exception {
        JSONObject scenario = firstEvents(3);
        // Appends a preview/statistics custom event after the first three events. Note that
        // eventArgs is a JSON string, not an object.
        scenario.getJSONArray("events").add(JSON.parseObject("{\"event\": \"customEvent\", \"key\": \"workbench\", \"eventName\": \"preview/statistics\", \"eventArgs\": \"{}\"}"));
        JSONObject result = HostRunner.run(scenario.toJSONString());
        JSONObject dialog = result.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("sim_preview_statistics", dialog.getString("formId"));
        // statistics is itself a JSON string inside customParams and is parsed again. For the
        // three invoices of type 007, amount 72000 plus tax 9360 gives a total of 81360.
        JSONObject stat = JSON.parseArray(dialog.getJSONObject("customParams").getString("statistics")).getJSONObject(0);
        assertEquals("007", stat.getString("invoiceType"));
        assertEquals(3, stat.getIntValue("invoiceCount"));
        assertEquals(0, new BigDecimal("72000").compareTo(stat.getBigDecimal("invoiceAmount")));
        assertEquals(0, new BigDecimal("9360").compareTo(stat.getBigDecimal("totalTax")));
        assertEquals(0, new BigDecimal("81360").compareTo(stat.getBigDecimal("totalAmount")));

        // 直接进入预览的工作台：用户设置了不显示预览统计时不打开
        JSONObject preview = firstEvents(1);
        // Opens the workbench directly at the preview step with bill and detail merging off.
        // Because sim_preview_setting has show "0" for user 1, neither a message nor a form may
        // appear.
        preview.getJSONObject("form").getJSONObject("params").fluentPut("step", "preview").fluentPut("jqbh", "499000000001")
                .fluentPut("isMergeBill", false).put("isMergeDetail", false);
        preview.getJSONObject("data").put("sim_preview_setting", JSON.parseArray("[{\"id\": 1, \"userid\": 1, \"show\": \"0\"}]"));
        JSONObject view = HostRunner.run(preview.toJSONString()).getJSONObject("view");
        assertTrue(view.getJSONArray("messages").isEmpty() && view.getJSONArray("forms").isEmpty(), view.toJSONString());
    }

    @Test
    void listButtonsOpenTheWorkbenchesOnTheSelectedBills() throws Exception {
        JSONObject scenario = JSON.parseObject(SubmitOriginalBillsJobTest.scenario("submit-original-bills.json"), Feature.OrderedField);
        // Replaces the scenario events with two toolbar clicks on the list. Each click opens one
        // form, and the forms are read back in click order.
        scenario.put("events", JSON.parseArray("[{\"event\": \"itemClick\", \"key\": \"tblworkbench\"}, {\"event\": \"itemClick\", \"key\": \"tblsplitprocess\"}]"));
        JSONArray forms = HostRunner.run(scenario.toJSONString()).getJSONObject("view").getJSONArray("forms");
        assertEquals("sim_bill_workbench", forms.getJSONObject(0).getString("formId"));
        // pks lists all three selected bill ids.
        assertEquals("[1,2,3]", forms.getJSONObject(0).getJSONObject("customParams").getString("pks"));
        assertEquals("sim_split_process", forms.getJSONObject(1).getString("formId"));
        assertEquals("pratiques", forms.getJSONObject(1).getJSONObject("customParams").getString("pageSource"));
    }
}
