/*
 * Checks red confirmation rules in two ways. First, createRedConfirmByBlue is called directly on
 * blue invoice 501, loaded into DataStore from the apply scenario. Second, the add form is driven
 * through the recompute scenario with chosen field edits. refused() expects a MsgException and
 * returns its text. fire() drops two of the scenario's events, appends the given ones and returns
 * row 0 of the model; edit() builds a single row-0 propertyChanged event for it.
 */
package kd.imc.sim.formplugin.redconfirm;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.assertAmount;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 红字确认单的规则：按原蓝票生成时的明细序号、剩余金额、全额一致与红冲原因校验；新增页各字段改动后的行税额
 */
class RedConfirmRulesTest {

    /**
     * Parses the bill text into BillVo with bill number RC-1 and fails unless a MsgException is
     * thrown.
     */
    private static String refused(DynamicObject blue, String bill, boolean partRed) {
        MsgException e = assertThrows(MsgException.class,
                () -> RedConfirmBillHelper.createRedConfirmByBlue(JSON.parseObject(bill, BillVo.class), "RC-1", blue, partRed));
        return e.getMessage();
    }

    @Test
    void createByBlueChecksLinesTotalsAndReason() throws IOException {
        // Clears the store first, so only this scenario's data is loaded.
        DataStore.clear();
        DataStore.load(JSON.parseObject(scenario("red-confirm-apply.json")).getJSONObject("data"));
        DynamicObject blue = DataStore.find("sim_vatinvoice", 501L);
        // Template for one detail row with original sequence, amount, taxAmount (−113 for −100
        // here) and red reason, in that order.
        String line = "{\"billDetail\": [{\"originalSeq\": %s, \"amount\": %s, \"taxAmount\": %s}], \"redReason\": \"%s\"}";

        // Each case breaks one rule: sequence 0 is below the 1-based start, the blue has no row 2,
        // −10000.01 is one cent over the blue row's 10000, and reason 9 is not accepted.
        assertTrue(refused(blue, String.format(line, 0, -100, -113, "1"), true).contains("原蓝票明细行序号从1开始"));
        assertTrue(refused(blue, String.format(line, 2, -100, -113, "1"), true).contains("原蓝票不存在序号为[2]的明细行"));
        assertTrue(refused(blue, String.format(line, 1, -10000.01, -11300, "1"), true).contains("明细行[1]的红冲金额大于原蓝票明细行金额"));
        assertTrue(refused(blue, String.format(line, 1, -100, -113, "9"), true).contains("红冲原因填写错误"));

        // With partRed false and an empty detail list, only the totals are compared with the
        // blue's 10000 amount and 1300 tax.
        String whole = "{\"billDetail\": [], \"totalAmount\": %s, \"totalTaxAmount\": %s}";
        // −9000 is less than the blue amount, and the message asks for a confirmation bill first;
        // −12000 is more, and that hint is absent.
        String less = refused(blue, String.format(whole, -9000, -1170), false);
        assertTrue(less.contains("单据金额[-9000.00]，原蓝票金额[10000.00]") && less.contains("请先生成红字确认单"), less);
        String more = refused(blue, String.format(whole, -12000, -1560), false);
        assertTrue(more.contains("原蓝票金额[10000.00]") && !more.contains("请先生成红字确认单"), more);
        // The amount matches, but tax −1200 differs from 1300.
        String tax = refused(blue, String.format(whole, -10000, -1200), false);
        assertTrue(tax.contains("单据税额[-1200.00]，原蓝票税额[1300.00]"), tax);
    }

    private static JSONObject fire(String... events) throws IOException {
        return fire(JSON.parseObject(scenario("red-confirm-recompute.json")), events);
    }

    /** 新增页选票后按序触发事件，返回第一行 */
    private static JSONObject fire(JSONObject scenario, String... events) {
        // Removes index 2 before index 1, so the first removal does not shift the second target.
        scenario.getJSONArray("events").fluentRemove(2).fluentRemove(1);
        for (String event : events) {
            scenario.getJSONArray("events").add(JSON.parseObject(event));
        }
        JSONObject result = HostRunner.run(scenario.toJSONString());
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        // Row 0 of the form model after all events.
        return result.getJSONObject("model").getJSONArray("items").getJSONObject(0);
    }

    private static JSONObject edit(String key, Object value) throws IOException {
        return fire(new JSONObject().fluentPut("event", "propertyChanged").fluentPut("key", key).fluentPut("row", 0)
                .fluentPut("value", value).toJSONString());
    }

    @Test
    void lineTaxFollowsTheEditedField() throws IOException {
        // num −1 at unit price 5000 gives −5000, and 13% of that is −650.
        JSONObject byNum = edit("num", -1);
        assertAmount("-5000", byNum.getBigDecimal("amount"));
        assertAmount("-650", byNum.getBigDecimal("tax"));

        // −1130 / 1.13 = −1000, with tax −130; num = −1000 / 5000 = −0.2.
        JSONObject byTaxAmount = edit("taxamount", -1130);
        assertAmount("-1000", byTaxAmount.getBigDecimal("amount"));
        assertAmount("-130", byTaxAmount.getBigDecimal("tax"));
        assertAmount("-0.2", byTaxAmount.getBigDecimal("num"));

        // 两行蓝票改第 1 行：按第 1 行（而非最后一行）的单价、税率重算
        JSONObject twoLines = JSON.parseObject(scenario("red-confirm-recompute.json"));
        // Adds a second blue row with a different price (3000) and rate (0.06). If row 0's edit
        // read this row, amount and tax would come out different.
        twoLines.getJSONObject("data").getJSONArray("sim_vatinvoice").getJSONObject(0).getJSONArray("items").add(JSON.parseObject(
                "{id: 5012, seq: 2, goodsname: '*软件*软件服务', num: 2, unitprice: 3000, amount: 6000, taxrate: '0.06', rowtype: '0',"
                        + " itemremainredamount: 6000, itemremainrednum: 2}"));
        JSONObject line1 = fire(twoLines, "{\"event\": \"propertyChanged\", \"key\": \"num\", \"row\": 0, \"value\": -1}");
        assertAmount("-5000", line1.getBigDecimal("amount"));
        assertAmount("-650", line1.getBigDecimal("tax"));

        // Rate 0.06 on amount −10000 gives tax −600 and taxamount −10600.
        JSONObject byRate = edit("taxrate", "0.06");
        assertAmount("-600", byRate.getBigDecimal("tax"));
        assertAmount("-10600", byRate.getBigDecimal("taxamount"));

        // Unit price 4000 gives −8000, with 13% tax −1040.
        JSONObject byPrice = edit("unitprice", 4000);
        assertAmount("-8000", byPrice.getBigDecimal("amount"));
        assertAmount("-1040", byPrice.getBigDecimal("tax"));

        // 选商品：带出名称、税率，按商品的不含税单价重算
        JSONObject byGoods = fire("{\"event\": \"propertyChanged\", \"key\": \"goodsid\", \"row\": 0, \"value\": 71}",
                "{\"event\": \"afterF7Select\", \"key\": \"goodsid\", \"selected\": [71]}");
        assertTrue("台式电脑".equals(byGoods.getString("goodsname")) && "0.06".equals(byGoods.getString("taxrate")), byGoods.toJSONString());
        assertAmount("-8000", byGoods.getBigDecimal("amount"));
        assertAmount("-480", byGoods.getBigDecimal("tax"));
        assertAmount("-8480", byGoods.getBigDecimal("taxamount"));
    }
}
