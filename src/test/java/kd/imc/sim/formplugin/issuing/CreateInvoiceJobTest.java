/*
 * Drives the invoice-issuing form through six scenario files with HostRunner and checks what each
 * run saved, showed or sent. The blue run is compared with the model's next code and number, its
 * total and the payloads pushed to the custom control. The red, copy, scan and pending-edit runs
 * each check the last saved sim_vatinvoice row. The refused run checks that nothing was saved.
 * Scenario text, lastSaved and assertAmount come from SubmitOriginalBillsJobTest, so these checks
 * depend on its scenario loader and its result layout of errors, saved, model and view.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.assertAmount;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.lastSaved;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 开票页面：手工填开两行明细的蓝票，由税控设备（stand-in）编号开具；红冲、复制、扫码打开的发票开具；
 * 待开发票编辑保存；尾差超限的发票被页面拒绝
 */
public class CreateInvoiceJobTest {

    /**
     * Returns the newest entry of view.messages; a run with no messages makes the index -1, and
     * the lookup throws instead of returning null.
     */
    private static JSONObject lastMessage(JSONObject result) {
        JSONArray messages = result.getJSONObject("view").getJSONArray("messages");
        return messages.getJSONObject(messages.size() - 1);
    }

    /** 场景中最后保存的发票，事件没有出错 */
    private static JSONObject issued(JSONObject result) {
        // Fails with the errors array as the message text, so a broken scenario shows its event
        // errors. Only after that is the saved list read, and its last row is taken as the invoice
        // the scenario issued.
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        JSONArray saved = result.getJSONObject("saved").getJSONArray("sim_vatinvoice");
        return saved.getJSONObject(saved.size() - 1);
    }

    @Test
    void invoicesIssuedFromTheForm() throws IOException {
        JSONObject result = HostRunner.run(scenario("create-invoice-blue.json"));
        JSONObject invoice = issued(result);
        // 下一张发票代码号码与开出的发票一致
        JSONObject model = result.getJSONObject("model");
        // The form model must hold the same code and number as the saved invoice, not a later or
        // earlier pair.
        assertEquals("0", invoice.getString("issuestatus"));
        assertEquals(model.getString("invoicecode"), invoice.getString("invoicecode"));
        assertEquals(model.getString("invoiceno"), invoice.getString("invoiceno"));
        // compareTo ignores scale, so a saved 14690.00 still equals 14690.
        assertEquals(0, new BigDecimal("14690").compareTo(invoice.getBigDecimal("totalamount")));
        assertEquals(2, invoice.getJSONArray("items").size());
        assertEquals("91440300MA5EXAMPLE", invoice.getString("salertaxno"));
        // The success message must quote the issued number.
        assertTrue(lastMessage(result).getString("text").contains(invoice.getString("invoiceno")));
        // 购方抬头、商品按名称从控件查询
        assertEquals("91110000MA01BUYER1", invoice.getString("buyertaxno"));
        // data lists, in order, every payload the form pushed to the customcontrolap control.
        JSONArray sent = result.getJSONObject("view").getJSONObject("controls").getJSONObject("customcontrolap").getJSONArray("data");
        // The second-to-last payload carries the goods list; its first entry is the product looked
        // up by name, with 5650 in the unit price field xmdjhs.
        JSONObject goods = sent.getJSONObject(sent.size() - 2).getJSONArray("goods").getJSONObject(0);
        assertEquals("*计算机*笔记本电脑", goods.getString("xmmc"));
        assertEquals("5650", goods.getString("xmdjhs"));
        // 新开的页面为默认票种（电子普票），剩余票量查询没有报错
        assertEquals("026", sent.getJSONObject(0).getString("invoicetype"));
        // A count of exactly one means the lookups during opening added no message beside the
        // issue message.
        assertEquals(1, result.getJSONObject("view").getJSONArray("messages").size());

        // The red scenario reverses blue invoice 21; the updated blue row is fetched from the same
        // result below.
        JSONObject redResult = HostRunner.run(scenario("create-invoice-red.json"));
        JSONObject red = issued(redResult);
        assertEquals("1", red.getString("issuetype"));
        assertEquals("0", red.getString("issuestatus"));
        assertEquals("00000007", red.getString("originalinvoiceno"));
        // Red invoices are saved with negative totals.
        assertEquals(0, new BigDecimal("-12995").compareTo(red.getBigDecimal("totalamount")));
        // 红冲第1行全部、第2行一半：原蓝票剩余可红冲 1500，第1行 0，第2行 1500 / 195
        JSONObject blue = lastSaved(redResult, "sim_vatinvoice").get(21L);
        assertAmount("1500", blue.getBigDecimal("remainredamount"));
        assertAmount("0", blue.getJSONArray("items").getJSONObject(0).getBigDecimal("itemremainredamount"));
        assertAmount("1500", blue.getJSONArray("items").getJSONObject(1).getBigDecimal("itemremainredamount"));
        assertAmount("195", blue.getJSONArray("items").getJSONObject(1).getBigDecimal("itemremainredtax"));

        // A copy keeps the source total of 14690 but must get an order number other than the
        // source's.
        JSONObject copy = issued(HostRunner.run(scenario("create-invoice-copy.json")));
        assertEquals("0", copy.getString("issuestatus"));
        assertFalse("ORD-BLUE-0001".equals(copy.getString("orderno")));
        assertEquals(0, new BigDecimal("14690").compareTo(copy.getBigDecimal("totalamount")));

        // The scan run must fill the buyer name and bank and leave invoicetype at 026.
        JSONObject scan = issued(HostRunner.run(scenario("create-invoice-scan.json")));
        assertEquals("广州扫码采购有限公司", scan.getString("buyername"));
        assertEquals("工商银行广州分行 3602000009200012345", scan.getString("buyerbank"));
        assertEquals("026", scan.getString("invoicetype"));

        // Editing pending invoice 21 saves the same row (same id) with status "2" rather than
        // issuing a new one.
        JSONObject editResult = HostRunner.run(scenario("create-invoice-wait-edit.json"));
        JSONObject edited = issued(editResult);
        assertEquals(21L, edited.getLongValue("id"));
        assertEquals("2", edited.getString("issuestatus"));
        assertEquals("合同号HT-2026-018", edited.getString("remark"));
        assertEquals(0, new BigDecimal("15820").compareTo(edited.getBigDecimal("totalamount")));
        // The save confirmation must be the newest message.
        assertEquals("保存成功", lastMessage(editResult).getString("text"));

        // The second row of this scenario breaks the per-row tax tolerance, so no sim_vatinvoice
        // is saved at all. The text shown is the same one TailDifferenceHelper returns in
        // CreateInvoiceRulesTest.
        JSONObject refused = HostRunner.run(scenario("create-invoice-refused.json"));
        assertFalse(refused.getJSONObject("saved").containsKey("sim_vatinvoice"));
        assertEquals("发票数据不合法[第2行，税额误差大于0.06]", lastMessage(refused).getString("text"));
    }
}
