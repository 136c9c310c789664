/*
 * Drives the bill edit form through HostRunner scenarios and checks the model rows, view messages
 * and saved records. Each test starts from a scenario file. It can override header fields of the
 * first sim_original_bill record and replace the event list, so one file serves many variants.
 * Every run must end with an empty errors array. A refused edit is checked two ways: the message
 * shown in the view and the value left in the model.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.assertAmount;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostRunner;

/**
 * 开票申请单编辑界面依赖的规则：含税/不含税的价、量、额、税互算，商品带出税收编码与折扣行限制，征收方式切换，红字单据带出蓝票或红字信息表明细与保存校验
 */
public class OriginalBillEditRulesTest {

    /** 按场景文件运行：bill 中的字段覆盖单据的表头，events 替换场景的事件 */
    private static JSONObject run(String name, String bill, String events) throws IOException {
        // OrderedField keeps the file's key order when the object is written back out for the
        // runner.
        JSONObject s = JSON.parseObject(scenario(name), Feature.OrderedField);
        // putAll replaces whole values, so a bill string carrying sim_original_bill_item swaps in
        // the entire entry list. The bill and event strings use unquoted keys and single quotes,
        // which fastjson's default parser accepts.
        s.getJSONObject("data").getJSONArray("sim_original_bill").getJSONObject(0).putAll(JSON.parseObject(bill));
        // Any events in the file are dropped, and only the given list runs.
        s.put("events", JSON.parseArray(events));
        JSONObject result = HostRunner.run(s.toJSONString());
        // The errors array is used as the failure message.
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        return result;
    }

    private static JSONObject run(String name) throws IOException {
        JSONObject result = HostRunner.run(scenario(name));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        return result;
    }

    /**
     * Reads entry row i of the edited model, not the saved record.
     */
    private static JSONObject row(JSONObject result, int i) {
        return result.getJSONObject("model").getJSONArray("sim_original_bill_item").getJSONObject(i);
    }

    /**
     * Messages are read as one string and matched with contains, so their order and any extra
     * messages do not matter.
     */
    private static String messages(JSONObject result) {
        return result.getJSONObject("view").getString("messages");
    }

    @Test
    void amountsBothWaysWithTaxIncludedAndNot() throws IOException {
        // 含税：改数量按含税单价重算含税金额，再价税分离
        JSONObject hs = run("original-bill-edit-save-refused.json", "{hsbz: '1', systemsource: ''}",
                "[{event: 'propertyChanged', key: 'num', value: 3, row: 0}]");
        // The figures imply a tax-included unit price of 565 and a 13% rate: 3 × 565 = 1695, 1695
        // / 1.13 = 1500, and the tax is 195. remainvalidamount and the header total follow the new
        // tax-included amount.
        assertAmount("1695", row(hs, 0).getBigDecimal("taxamount"));
        assertAmount("1500", row(hs, 0).getBigDecimal("amount"));
        assertAmount("195", row(hs, 0).getBigDecimal("tax"));
        assertAmount("1695", row(hs, 0).getBigDecimal("remainvalidamount"));
        assertAmount("1695", hs.getJSONObject("model").getBigDecimal("totalamount"));
        // 含税：改含税金额反算金额、税额和两个单价
        hs = run("original-bill-edit-save-refused.json", "{hsbz: '1', systemsource: ''}",
                "[{event: 'propertyChanged', key: 'taxamount', value: 2260, row: 0}]");
        // 2260 / 1.13 = 2000, leaving tax 260. The unit prices 1000 and 1130 divide these amounts
        // by a quantity of 2.
        assertAmount("2000", row(hs, 0).getBigDecimal("amount"));
        assertAmount("260", row(hs, 0).getBigDecimal("tax"));
        assertAmount("1000", row(hs, 0).getBigDecimal("unitprice"));
        assertAmount("1130", row(hs, 0).getBigDecimal("taxunitprice"));
        // 不含税：改金额按税率算税额，单价按数量反算；负数金额在正数单据上退回原值
        JSONObject bhs = run("original-bill-edit-save-refused.json", "{systemsource: ''}",
                "[{event: 'propertyChanged', key: 'amount', value: 3000, row: 0},"
                        + "{event: 'propertyChanged', key: 'amount', value: -5, row: 0}]");
        // 3000 × 0.13 = 390, so the tax-included amount is 3390, and 3000 / 2 gives a unit price
        // of 1500. The later -5 is refused with a message, and the row keeps 3000.
        assertAmount("390", row(bhs, 0).getBigDecimal("tax"));
        assertAmount("3390", row(bhs, 0).getBigDecimal("taxamount"));
        assertAmount("1500", row(bhs, 0).getBigDecimal("unitprice"));
        assertAmount("3000", row(bhs, 0).getBigDecimal("amount"));
        assertTrue(messages(bhs).contains("正数发票第1行商品行不含税金额不能小于0"));
        assertAmount("3390", bhs.getJSONObject("model").getBigDecimal("totalamount"));
    }

