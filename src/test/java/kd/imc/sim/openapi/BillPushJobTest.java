/*
 * Pushes bills through the open API with the bill-push.json scenario and checks the per-bill
 * answers plus what was saved, deleted and issued. The first test pushes one good auto-issue bill
 * and one with a bad phone number. The good bill is saved with mapped goods and buyer title
 * details, then issued, and the bad one is refused. The second test edits a parsed copy of the
 * scenario: it seeds an old unissued BP-001, breaks the second bill's totals and adds a third bill
 * without contact details, then checks the replacement and the rule errors.
 */
package kd.imc.sim.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * 开票申请单推送（开放接口）：两张单据推送，自动开票的一张映射开票抬头、保存后经开票队列在税控平台开具，收票人手机号不对的一张被拒
 */
class BillPushJobTest {

    private static JSONObject scenario() throws IOException {
        return JSON.parseObject(SubmitOriginalBillsJobTest.scenario("bill-push.json"), Feature.OrderedField);
    }

    private static JSONArray bills(JSONObject scenario) {
        // The pushed bills sit in the data list of the first argument of the single call, so
        // changes made here go into the scenario that is sent.
        return scenario.getJSONObject("call").getJSONArray("args").getJSONObject(0).getJSONArray("data");
    }

    @Test
    void pushSavesAndIssuesTheGoodBillAndRejectsTheBadPhone() throws IOException {
        JSONObject result = HostRunner.run(scenario().toJSONString());
        JSONObject answer = result.getJSONObject("return");
        // Overall success is false as soon as one bill fails, even though the first bill was saved
        // and issued.
        assertFalse(answer.getBooleanValue("success"));
        JSONArray perBill = answer.getJSONArray("data");
        assertTrue(perBill.getJSONObject(0).getBooleanValue("success"));
        assertEquals("1008", perBill.getJSONObject(1).getString("errorCode"));
        assertEquals("单据编号[BP-002]收票人手机号[1380013]格式不正确", perBill.getJSONObject(1).getString("message"));

        JSONObject saved = result.getJSONObject("saved");
        // Every saved bill row must be BP-001, which shows the refused bill was never stored.
        for (Object bill : saved.getJSONArray("sim_original_bill")) {
            assertEquals("BP-001", ((JSONObject) bill).getString("billno"));
        }
        // 物料 M-NB-01 映射到开票商品 SP-NB，税收分类编码与单位取自商品；1 箱按换算率 2 换成 2 台
        JSONObject item = saved.getJSONArray("sim_original_bill").getJSONObject(0).getJSONArray("sim_original_bill_item").getJSONObject(0);
        assertEquals("SP-NB", item.getString("goodscode"));
        assertEquals("1090511030000000000", item.getString("revenuecode"));
        assertEquals("台", item.getString("unit"));
        // 2 units at 5000 give 10000 before tax; the invoice total of 11300 checked below includes
        // tax.
        assertEquals(0, new BigDecimal("2").compareTo(item.getBigDecimal("num")));
        assertEquals(0, new BigDecimal("5000").compareTo(item.getBigDecimal("unitprice")));
        JSONArray invoices = saved.getJSONArray("sim_vatinvoice");
        // The last saved invoice row holds the state after issuing.
        JSONObject issued = invoices.getJSONObject(invoices.size() - 1);
        assertEquals("0", issued.getString("issuestatus"));
        assertEquals("00000001", issued.getString("invoiceno"));
        assertEquals(0, issued.getBigDecimal("totalamount").compareTo(new BigDecimal("11300")));
        assertEquals(0, new BigDecimal("2").compareTo(issued.getJSONArray("items").getJSONObject(0).getBigDecimal("num")));
        assertEquals(1, saved.getJSONArray("sim_bill_inv_relation").size());
        // 开票抬头映射：只推了购方名称，税号、地址电话、银行、收票手机与邮箱取自抬头的默认行
        assertEquals("91110000MA01BUYER1", issued.getString("buyertaxno"));
        assertEquals("北京市海淀区 010-66660000", issued.getString("buyeraddr"));
        assertEquals("工商银行北京分行 0200000000001", issued.getString("buyerbank"));
        assertEquals("13700137000", issued.getString("buyerphone"));
        assertEquals("title@example.com", issued.getString("buyeremail"));
    }

    @Test
    void repeatPushReplacesTheOldBillAndRulesRejectBadBills() throws IOException {
        JSONObject scenario = scenario();
        JSONArray bills = bills(scenario);
        // 已推送未开票的 BP-001 再次推送：删除旧单据，新单据沿用旧主键
        JSONObject old = new JSONObject().fluentPut("id", 55).fluentPut("billno", "BP-001").fluentPut("orgid", 100)
                .fluentPut("confirmstate", "0").fluentPut("validstate", "0").fluentPut("buyername", "旧购方");
        // The old bill is the only existing bill; it is unconfirmed, with a validstate of zero.
        scenario.getJSONObject("data").put("sim_original_bill", new JSONArray().fluentAdd(old));
        // Turns off auto issue for BP-001, so this test covers only saving and replacing.
        bills.getJSONObject(0).put("autoInvoice", 0);
        // 明细合计与单据合计不一致
        bills.getJSONObject(1).fluentPut("buyerphone", "13900139000").put("invoiceamount", 1999);
        // 自动开票的电子票收票人手机号与邮箱都没有
        JSONObject noContact = JSON.parseObject(bills.getJSONObject(1).toJSONString(), Feature.OrderedField)
                .fluentPut("billNo", "BP-003").fluentPut("autoInvoice", 1).fluentPut("invoiceamount", 2000);
        // Copied from the second bill through a JSON string, so these removals leave that bill as
        // it is. Its amount of 2000 matches its lines, so only the missing phone and email stop
        // it.
        noContact.remove("buyerphone");
        noContact.remove("buyeremail");
        bills.add(noContact);

        JSONObject result = HostRunner.run(scenario.toJSONString());
        JSONArray perBill = result.getJSONObject("return").getJSONArray("data");
        assertTrue(perBill.getJSONObject(0).getBooleanValue("success"));
        // The old row is deleted and its id is reused by the new row, which carries the pushed
        // buyer name.
        assertEquals(55L, result.getJSONObject("deleted").getJSONArray("sim_original_bill").getJSONObject(0).getLongValue("id"));
        JSONObject replaced = result.getJSONObject("saved").getJSONArray("sim_original_bill").getJSONObject(0);
        assertEquals(55L, replaced.getLongValue("id"));
        assertEquals("北京采购一有限公司", replaced.getString("buyername"));
        assertEquals(1, result.getJSONObject("saved").getJSONArray("sim_original_bill").size());

        // Per-bill results keep the push order: BP-001, BP-002, BP-003. BP-002 was given a valid
        // phone, so only the amount check fails, because 1999 differs from its line total.
        assertEquals("1006", perBill.getJSONObject(1).getString("errorCode"));
        assertEquals("单据编号[BP-002]明细合计金额与传入单据合计金额不一致", perBill.getJSONObject(1).getString("message"));
        assertEquals("1010", perBill.getJSONObject(2).getString("errorCode"));
    }
}
