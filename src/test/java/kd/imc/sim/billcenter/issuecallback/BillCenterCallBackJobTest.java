/*
 * Runs the bill-center callback scenarios through HostRunner and checks what each bill ends up
 * saved as, what the stubbed external order systems received and which bill logs were written. One
 * test pushes every issued invoice back from the invoice list; the other covers fill-in,
 * cancelling a fill-in and pushing by bill number.
 */
package kd.imc.sim.billcenter.issuecallback;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.lastSavedBy;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 账单中心开票结果回调：发票列表"重新回推"把各系统订单的开票结果回写账单中心并推送到来源系统；回填、取消回填与按单号回推
 */
public class BillCenterCallBackJobTest {

    /** 每张账单（按账单号）的最后一次保存 */
    static Map<String, JSONObject> lastSaved(JSONObject result) {
        // A bill may be saved several times in one run; only its last save, keyed by billno, is
        // kept.
        return lastSavedBy(result, "sim_isomerism_bill_data", "billno");
    }

    /** 外部系统收到的请求，按系统/路径（查询串中的 op）拼接 */
    static String received(JSONObject result) {
        StringBuilder text = new StringBuilder();
        for (Object r : result.getJSONObject("servers").getJSONArray("ExternalOrderSystemsServer")) {
            JSONObject request = (JSONObject) r;
            // One line per request, system then path, a space and the body, so tests can search
            // the text with contains and print it on failure.
            text.append(request.getString("system")).append(request.getString("path")).append(' ').append(request.get("body")).append('\n');
        }
        return text.toString();
    }

    @Test
    void invoiceListCallbackWritesBackAndPushesToEverySystem() throws IOException {
        JSONObject result = HostRunner.run(scenario("bill-center-callback.json"));
        assertEquals("已触发回调，请稍后查看回调结果。发票云》系统管理》发票回推日志",
                result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
        // 已回写的发票重推不再把开票金额回写到开票申请单
        assertFalse(result.getJSONObject("saved").containsKey("sim_original_bill"));
        Map<String, JSONObject> bills = lastSaved(result);
        assertEquals(8, bills.size());
        for (JSONObject bill : bills.values()) {
            // Passing the bill number as the message names the failing bill.
            assertEquals("1", bill.getString("invoice_status"), bill.getString("billno"));
            // compareTo instead of equals ignores BigDecimal scale, so 0 and 0.00 both pass.
            assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("remain_amount")), bill.getString("billno"));
            assertEquals("020-88886666", bill.getString("buyertelno"));
            assertEquals(1, bill.getJSONArray("invoice").size());
        }
        // 各系统按自己的应答记回调成功；Hero 订单经道控回推，道控的回调状态记在 DaoKong 名下
        for (String billNo : new String[]{"NT-20261201-001", "2026120190442705F8", "012_345", "QYCY00202612031017", "CE-S-20261205-01"}) {
            assertEquals("1", bills.get(billNo).getString("callback_status"), billNo);
        }
        // Each substring is a route or payload marker of one external system, and the full text is
        // the assertion message.
        String received = received(result);
        assertTrue(received.contains("newtax/aggregationapi/invoice/result/notice"), received);
        assertTrue(received.contains("fushi/thirdpart/notify/invoice"), received);
        assertTrue(received.contains("SENDINVOICEDATA"), received);
        assertTrue(received.contains("<Confirm xmlns"), received);
        assertTrue(received.contains("daokong/api/dccy/SetOrderInvoiceInfo"), received);
        assertTrue(received.contains("centerelectronics/clinboundwebservice/v2/clb2c/eInvoice/updateInvoiceStatusList"), received);
        // Opera 只记回调标识；捷顺在其库中把该订单标为已开票
        assertEquals("-1", bills.get("F20261205001").getString("callback_status"));
        // The parking order is read back from the stubbed external database table, where the
        // callback set INVOICED to 1.
        JSONObject parking = result.getJSONObject("servers").getJSONObject("ExternalDatabaseServer").getJSONArray("JIESHUN_TAX").getJSONObject(0);
        assertEquals("P20261209001", parking.getString("ORDER_ID"));
        assertEquals(1, parking.getIntValue("INVOICED"));
        JSONArray logs = result.getJSONObject("saved").getJSONArray("sim_bill_log");
        // Six callback logs are expected for the eight bills, all with operate_type 3.
        assertEquals(6, logs.size());
        for (Object log : logs) {
            assertEquals("3", ((JSONObject) log).getString("operate_type"));
        }
    }

    @Test
    void fillInCancelAndPushByBillNo() throws IOException {
        JSONObject result = HostRunner.run(scenario("bill-center-fill-in-cancel.json"));
        Map<String, JSONObject> bills = lastSaved(result);
        JSONObject filled = bills.get("NT-20261201-001");
        assertEquals("1", filled.getString("invoice_status"));
        assertEquals("广州旅客服务有限公司", filled.getString("buyername"));
        assertEquals("26442000000000000001", filled.getJSONArray("invoice").getJSONObject(0).getString("invoiceno"));
        assertEquals("1", filled.getString("callback_status"));
        JSONObject cancelled = bills.get("NT-20261201-002");
        assertEquals("0", cancelled.getString("invoice_status"));
        // Cancelling restores the remaining amount to 143 and empties the bill's invoice list.
        assertEquals(0, new BigDecimal("143").compareTo(cancelled.getBigDecimal("remain_amount")));
        assertTrue(cancelled.getJSONArray("invoice").isEmpty());
        JSONArray logs = result.getJSONObject("saved").getJSONArray("sim_bill_log");
        // Logs are checked by position: 9, then 8, and the third records the external system's
        // answer, code 200.
        assertEquals("9", logs.getJSONObject(0).getString("operate_type"));
        assertEquals("8", logs.getJSONObject(1).getString("operate_type"));
        assertEquals("{\"code\":200,\"message\":\"success\"}", logs.getJSONObject(2).getString("outter_param_tag"));
    }
}