    @Test
    void goodsTaxCodeAndDiscountRowLimits() throws IOException {
        // 选商品带出税收分类编码、税率和单价，折扣行复制商品行的编码，折扣不能超过商品行金额
        JSONObject r = run("original-bill-edit-discount.json");
        // Picking the goods copies its code, short name, 0.13 rate and price 5000 onto row 0. A
        // tax of 1300 means an amount of 10000.
        assertEquals("1090511030000000000", row(r, 0).getString("goodscode"));
        assertEquals("计算机", row(r, 0).getString("goodssimplename"));
        assertEquals("0.13", row(r, 0).getString("taxrate"));
        assertAmount("5000", row(r, 0).getBigDecimal("unitprice"));
        assertAmount("1300", row(r, 0).getBigDecimal("tax"));
        // The discount row copies row 0's code, and its tax of -130 matches a -1000 discount at
        // 13%. The saved total is 10000 + 1300 - 1000 - 130 = 10170.
        assertEquals("1090511030000000000", row(r, 1).getString("goodscode"));
        assertAmount("-130", row(r, 1).getBigDecimal("tax"));
        assertTrue(messages(r).contains("第2行折扣金额不能超过原商品行金额"));
        assertAmount("10170", r.getJSONObject("saved").getJSONArray("sim_original_bill").getJSONObject(0).getBigDecimal("totalamount"));
        // Two goods rows: row 0 is worth 1000 before tax and 1130 with it, and row 1 has no
        // amounts.
        String bill = "{sim_original_bill_item: [{id: 11, seq: 1, rowtype: '2', goodsname: '电脑', goodscode: '1090511030000000000',"
                + " num: 2, unitprice: 500, taxunitprice: 565, amount: 1000, taxrate: '0.13', tax: 130, taxamount: 1130},"
                + " {id: 12, seq: 2, rowtype: '2', goodsname: '鼠标', goodscode: '1090511030000000000', taxrate: '0.13'}]}";
        // The order of events matters. A discount click with nothing selected is refused, and so
        // is one with the zero-amount row 1 selected. With row 0 selected, a discount row is
        // inserted at index 1 and row 1 moves to index 2. A discount amount of 100 is refused as
        // positive, while -200 is kept with tax -26. A quantity of 0.2 would make row 0 worth 100,
        // below the 200 discount, so it is refused and stays 2.
        r = run("original-bill-edit-discount.json", bill,
                "[{event: 'itemClick', key: 'newdiscountrow'},"
                        + "{event: 'selectRows', key: 'sim_original_bill_item', rows: [1]},"
                        + "{event: 'itemClick', key: 'newdiscountrow'},"
                        + "{event: 'selectRows', key: 'sim_original_bill_item', rows: [0]},"
                        + "{event: 'itemClick', key: 'newdiscountrow'},"
                        + "{event: 'propertyChanged', key: 'amount', value: 100, row: 1},"
                        + "{event: 'propertyChanged', key: 'amount', value: -200, row: 1},"
                        + "{event: 'propertyChanged', key: 'num', value: 0.2, row: 0},"
                        + "{event: 'itemClick', key: 'newdiscountrow'}]");
        String shown = messages(r);
        assertTrue(shown.contains("请选择一行商品行添加扣行"), shown);
        assertTrue(shown.contains("第2行明细金额为0时，不能添加折扣行"), shown);
        assertTrue(shown.contains("第2行折扣行金额不能大于0"), shown);
        assertTrue(shown.contains("第1行商品行不含税金额不能小于折扣不含税金额"), shown);
        assertTrue(shown.contains("折扣行必须跟在普通商品行后面"), shown);
        JSONArray items = r.getJSONObject("model").getJSONArray("sim_original_bill_item");
        assertEquals(3, items.size());
        assertEquals("1", row(r, 1).getString("rowtype"));
        assertAmount("-200", row(r, 1).getBigDecimal("amount"));
        assertAmount("-26", row(r, 1).getBigDecimal("tax"));
        assertAmount("2", row(r, 0).getBigDecimal("num"));
        // The total is 1130 - 200 - 26 = 904, and the row without amounts adds nothing.
        assertAmount("904", r.getJSONObject("model").getBigDecimal("totalamount"));
        // 负数单据不能加折扣行
        r = run("original-bill-edit-discount.json", "{billproperties: '-1'}",
                "[{event: 'selectRows', key: 'sim_original_bill_item', rows: [0]}, {event: 'itemClick', key: 'newdiscountrow'}]");
        // With billproperties set to -1, the same select-and-click is refused.
        assertTrue(messages(r).contains("负数发票不能添加折扣行"));
    }

