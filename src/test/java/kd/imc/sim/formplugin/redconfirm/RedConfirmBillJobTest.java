package kd.imc.sim.formplugin.redconfirm;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 红字确认单：新增页选原蓝票、改数量后提交乐企申请
 */
public class RedConfirmBillJobTest {

    private static JSONObject last(JSONObject result, String entity) {
        JSONArray rows = result.getJSONObject("saved").getJSONArray(entity);
        return rows.getJSONObject(rows.size() - 1);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void addFormAppliesPartOfOneLine() throws IOException {
        JSONObject result = HostRunner.run(scenario("red-confirm-apply.json"));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        JSONObject bill = last(result, "sim_red_confirm_bill");
        assertEquals("1", bill.getString("uploadstatus"));
        assertEquals("02", bill.getString("confirmstatus"));
        assertTrue(bill.getString("number").length() == 20 && !bill.getString("govuuid").isEmpty());
        assertAmount("-5000", bill.getBigDecimal("invoiceamount"));
        assertAmount("-650", bill.getBigDecimal("totaltax"));
        JSONObject item = bill.getJSONArray("items").getJSONObject(0);
        assertAmount("-1", item.getBigDecimal("num"));
        assertAmount("-5650", item.getBigDecimal("taxamount"));
        assertEquals(1, item.getIntValue("originseq"));
        assertEquals("红字确认单提交成功", result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
    }
}
