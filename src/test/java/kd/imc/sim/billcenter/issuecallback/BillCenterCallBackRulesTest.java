/*
 * Checks the branches of pushing one bill's invoice by bill number, each case reparsing the
 * fill-in scenario, keeping only its third call and changing the data first. Results are read from
 * the last request the external order system received and from the last saved bill.
 */
package kd.imc.sim.billcenter.issuecallback;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostRunner;

/**
 * 按单号回推的分支：开票失败按 9999 推送失败原因，红票按红冲推送并记入账单已开发票，来源系统不认的订单记回调失败次数
 */
public class BillCenterCallBackRulesTest {

    /** 回填场景只保留按单号回推（OB-1 的发票），先按 change 改数据 */
    private static JSONObject pushOb1(Consumer<JSONObject> change) throws IOException {
        JSONObject sc = JSON.parseObject(scenario("bill-center-fill-in-cancel.json"), Feature.OrderedField);
        JSONArray calls = sc.getJSONArray("calls");
        // calls[2] is the push-by-bill-number call; it replaces the list so HostRunner runs it
        // alone.
        sc.put("call", calls.get(2));
        sc.remove("calls");
        // Changes apply to a fresh parse each time, so one case's edits never leak into the next.
        change.accept(sc.getJSONObject("data"));
        return HostRunner.run(sc.toJSONString());
    }

    private static JSONObject invoice(JSONObject data) {
        return data.getJSONArray("sim_vatinvoice").getJSONObject(0);
    }

    private static JSONObject pushed(JSONObject result) {
        JSONArray received = result.getJSONObject("servers").getJSONArray("ExternalOrderSystemsServer");
        return received.getJSONObject(received.size() - 1).getJSONObject("body");
    }

    private static JSONObject lastBill(JSONObject result) {
        JSONArray bills = result.getJSONObject("saved").getJSONArray("sim_isomerism_bill_data");
        return bills.getJSONObject(bills.size() - 1);
    }

    @Test
    void failedRedAndUnknownOrdersTakeTheirOwnBranch() throws IOException {
        JSONObject failed = pushOb1(data -> {
            // Status 1 marks the invoice as failed, so its result text is pushed as errorMsg under
            // status 9999.
            invoice(data).put("issuestatus", "1");
            invoice(data).put("result", "购方税号校验不通过");
        });
        JSONObject info = pushed(failed).getJSONArray("invInfos").getJSONObject(0);
        assertEquals("9999", info.getString("status"));
        assertEquals("购方税号校验不通过", info.getString("errorMsg"));

        JSONObject red = pushOb1(data -> {
            // Issue type 1 with an original number and a negative total makes a red invoice,
            // pushed with invType 1 and logged as operate_type 4.
            invoice(data).put("issuetype", "1");
            invoice(data).put("originalinvoiceno", "26442000000000000009");
            invoice(data).put("totalamount", -460);
        });
        info = pushed(red).getJSONArray("invInfos").getJSONObject(0);
        assertEquals("1", info.getString("invType"));
        assertEquals("26442000000000000009", info.getString("originalInvNumber"));
        assertEquals("4", red.getJSONObject("saved").getJSONArray("sim_bill_log").getJSONObject(0).getString("operate_type"));
        // The bill's first recorded invoice is still the one from the scenario, so the red invoice
        // is added rather than replacing it.
        assertEquals("26442000000000000001", lastBill(red).getJSONArray("invoice").getJSONObject(0).getString("invoiceno"));

        // An extracted code the source system does not know gets a 404 answer, which is logged and
        // turns the bill's callback status to 2 with callback_num 1.
        JSONObject unknown = pushOb1(data -> data.getJSONArray("sim_isomerism_bill_data").getJSONObject(0).put("extracted_code", "4120261201999"));
        assertEquals(404, JSON.parseObject(unknown.getJSONObject("saved").getJSONArray("sim_bill_log").getJSONObject(0)
                .getString("outter_param_tag")).getIntValue("code"));
        assertEquals("2", lastBill(unknown).getString("callback_status"));
        assertEquals(1, lastBill(unknown).getIntValue("callback_num"));
    }

    @Test
    void failedInvoiceOfTwoBillsIsPushedForEach() throws IOException {
        JSONObject result = pushOb1(data -> {
            invoice(data).put("issuestatus", "1");
            // The extra link ties a second bill's entry to the same original bill, so the failed
            // invoice belongs to two bills and one request is sent per bill.
            data.getJSONArray("botp_link").add(JSON.parseObject("{\"id\": 3, \"sentity\": \"sim_isomerism_bill_data\", \"sbillid\": 2, "
                    + "\"sentryid\": 102, \"tentity\": \"sim_original_bill\", \"tbillid\": 201, \"tentryid\": 301}"));
        });
        JSONArray received = result.getJSONObject("servers").getJSONArray("ExternalOrderSystemsServer");
        assertEquals(2, received.size());
        assertEquals("4120261201002", received.getJSONObject(1).getJSONObject("body").getString("invExtractNo"));
    }
}