    @Test
    void levyMethodRules() throws IOException {
        // 差额征税：税额按（金额-扣除额）计，备注写扣除额，金额不能小于扣除额
        JSONObject r = run("original-bill-edit-levy.json");
        // Tax is charged on the amount minus the deduction: (10000 - 3000) × 0.06 = 420, so the
        // row totals 10420. The remark records the 3000 deduction with two decimals.
        assertAmount("420", row(r, 0).getBigDecimal("tax"));
        assertAmount("10420", row(r, 0).getBigDecimal("taxamount"));
        assertAmount("10000", row(r, 0).getBigDecimal("amount"));
        assertTrue(messages(r).contains("差额征税，不含税金额不能小于扣除额"));
        JSONObject saved = r.getJSONObject("saved").getJSONArray("sim_original_bill").getJSONObject(0);
        assertAmount("10420", saved.getBigDecimal("totalamount"));
        assertEquals("差额征税：3000.00。", saved.getString("invoiceremark"));
        // 差额征税下商品行金额、含税金额不能改为 0：提示并恢复原值
        r = run("original-bill-edit-levy.json", "{}", "[{event: 'propertyChanged', key: 'taxationstyle', value: '2'},"
                + " {event: 'propertyChanged', key: 'amount', value: 0, row: 0}, {event: 'propertyChanged', key: 'taxamount', value: 0, row: 0}]");
        assertTrue(messages(r).contains("差额征税第1行商品行金额不能为0"), messages(r));
        assertTrue(messages(r).contains("差额征税第1行商品行含税金额不能为0"), messages(r));
        // 10600 is the row's original tax-included value, 10000 at 6%, restored after both zero
        // edits are refused.
        assertAmount("10600", row(r, 0).getBigDecimal("taxamount"));
        // 一行 5% 的单据扣除 30000 后改价税合计：税额按差额计
        r = run("original-bill-edit-levy.json", "{sim_original_bill_item: [{id: 11, seq: 1, rowtype: '2', goodsname: '经纪代理服务',"
                + " num: 1, amount: 100000, taxrate: '0.05', tax: 5000, taxamount: 105000}]}", "[{event: 'propertyChanged', key: 'taxationstyle',"
                + " value: '2'}, {event: 'propertyChanged', key: 'deduction', value: 30000}, {event: 'propertyChanged', key: 'taxamount', value: 94500, row: 0}]");
        // With the 30000 deduction, tax comes from the taxable part of the new total: (94500 -
        // 30000) × 0.05 / 1.05 = 3071.43, and 94500 - 3071.43 = 91428.57.
        assertAmount("91428.57", row(r, 0).getBigDecimal("amount"));
        assertAmount("3071.43", row(r, 0).getBigDecimal("tax"));
        assertAmount("94500", row(r, 0).getBigDecimal("taxamount"));
        String twoLines = "{sim_original_bill_item: [{id: 11, seq: 1, rowtype: '2', goodsname: 'A', amount: 100, taxrate: '0.06'},"
                + " {id: 12, seq: 2, rowtype: '2', goodsname: 'B', amount: 100, taxrate: '0.06'}]}";
        // Two goods rows make the switch to style 2 fail, and the style falls back to 0.
        r = run("original-bill-edit-levy.json", twoLines, "[{event: 'propertyChanged', key: 'taxationstyle', value: '2'}]");
        assertTrue(messages(r).contains("差额征税只支持一行商品明细"));
        assertEquals("0", r.getJSONObject("model").getString("taxationstyle"));
        // 专票不能减按计征
        r = run("original-bill-edit-levy.json", "{invoicetype: '028'}", "[{event: 'propertyChanged', key: 'taxationstyle', value: '1'}]");
        assertTrue(messages(r).contains("专票不能减按计征"));
        assertEquals("0", r.getJSONObject("model").getString("taxationstyle"));
        // 减按征税切回普通征税需确认清空明细：否则恢复，是则清空
        String back = "[{event: 'propertyChanged', key: 'taxationstyle', value: '0'},"
                + " {event: 'confirmCallBack', callBackId: 'ZSFS_NORMAL', result: '%s'}]";
        // The switch from 3 to 0 waits for the ZSFS_NORMAL confirm. No restores 3 and keeps the
        // single row. Yes applies 0, removes all rows and zeroes the total.
        r = run("original-bill-edit-levy.json", "{taxationstyle: '3'}", String.format(back, "No"));
        assertEquals("3", r.getJSONObject("model").getString("taxationstyle"));
        assertEquals(1, r.getJSONObject("model").getJSONArray("sim_original_bill_item").size());
        r = run("original-bill-edit-levy.json", "{taxationstyle: '3'}", String.format(back, "Yes"));
        assertEquals("0", r.getJSONObject("model").getString("taxationstyle"));
        assertTrue(r.getJSONObject("model").getJSONArray("sim_original_bill_item").isEmpty());
        assertAmount("0", r.getJSONObject("model").getBigDecimal("totalamount"));
        // 差额征税下正数单据扣除额不能为负
        r = run("original-bill-edit-levy.json", "{taxationstyle: '2'}", "[{event: 'propertyChanged', key: 'deduction', value: -1}]");
        assertTrue(messages(r).contains("正数单据扣除额不能小于0"));
        assertAmount("0", r.getJSONObject("model").getBigDecimal("deduction"));
    }

