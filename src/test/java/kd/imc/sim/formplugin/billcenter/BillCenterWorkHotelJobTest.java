/*
 * Runs the hotel workbench scenario once and checks everything it produced. The checks cover the
 * opening control data, the replies to each route, the view messages in order, the saved invoices,
 * the bill writeback and the relation records. The scenario drives every event, so the
 * expectations here must match its data. Amounts are compared with compareTo, so a value such as
 * 1100.00 still matches 1100.
 */
package kd.imc.sim.formplugin.billcenter;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest;
import kd.imc.sim.formplugin.bill.originalbill.workbench.BillWorkbenchJobTest;

/**
 * 酒店工作台：两张 Opera 账单初始化汇总可开票金额，查抬头，缺收票人联系方式被拒，按页面两组（081 开给企业、082 开给个人）
 * 下推开票申请单、预览、确认开票并查看结果；押金、代订门票不可开票，可开票明细反写为已下推，再次初始化不再列出两张账单
 */
public class BillCenterWorkHotelJobTest {

    @Test
    void initProcessPreviewAndIssue() throws IOException {
        // The run returns one JSON holding errors, the view, the saved records and the per-route
        // replies; every later assertion reads from this single object.
        JSONObject result = HostRunner.run(scenario("bill-center-workhotel.json"));
        // Any error in the run fails the test first, and the error list becomes the failure
        // message.
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        JSONObject init = result.getJSONObject("view").getJSONObject("controls").getJSONObject("invoiceworkhotel").getJSONArray("data").getJSONObject(0);
        // The total of 1100 is the sum of the two apply amounts checked below, 900 and 200.
        assertEquals(0, new BigDecimal("1100").compareTo(init.getBigDecimal("totalAmount")));
        JSONArray applyAmounts = init.getJSONArray("applyAmounts");
        assertEquals(0, new BigDecimal("900").compareTo(applyAmounts.getJSONObject(0).getBigDecimal("canApplyAmount")));
        assertEquals(0, new BigDecimal("200").compareTo(applyAmounts.getJSONObject(1).getBigDecimal("canApplyAmount")));
        // The search-title reply lists company matches, and the first match must carry the guest
        // company's tax number.
        assertEquals("91440101MA5GUEST01", BillWorkbenchJobTest.reply(result, "invoiceworkhotel", "process/searchTitle")
                .getJSONArray("company").getJSONObject(0).getString("taxNo"));

        // Messages are read by position, so the three checks depend on the order of events in the
        // scenario: the title prompt, then the refusal for a missing contact, then the submit
        // notice.
        JSONArray messages = result.getJSONObject("view").getJSONArray("messages");
        assertEquals("请确认发票抬头", messages.getJSONObject(0).getString("text"));
        assertEquals("请填写购买方邮箱或手机号", messages.getJSONObject(1).getString("text"));
        assertEquals("已提交重新开票", messages.getJSONObject(2).getString("text"));

        // The saved invoices are keyed by invoicetype, so the two pushed groups are looked up as
        // 081 and 082.
        Map<String, JSONObject> invoices = SubmitOriginalBillsJobTest.lastSavedBy(result, "sim_vatinvoice", "invoicetype");
        assertEquals(2, invoices.size());
        JSONObject room = invoices.get("081");
        assertEquals("0", room.getString("issuestatus"));
        assertEquals("91440101MA5GUEST01", room.getString("buyertaxno"));
        assertEquals(2, room.getJSONArray("items").size());
        JSONObject person = invoices.get("082");
        assertEquals("张三", person.getString("buyername"));
        assertEquals("1", person.getString("buyerproperty"));
        // The individual buyer's tax number is saved as an empty string rather than left out.
        assertEquals("", person.getString("buyertaxno"));
        for (JSONObject invoice : invoices.values()) {
            assertEquals("91440101MA5HOTEL01", invoice.getString("salertaxno"));
            assertEquals("广州酒店管理有限公司", invoice.getString("salername"));
            assertEquals("BILL_CENTER", invoice.getString("systemsource"));
            assertEquals("OPERA", invoice.getString("textfield1"));
        }
        assertEquals("F20261205002", person.getString("lbsv_oribillno"));
        // 反写：可开票明细未下推金额扣完、行为已下推；账单 2 的门票行未下推，账单不关闭；再次初始化不列出两张账单
        for (JSONObject bill : SubmitOriginalBillsJobTest.lastSaved(result, "sim_isomerism_bill_data").values()) {
            assertEquals(bill.getLong("id") == 1 ? "1" : "-1", bill.getString("pushstatus"));
            for (Object item : bill.getJSONArray("sim_isomerism_item_data")) {
                // Only rows switched to invoicable are checked; the deposit and ticket rows keep
                // their unpushed amounts.
                if ("1".equals(((JSONObject) item).getString("invoicable_switch"))) {
                    assertEquals("1", ((JSONObject) item).getString("rowpushstatus"));
                    SubmitOriginalBillsJobTest.assertAmount("0", ((JSONObject) item).get("unpushamount"));
                }
            }
        }
        // The repeated init reply has no bills key at all, which shows that neither bill is listed
        // again.
        assertNull(BillWorkbenchJobTest.reply(result, "invoiceworkhotel", "init").get("bills"));
        assertEquals(0, new BigDecimal("800").compareTo(room.getBigDecimal("totalamount")));
        // 45.28 is the expected tax inside the 800 room total, compared ignoring scale.
        assertEquals(0, new BigDecimal("45.28").compareTo(room.getBigDecimal("totaltax")));
        assertEquals("李四", room.getString("drawer"));
        assertEquals("晚", room.getJSONArray("items").getJSONObject(0).getString("unit"));
        // Three relation records are expected between the bills and the invoices.
        assertEquals(3, result.getJSONObject("saved").getJSONArray("sim_bill_inv_relation").size());
        // The show-detail reply returns one result for each of the two issued invoices.
        assertEquals(2, BillWorkbenchJobTest.reply(result, "invoiceworkhotel", "issue/showDetail").getJSONArray("result").size());
    }
}
