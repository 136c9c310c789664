/*
 * Calls the open API that matches negative bill lines against blue invoices, using
 * minus-bill-match.json, and checks the match for each line. The first test uses the base data:
 * one line matches a blue invoice line and the other finds none. The second test edits fresh
 * copies of the scenario in three cases: it lets a line split over several blue invoices, switches
 * on the old matching rule, and drops required request fields to check each error code.
 */
package kd.imc.sim.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostRunner;
import kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest;

/**
 * 负数单据匹配蓝票（开放接口）：一行按税率与商品名称匹配到蓝票明细，另一行没有可匹配的蓝票
 */
class MinusBillMatchJobTest {

    private static JSONObject scenario() throws IOException {
        return JSON.parseObject(SubmitOriginalBillsJobTest.scenario("minus-bill-match.json"), Feature.OrderedField);
    }

    private static JSONObject request(JSONObject scenario) {
        // The request is the first argument of the single call, so edits to it change what the
        // next run sends.
        return scenario.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    private static JSONObject run(JSONObject scenario) {
        // Serializes the scenario again on each call, so edits made between runs on the same
        // object add up.
        return HostRunner.run(scenario.toJSONString()).getJSONObject("return");
    }

    @Test
    void matchesOneLineAndLeavesTheOther() throws IOException {
        JSONObject result = run(scenario());
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONArray items = result.getJSONObject("data").getJSONArray("items");

        JSONObject matched = items.getJSONObject(0);
        assertEquals("1", matched.getString("matchStatus"));
        JSONObject blue = matched.getJSONArray("invoiceList").getJSONObject(0);
        assertEquals(501L, blue.getLongValue("invoiceid"));
        // 390 of tax on 3000 is 13%, and 3000 over 0.6 units gives a unit price of 5000.
        assertEquals(0, new BigDecimal("3000").compareTo(blue.getBigDecimal("itemAmount")));
        assertEquals(0, new BigDecimal("390").compareTo(blue.getBigDecimal("itemTax")));
        assertEquals(0, new BigDecimal("0.6").compareTo(blue.getBigDecimal("itemNum")));

        JSONObject unmatched = items.getJSONObject(1);
        // An unmatched line has no status and an empty invoice list.
        assertNull(unmatched.getString("matchStatus"));
        assertTrue(unmatched.getJSONArray("invoiceList").isEmpty());
    }

    @Test
    void multiRowSplitsOverBlueInvoicesAndRequestIsChecked() throws IOException {
        // 允许一行匹配多张蓝票：11000 先取较早的蓝票 10000，余下 1000 取另一张
        JSONObject scenario = scenario();
        JSONObject request = request(scenario);
        request.getJSONObject("config").fluentPut("matchMultiRow", true).fluentPut("itemField", "");
        // With the unit price cleared, the line asks for 11000, which splits as 10000 + 1000 over
        // invoices 501 and 502.
        request.getJSONArray("items").getJSONObject(0).fluentPut("amount", -11000).fluentPut("unitprice", null);
        JSONArray blues = run(scenario).getJSONObject("data").getJSONArray("items").getJSONObject(0).getJSONArray("invoiceList");
        assertEquals(2, blues.size());
        assertEquals(501L, blues.getJSONObject(0).getLongValue("invoiceid"));
        assertEquals(0, new BigDecimal("10000").compareTo(blues.getJSONObject(0).getBigDecimal("itemAmount")));
        assertEquals(502L, blues.getJSONObject(1).getLongValue("invoiceid"));
        assertEquals(0, new BigDecimal("1000").compareTo(blues.getJSONObject(1).getBigDecimal("itemAmount")));

        // 旧规则（sim_minusbill/param 的 oldMatch）按商品编码加名称匹配：行上没有商品编码时不匹配
        scenario = scenario();
        JSONObject param = new JSONObject().fluentPut("id", 1).fluentPut("configtype", "sim_minusbill")
                .fluentPut("configkey", "param").fluentPut("configvalue", "{\"oldMatch\": \"1\"}");
        // Replaces any config rows with one row whose value turns on oldMatch.
        scenario.getJSONObject("data").put("bdm_imc_config", new JSONArray().fluentAdd(param));
        scenario.getJSONObject("data").getJSONArray("sim_vatinvoice").getJSONObject(0).getJSONArray("items").getJSONObject(0).put("goodscode", "G-NB");
        // The blue item now has a goods code but the request line has none, so nothing matches.
        // The next run gives the line the same code, and then it matches.
        assertNull(run(scenario).getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("matchStatus"));
        request(scenario).getJSONArray("items").getJSONObject(0).put("goodscode", "G-NB");
        assertEquals("1", run(scenario).getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("matchStatus"));

        // 销方税号、购方、规则缺失时按错误码拒绝
        scenario = scenario();
        // Each case starts from a fresh parse, so only the named fields are missing in each
        // request.
        request(scenario).remove("salerTaxNo");
        assertEquals("4001", run(scenario).getString("errorCode"));
        scenario = scenario();
        // fluentRemove returns the request, so both the buyer tax number and the buyer name are
        // removed.
        request(scenario).fluentRemove("buyerTaxNo").remove("buyerName");
        assertEquals("4003", run(scenario).getString("errorCode"));
        scenario = scenario();
        request(scenario).remove("config");
        assertEquals("4010", run(scenario).getString("errorCode"));
    }
}
