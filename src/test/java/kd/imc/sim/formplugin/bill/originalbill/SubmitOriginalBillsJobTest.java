/*
 * Runs the list submit scenario through HostRunner and checks the result JSON it returns. It also
 * supplies helpers that the other test classes reuse: loading a scenario resource as UTF-8 text,
 * indexing saved rows by id or by another field, and comparing amounts by numeric value. The
 * result's "saved" object lists, per entity, every row written in write order, so the helpers keep
 * only the last write per key. The test then reads invoices, relations, bills and the last opened
 * form from that result.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 开票申请单列表提交开票：两张合法单据生成待开发票、关联关系并扣减剩余可开，购方名称为空的单据校验失败
 */
public class SubmitOriginalBillsJobTest {

    /**
     * Resource names are relative to the /scenarios/ classpath folder. The stream is decoded as
     * UTF-8 and closed by try-with-resources.
     */
    public static String scenario(String name) throws IOException {
        try (InputStream in = SubmitOriginalBillsJobTest.class.getResourceAsStream("/scenarios/" + name)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** 每个主键最后一次保存的行 */
    public static Map<Long, JSONObject> lastSaved(JSONObject result, String entity) {
        // LinkedHashMap keeps the position where each id was first inserted, and a later write of
        // the same id replaces the value without moving it. A row saved three times therefore
        // appears once, holding its final state.
        Map<Long, JSONObject> rows = new LinkedHashMap<>();
        for (Object row : result.getJSONObject("saved").getJSONArray(entity)) {
            rows.put(((JSONObject) row).getLong("id"), (JSONObject) row);
        }
        return rows;
    }

    /** 每个 key 字段值最后一次保存的行，按保存顺序 */
    public static Map<String, JSONObject> lastSavedBy(JSONObject result, String entity, String key) {
        // Keys come from getString, so a numeric field such as tbillid is keyed by its text form
        // and callers convert back with Long::valueOf.
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (Object row : result.getJSONObject("saved").getJSONArray(entity)) {
            rows.put(((JSONObject) row).getString(key), (JSONObject) row);
        }
        return rows;
    }

    /** 金额按数值比较（不计小数位数） */
    public static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "5000" matches 5000.00, which equals() would reject.
        // String.valueOf lets callers pass a BigDecimal, a number or a string.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " <> " + actual);
    }

    @Test
    void submitFromListMakesWaitingInvoicesAndRelations() throws IOException {
        JSONObject result = HostRunner.run(scenario("submit-original-bills.json"));
        // The errors array doubles as the failure message, so a scenario error is printed instead
        // of a bare assertion failure.
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));

        Map<Long, JSONObject> invoices = lastSaved(result, "sim_vatinvoice");
        assertEquals(2, invoices.size());
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject invoice : invoices.values()) {
            assertEquals("2", invoice.getString("issuestatus"));
            total = total.add(invoice.getBigDecimal("totalamount"));
        }
        // The two valid bills give two invoices with issue status "2" whose price-and-tax totals
        // add up to 24860.
        assertEquals(0, new BigDecimal("24860").compareTo(total));

        Map<Long, JSONObject> relations = lastSaved(result, "sim_bill_inv_relation");
        assertEquals(2, relations.size());
        for (JSONObject relation : relations.values()) {
            // Each relation's target id must be one of the saved invoice ids.
            assertTrue(invoices.containsKey(relation.getLong("tbillid")));
        }

        Map<Long, JSONObject> bills = lastSaved(result, "sim_original_bill");
        assertEquals(2, bills.size());
        for (JSONObject bill : bills.values()) {
            assertEquals("2", bill.getString("confirmstate"));
            JSONObject item = bill.getJSONArray("sim_original_bill_item").getJSONObject(0);
            // Submitting consumes the whole remaining amount of each bill's first line, leaving 0.
            assertEquals(0, BigDecimal.ZERO.compareTo(item.getBigDecimal("remainvalidamount")));
        }

        JSONArray forms = result.getJSONObject("view").getJSONArray("forms");
        // The result dialog is the last form opened. Its list has three rows: first the bill that
        // failed buyer-name validation, then the two successes.
        JSONObject dialog = forms.getJSONObject(forms.size() - 1);
        assertEquals("sim_issue_result", dialog.getString("formId"));
        JSONArray rows = dialog.getJSONObject("customParams").getJSONArray("listdata");
        assertEquals("失败", rows.getJSONObject(0).getString("status"));
        assertTrue(rows.getJSONObject(0).getString("message").contains("[SUB-003]购方名称未传入"));
        assertEquals("成功", rows.getJSONObject(1).getString("status"));
        assertEquals("成功", rows.getJSONObject(2).getString("status"));
    }
}