    @Test
    void redBillsFromBlueInvoiceAndSaveChecks() throws IOException {
        // 选待冲蓝票带出其可红冲的明细（取负数），合计随之更新
        JSONObject r = run("original-bill-edit-blue-invoice.json");
        assertEquals("sim_vatinvoice", r.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("billFormId"));
        assertEquals("笔记本电脑", row(r, 0).getString("goodsname"));
        // Rows taken from the blue invoice are negated: quantity -1.2, amount -6000, tax -780,
        // giving a total of -6780.
        assertAmount("-1.2", row(r, 0).getBigDecimal("num"));
        assertAmount("-6000", row(r, 0).getBigDecimal("amount"));
        assertAmount("-780", row(r, 0).getBigDecimal("tax"));
        assertAmount("-6780", r.getJSONObject("model").getBigDecimal("totalamount"));
        // 选中的蓝票代码、号码填到单据上，单据可保存
        assertEquals("12345678", r.getJSONObject("model").getString("blueinvoiceno"));
        assertEquals("044031900111", r.getJSONObject("saved").getJSONArray("sim_original_bill").getJSONObject(0).getString("blueinvoicecode"));
        // 填红字信息表编号：校验信息表状态后带出其明细
        r = run("original-bill-edit-red-info.json");
        // The information form's row comes in as -5000 plus 13% tax, for a total of -5650, and
        // keeps the form number in sourceinfocode.
        assertAmount("-5000", row(r, 0).getBigDecimal("amount"));
        assertEquals("4403052026120001", row(r, 0).getString("sourceinfocode"));
        assertAmount("-5650", r.getJSONObject("model").getBigDecimal("totalamount"));
        String save = "[{event: 'doOperation', key: 'save'}]";
        // The save checks use the levy scenario only as a bill with overridden header fields. Type
        // 004 without an applicant is refused and nothing is saved.
        r = run("original-bill-edit-levy.json", "{billproperties: '-1', invoicetype: '004'}", save);
        assertTrue(messages(r).contains("请选择申请方。"));
        assertTrue(r.getJSONObject("saved").isEmpty());
        // Type 082 with blue code 12AB fails the format check, while 082 with no blue code saves.
        r = run("original-bill-edit-levy.json", "{billproperties: '-1', invoicetype: '082', blueinvoicecode: '12AB'}", save);
        assertTrue(messages(r).contains("待冲蓝票代码格式错误"));
        r = run("original-bill-edit-levy.json", "{billproperties: '-1', invoicetype: '082'}", save);
        assertTrue(r.getJSONObject("saved").containsKey("sim_original_bill"), messages(r));
    }
}
