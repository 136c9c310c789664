package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.assertAmount;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 开票申请单编辑界面：新增单据两行明细，改数量、单价、税率后重算行金额税额与单据合计；系统来源单据合计变了不能保存
 */
public class EditOriginalBillJobTest {

    @Test
    void editingLinesRecomputesAmountsTaxAndTotals() throws IOException {
        JSONObject result = HostRunner.run(scenario("original-bill-edit-new.json"));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        JSONObject bill = result.getJSONObject("model");
        // New bills get a generated number with the INV_ prefix.
        assertTrue(bill.getString("billno").startsWith("INV_"));
        assertEquals("91440300MA5EXAMPLE", bill.getString("salertaxno"));
        assertEquals(100L, bill.getLongValue("orgid"));

        JSONArray items = bill.getJSONArray("sim_original_bill_item");
        assertEquals(2, items.size());
        JSONObject first = items.getJSONObject(0);
        // 20000 + 1800 = 21800, and 21800 / 5450 gives a quantity of 4.
        assertAmount("20000", first.getBigDecimal("amount"));
        assertAmount("1800", first.getBigDecimal("tax"));
        assertAmount("21800", first.getBigDecimal("taxamount"));
        assertAmount("5450", first.getBigDecimal("taxunitprice"));
        JSONObject second = items.getJSONObject(1);
        assertAmount("999.99", second.getBigDecimal("amount"));
        assertAmount("60", second.getBigDecimal("tax"));

        // Header totals are sums of the lines: 20000 + 999.99 = 20999.99, 1800 + 60 = 1860, and
        // 20999.99 + 1860 = 22859.99.
        assertAmount("20999.99", bill.getBigDecimal("invoiceamount"));
        assertAmount("1860", bill.getBigDecimal("totaltax"));
        assertAmount("22859.99", bill.getBigDecimal("totalamount"));

        // 系统来源的单据改了合计后保存被拒，改回后保存成功
        result = HostRunner.run(scenario("original-bill-edit-save-refused.json"));
        assertTrue(result.getJSONObject("view").getString("messages").contains("当前总价税合计、总税额、总金额不等于原值，请修改！"));
        // The first save is cancelled because the totals differ from the original values.
        assertTrue(result.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getBooleanValue("cancel"));
        JSONArray saved = result.getJSONObject("saved").getJSONArray("sim_original_bill");
        assertEquals(1, saved.size());
        // Only the save after reverting goes through, so one row is saved, with the original 1130.
        assertAmount("1130", saved.getJSONObject(0).getBigDecimal("totalamount"));
    }
}
