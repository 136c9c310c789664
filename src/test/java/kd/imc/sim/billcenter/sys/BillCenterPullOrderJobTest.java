/*
 * Pulls orders from each external order system through the scan-to-pull entry and checks the
 * return entries, the saved bill-centre bills with their two item rows, and the interaction log.
 * assertPulled bundles the checks for one system and is reused, by return index, for the two bills
 * that a single scenario yields. pulledBill finds a saved bill by number. Another test edits a
 * scenario as JSON to add a second sub-order and seed an invoiced first one, then calls syncOrder
 * directly.
 */
package kd.imc.sim.billcenter.sys;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 账单中心扫码拉单：各外部系统的订单（两行）经拉单入口存入账单中心并记交互日志；系统中没有的订单号返回代码自己的错误
 */
public class BillCenterPullOrderJobTest {

    /** 拉单后存入账单中心的该账单号的最后一次保存 */
    static JSONObject pulledBill(JSONObject result, String billNo) {
        // Starts as null, so a bill number that was never saved returns null.
        JSONObject bill = null;
        for (Object row : result.getJSONObject("saved").getJSONArray("sim_isomerism_bill_data")) {
            if (billNo.equals(((JSONObject) row).getString("billno"))) {
                // There is no break, so later rows overwrite earlier ones and the last save of
                // that bill wins.
                bill = (JSONObject) row;
            }
        }
        return bill;
    }

    /** 各系统：场景、账单号、可开票金额、两行税额 */
    private static JSONObject assertPulled(String name, String billNo, String total, String tax1, String tax2) throws IOException {
        return assertPulled(HostRunner.run(scenario(name)), name, 0, billNo, total, tax1, tax2);
    }

    private static JSONObject assertPulled(JSONObject result, String name, int index, String billNo, String total, String tax1, String tax2) {
        // The scenario name is used as the assertion message, so a failure names the system.
        assertNull(result.get("error"), name);
        JSONObject vo = result.getJSONArray("return").getJSONObject(index);
        assertNull(vo.get("errorMsg"), name + ": " + vo.get("errorMsg"));
        assertEquals(billNo, vo.getString("billNo"), name);
        JSONObject bill = pulledBill(result, billNo);
        // compareTo is used rather than equals so that a scale difference, such as 460 against
        // 460.00, does not fail.
        assertEquals(0, new BigDecimal(total).compareTo(bill.getBigDecimal("invoicable_amount")), name);
        JSONArray items = bill.getJSONArray("sim_isomerism_item_data");
        assertEquals(2, items.size(), name);
        assertEquals(0, new BigDecimal(tax1).compareTo(items.getJSONObject(0).getBigDecimal("tax_amount")), name);
        assertEquals(0, new BigDecimal(tax2).compareTo(items.getJSONObject(1).getBigDecimal("tax_amount")), name);
        // The first log row of every pull must carry operate_type 1.
        assertEquals("1", result.getJSONObject("saved").getJSONArray("sim_bill_log").getJSONObject(0).getString("operate_type"), name);
        return bill;
    }

    @Test
    void pullsEachSystemsOrderIntoTheBillCentre() throws IOException {
        assertPulled("pull-order-newtax.json", "NT-20261201-001", "460", "20.38", "13.00");
        assertPulled("pull-order-fushi.json", "2026120190442705F8", "143", "13.00", "3.90");
        assertPulled("pull-order-fuji.json", "012_345", "145.70", "13.00", "2.70");
        assertPulled("pull-order-gala.json", "QYCY00202612031017", "338", "18.00", "1.20");
        assertPulled("pull-order-centerelectronics.json", "CE-S-20261205-01", "678", "65.00", "13.00");
        // 代金券不可开票：可开票金额按现金 200 分摊到两行
        assertPulled("pull-order-hero.json", "993179_L01_2026-12-04", "200", "10.29", "1.03");
        // 道控订单转到 Hero 与 Gala 拉单，账单记下道控订单号
        JSONObject daoKong = HostRunner.run(scenario("pull-order-daokong.json"));
        // One run returns two entries; index 0 and index 1 are each checked with the same helper
        // against their own bill.
        JSONObject hero = assertPulled(daoKong, "daokong", 0, "993180_L01_2026-12-04", "220", "11.32", "1.13");
        assertEquals("DK20261204001", hero.getString("daokong_order_no"));
        JSONObject gala = assertPulled(daoKong, "daokong", 1, "QYCY00202612041230", "126", "6.45", "0.68");
        assertEquals("DK20261204002", gala.getString("daokong_order_no"));
    }

    @Test
    void orderTheSystemDoesNotHoldGivesTheCodesError() throws IOException {
        JSONObject result = HostRunner.run(scenario("pull-order-not-found.json"));
        JSONObject vo = result.getJSONArray("return").getJSONObject(0);
        assertEquals("当前富士影像返回的开票数据，状态码不正确！", vo.getString("errorMsg"));
        assertEquals(1, vo.getIntValue("failNum"));
        assertNull(result.getJSONObject("saved").get("sim_isomerism_bill_data"));
    }

    @Test
    void orderWithOneSubOrderInvoicedStillPullsTheNewOne() throws IOException {
        JSONObject sc = JSONObject.parseObject(scenario("pull-order-centerelectronics.json"));
        JSONArray orders = sc.getJSONObject("serverData").getJSONObject("ExternalOrderSystemsServer")
                .getJSONObject("centerelectronics").getJSONArray("orders");
        // The copy comes from re-parsing the first order's text, so setting subOrderId to 02
        // leaves the original entry unchanged.
        orders.add(JSONObject.parseObject(orders.getJSONObject(0).toJSONString()).fluentPut("subOrderId", "CE-S-20261205-02"));
        // Seeds a bill for sub-order 01, marked invoiced (invoice_status 1), whose bill_json_data
        // holds the parent order id.
        sc.getJSONObject("data").put("sim_isomerism_bill_data", JSONArray.parseArray("[{\"id\": 9, \"system_code\": \"CE\", "
                + "\"billno\": \"CE-S-20261205-01\", \"bill_json_data\": \"CE-O-20261205-01\", \"invoice_status\": \"1\"}]"));
        // Replaces the scenario's entry point with a direct syncOrder call for system CE, with
        // opKey PC and the parent order number.
        sc.put("call", JSONObject.parseObject("{\"class\": \"kd.imc.sim.billcenter.sys.BillCenterPullOrderService\", \"method\": \"syncOrder\", "
                + "\"args\": [\"CE\", {\"opKey\": \"PC\", \"billNoList\": [{\"billNo\": \"CE-O-20261205-01\"}]}]}"));
        JSONObject result = HostRunner.run(sc.toJSONString());
        // Both sub-orders give a return entry even though 01 is already invoiced, and 02 is saved
        // as a new bill.
        assertEquals(2, result.getJSONArray("return").size());
        assertEquals("CE-S-20261205-02", pulledBill(result, "CE-S-20261205-02").getString("billno"));
    }
}
