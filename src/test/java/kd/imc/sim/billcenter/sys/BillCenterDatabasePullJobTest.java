/*
 * Scenario tests for the bill-center pulls. Each builds a scenario from a JSON resource, runs it
 * through HostRunner, and checks the return entries, error or saved records, indexing saved
 * sim_isomerism_bill_data records by billno. Variants are made in memory, by text replacement or
 * by inserting JSON into the data, so no extra files are needed. The last test instead starts an
 * external database, loads a SQL script, points a config row at it and calls the service directly.
 */
package kd.imc.sim.billcenter.sys;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.assertAmount;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.lastSavedBy;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataStore;
import kd.bos.host.ExternalDatabaseServer;
import kd.bos.host.HostRunner;

/**
 * 账单中心对接数据库的系统：Opera 按订单号、会议团和定时拉单同步到账单中心，捷顺按车牌号拉单，离职员工中间表
 */
public class BillCenterDatabasePullJobTest {

    /**
     * Saved bills keyed by billno through the shared helper.
     */
    private static Map<String, JSONObject> bills(JSONObject result) {
        return lastSavedBy(result, "sim_isomerism_bill_data", "billno");
    }

    @Test
    void operaFolioSyncedWithChargesAndPayment() throws IOException {
        JSONObject result = HostRunner.run(scenario("pull-opera-folio.json"));
        // The first return entry must report exactly one synced folio.
        assertEquals(1, result.getJSONArray("return").getJSONObject(0).getIntValue("successNum"));
        JSONObject bill = bills(result).get("880001");
        // The folio must give two item rows, one payment row and a bill log entry that carries the
        // manual sync label.
        assertAmount("700", bill.get("invoicable_amount"));
        assertEquals("13800001111", bill.getString("user_phone"));
        JSONArray items = bill.getJSONArray("sim_isomerism_item_data");
        assertEquals(2, items.size());
        assertAmount("33.96", items.getJSONObject(0).get("tax_amount"));
        assertEquals("3070401", items.getJSONObject(1).getString("tax_code"));
        assertEquals("CARD", bill.getJSONArray("sim_isomerism_pay_data").getJSONObject(0).getString("pay_code"));
        assertEquals("手工同步账单数据——散客团", result.getJSONObject("saved").getJSONArray("sim_bill_log").getJSONObject(0).getString("billno"));
        // 系统有多个开票组织时，表头组织按账单的组织编码取
        JSONObject scenario = JSON.parseObject(scenario("pull-opera-folio.json"));
        // The inserted mapping, CH02 to target 200, goes in at index 0 ahead of the file's own;
        // the bill must still get org 100.
        scenario.getJSONObject("data").getJSONArray("sim_source_targe_org_rel").add(0, JSON.parseObject(
                "{\"id\": 2, \"system_code\": \"CH\", \"number\": \"CH02\", \"target_org_id\": 200}"));
        assertEquals(100L, bills(HostRunner.run(scenario.toJSONString())).get("880001").getLongValue("org"));
    }

    @Test
    void operaBlockSyncedFromMeetingView() throws IOException {
        JSONObject bill = bills(HostRunner.run(scenario("pull-opera-block.json"))).get("880002");
        assertEquals("BLK001", bill.getString("block_code"));
        assertAmount("1000", bill.get("remain_amount"));
    }

    @Test
    void scheduledPullSyncsCheckedOutBillsAndBlocksUnpaidOnes() throws IOException {
        Map<String, JSONObject> bills = bills(HostRunner.run(scenario("pull-opera-billnos.json")));
        // Compared as a list, so the key order of the returned map is checked too.
        assertEquals(Arrays.asList("880001", "880003"), new ArrayList<>(bills.keySet()));
        JSONObject unpaid = bills.get("880003");
        // The unpaid bill is still saved, but with invoicable_amount 0, invoice_status -1 and
        // pushstatus -2.
        assertAmount("0", unpaid.get("invoicable_amount"));
        assertEquals("-1", unpaid.getString("invoice_status"));
        assertEquals("-2", unpaid.getString("pushstatus"));
    }

    @Test
    void jieShunVoucherPulledUnlessInvoiced() throws IOException {
        JSONObject result = HostRunner.run(scenario("pull-jieshun-voucher.json"));
        JSONObject bill = bills(result).get("P20261209001");
        assertEquals("粤B12345", bill.getString("voucher_no"));
        JSONObject item = bill.getJSONArray("sim_isomerism_item_data").getJSONObject(0);
        assertAmount("0.06", item.get("tax_rate"));
        assertAmount("1.70", item.get("tax_amount"));

        // Replacing the plate everywhere in the scenario makes the lookup find nothing, and the
        // error message must say no order data was found. The error itself is the failure message.
        JSONObject invoiced = HostRunner.run(scenario("pull-jieshun-voucher.json").replace("粤B12345", "粤B99999"));
        assertTrue(invoiced.getJSONObject("error").getString("message").contains("未找到相关的订单数据"), invoiced.getString("error"));

        // 账单中心已开票、捷顺库中尚未回写：再拉不重置账单
        JSONObject again = HostRunner.run(scenario("pull-jieshun-voucher.json").replace("\"sim_bill_center_category\"",
                "\"sim_isomerism_bill_data\": [{\"id\": 1, \"billno\": \"P20261209001\", \"system_code\": \"JIESHUN\", \"voucher_no\": \"粤B12345\", "
                        + "\"total_amount\": 30, \"invoicable_amount\": 30, \"invoice_amount\": 30, \"remain_amount\": 0, \"invoice_status\": \"1\", \"pushstatus\": \"1\"}], "
                        + "\"sim_bill_center_category\""));
        // The seeded bill is fully invoiced, 30 of 30 with 0 remaining, and is spliced in ahead of
        // the sim_bill_center_category key. The pull reports the plate as already invoiced and
        // saves no bill.
        assertEquals("当前查询的车牌号:粤B12345订单数据，已经完成开票！", again.getJSONArray("return").getJSONObject(0).getString("errorMsg"));
        assertNull(again.getJSONObject("saved").get("sim_isomerism_bill_data"));
    }

    @Test
    void departedEmployeesAreThoseLeftOrRetiredInRange() throws IOException {
        // Once start returns, the finally block stops the server whether or not the assertions
        // pass.
        ExternalDatabaseServer database = new ExternalDatabaseServer();
        String url = database.start();
        try {
            database.load(JSON.parseObject("{\"script\": \"src/test/resources/db/opera.sql\"}"));
            JSONObject data = JSON.parseObject(scenario("sync-depart-employees.json")).getJSONObject("data");
            // Config row 1 is pointed at the started server's URL, so the service reads the rows
            // loaded from opera.sql.
            data.getJSONArray("bdm_imc_config").getJSONObject(1).put("configvalue", url);
            // DataStore is cleared before loading, so records from earlier runs do not mix with
            // this scenario's data.
            DataStore.clear();
            DataStore.load(data);
            List<String> userIds = new ArrayList<>();
            // The service appends to the passed list, and over the given range it must find
            // exactly E1001 and E1002, in that order.
            new OperaCommonLogicService().dealLoadDepartEmployeesMethod(userIds, "2026-12-08", "2026-12-10");
            assertEquals(Arrays.asList("E1001", "E1002"), userIds);
        } finally {
            database.stop();
        }
    }
}
