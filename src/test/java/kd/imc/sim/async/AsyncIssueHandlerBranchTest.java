/*
 * Exercises the async issuing task against IssuePlatformFixture: which return codes count as still
 * issuing, how queued rows keep their place and count queries until the platform answers, and how
 * an lqpt row still processing after 12 hours 10 minutes turns into a failure. Each test loads
 * scenario data, submits invoices by id, runs the task and checks the sim_async_issue_invoice and
 * sim_vatinvoice rows.
 */
package kd.imc.sim.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.task.IssuePlatformFixture;

/**
 * 异步开票处理的分支：仍在排队的返回码继续排队并计查询次数；乐企处理中超过12小时10分转失败
 */
class AsyncIssueHandlerBranchTest {

    @Test
    void stillQueuedCodes() {
        assertTrue(AllEleIssueInvoiceImpl.isIssuing("1304"));
        assertTrue(AllEleIssueInvoiceImpl.isIssuing("1011"));
        assertTrue(AllEleIssueInvoiceImpl.isIssuing("rpa9999"));
        assertFalse(AllEleIssueInvoiceImpl.isIssuing("2001"));
        assertFalse(AllEleIssueInvoiceImpl.isIssuing("0000"));
    }

    @Test
    void stillQueuedRowsStayAndCountQueriesUntilIssued() throws Exception {
        // 数电平台与税控设备各一张，平台对两家销方的下一次查询仍答开票中
        try (IssuePlatformFixture platform = new IssuePlatformFixture()) {
            JSONObject alle = JSON.parseObject(IssuePlatformFixture.scenario("issue-all-electronic.json")).getJSONObject("data");
            JSONObject device = JSON.parseObject(IssuePlatformFixture.scenario("issue-device-held.json")).getJSONObject("data");
            // Each config value points the stub at its hold route for that seller's tax number, so
            // the first query from either channel still answers issuing.
            alle.getJSONArray("bdm_imc_config").getJSONObject(0).put("configvalue", "${stub}/hold/91440300MA5ALLE001:1");
            device.getJSONArray("bdm_imc_config").getJSONObject(0).put("configvalue", "${stub}/hold/91440300MA5DEV0001:1/tg");
            // The device scenario's config and enterprise rows get id 2 and are appended to the
            // all-electronic data, so one load holds both sellers and both invoices 21 and 41.
            alle.getJSONArray("bdm_imc_config").add(device.getJSONArray("bdm_imc_config").getJSONObject(0).fluentPut("id", 2));
            alle.getJSONArray("bdm_enterprise_baseinfo").add(device.getJSONArray("bdm_enterprise_baseinfo").getJSONObject(0).fluentPut("id", 2));
            alle.getJSONArray("sim_vatinvoice").addAll(device.getJSONArray("sim_vatinvoice"));
            platform.load(alle);
            platform.submit(21L);
            platform.submit(41L);
            assertEquals(2, platform.rows("sim_async_issue_invoice").size());

            // A single task run handles the device row and the all-electronic row alike, as both
            // query counters below show.
            platform.runTgTask();

            List<DynamicObject> async = platform.rows("sim_async_issue_invoice");
            assertEquals(2, async.size());
            for (DynamicObject row : async) {
                assertEquals(1, row.getInt("querycount"));
            }
            assertEquals("3", platform.row("sim_vatinvoice", 21L).getString("issuestatus"));
            assertTrue(platform.row("sim_vatinvoice", 21L).getString("result").contains("开具中"));

            // On the second run the platform no longer holds, so both rows leave the queue and
            // both invoices end with status 0 and a 20-digit number.
            platform.runTgTask();

            assertTrue(platform.rows("sim_async_issue_invoice").isEmpty());
            assertEquals("0", platform.row("sim_vatinvoice", 21L).getString("issuestatus"));
            assertEquals("0", platform.row("sim_vatinvoice", 41L).getString("issuestatus"));
            assertTrue(platform.row("sim_vatinvoice", 21L).getString("invoiceno").matches("\\d{20}"));
        }
    }

    @Test
    void lqptUploadStillProcessingTurnsToFailureAfterTwelveHoursTenMinutes() throws Exception {
        try (IssuePlatformFixture platform = new IssuePlatformFixture()) {
            platform.load(IssuePlatformFixture.lqptData("${stub}/hold/91440300MA5DEV0001:9/lqpt"));
            platform.submit(41L);
            DynamicObject row = platform.rows("sim_async_issue_invoice").get(0);
            assertEquals("lqpt", row.getString("channel"));
            // The lqpt row already carries its invoice number from submission, before any query
            // has run.
            assertEquals("26442000000000000101", row.getString("invoiceno"));

            platform.runLqptTask();

            row = platform.rows("sim_async_issue_invoice").get(0);
            assertEquals(1, row.getInt("querycount"));
            assertEquals("3", platform.row("sim_vatinvoice", 41L).getString("issuestatus"));

            // Backdates creation by 731 minutes, one minute past the 12 hours 10 minutes limit,
            // and saves the row so the next run reads the new time.
            row.set("createdate", new Date(System.currentTimeMillis() - (12 * 60 + 11) * 60 * 1000L));
            DataStore.save(row);
            platform.runLqptTask();

            assertTrue(platform.rows("sim_async_issue_invoice").isEmpty());
            DynamicObject invoice = platform.row("sim_vatinvoice", 41L);
            assertEquals("1", invoice.getString("issuestatus"));
            assertEquals("发票上传处理中", invoice.getString("result"));
            assertEquals(1, platform.rows("sim_issue_fail_record").size());
        }
    }
}
