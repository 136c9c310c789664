/*
 * Tests issuing through a tax-control device, where the platform first answers that issuing is
 * still in progress. The first test runs the issue-device-async.json scenario through HostRunner.
 * It checks that the async records are created, then removed once the task completes the invoices
 * and writes the issued amounts back to the bills. The other two tests use IssuePlatformFixture
 * with the held-device data. One edits an invoice so the platform refuses it and checks the
 * failure record; the other sets host mode and checks the recorded stock.
 */
package kd.imc.sim.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;

/**
 * 税控设备开票：平台答“开票中”，发票入异步开票记录，定时任务查询后完成或记录失败
 */
class SyncTGInvoiceTaskTest {

    /**
     * Passed as both hold arguments to load, so the held path in the data stays as written.
     */
    private static final String HOLD = "/hold/91440300MA5DEV0001/";

    @Test
    void stillIssuingInvoicesAreCompletedByTheTask() throws Exception {
        // 开票申请单列表提交开票（入开票队列），设备答开票中；定时任务查询后完成
        JSONObject result = HostRunner.run(IssuePlatformFixture.scenario("issue-device-async.json"));
        assertFalse(result.containsKey("error"), String.valueOf(result.get("error")));
        JSONObject saved = result.getJSONObject("saved");
        // Two async records are saved and two deleted: one per invoice, removed after the task
        // finishes it.
        assertEquals(2, saved.getJSONArray("sim_async_issue_invoice").size());
        assertEquals(2, result.getJSONObject("deleted").getJSONArray("sim_async_issue_invoice").size());

        Map<Long, JSONObject> invoices = last(saved.getJSONArray("sim_vatinvoice"));
        assertEquals(2, invoices.size());
        for (JSONObject invoice : invoices.values()) {
            assertEquals("0", invoice.getString("issuestatus"));
            assertTrue(invoice.getString("invoicecode").matches("\\d{12}"));
            assertTrue(invoice.getString("invoiceno").matches("\\d{8}"));
            assertEquals(20, invoice.getString("checkcode").length());
        }
        for (JSONObject bill : last(saved.getJSONArray("sim_original_bill")).values()) {
            JSONObject item = bill.getJSONArray("sim_original_bill_item").getJSONObject(0);
            // Each line is fully issued, with issuedamount equal to amount.
            assertEquals(0, item.getBigDecimal("amount").compareTo(item.getBigDecimal("issuedamount")));
        }
    }

    @Test
    void failedAnswerRecordsTheFailure() throws Exception {
        try (IssuePlatformFixture platform = new IssuePlatformFixture()) {
            platform.load("issue-device-held.json", HOLD, HOLD);
            // 明细金额与合计金额不一致，平台完成开具时拒绝
            DynamicObject invoice = platform.row("sim_vatinvoice", 41L);
            // 300 no longer matches the line totals. The row is saved to the store before submit,
            // so the queued issue reads the edited row.
            invoice.set("invoiceamount", new BigDecimal("300"));
            DataStore.save(invoice);
            platform.submit(41L);

            platform.runTgTask();

            // Read again because the task saves a new state of the row.
            invoice = platform.row("sim_vatinvoice", 41L);
            assertEquals("1", invoice.getString("issuestatus"));
            assertTrue(invoice.getString("result").contains("不一致"), invoice.getString("result"));
            // A failure leaves invoiceno empty and still clears the async record.
            assertEquals("", invoice.getString("invoiceno"));
            assertTrue(platform.rows("sim_async_issue_invoice").isEmpty());
            List<DynamicObject> failures = platform.rows("sim_issue_fail_record");
            assertEquals(1, failures.size());
            assertEquals("ORD-TG-0001", failures.get(0).getString("orderno"));
        }
    }

    @Test
    void hostModeDeviceRecordsItsStock() throws Exception {
        try (IssuePlatformFixture platform = new IssuePlatformFixture()) {
            platform.load("issue-device-held.json", HOLD, HOLD);
            // 主机模式（4）的设备开具完成后，按设备记录该票种（电子普票）的剩余票量
            DynamicObject invoice = platform.row("sim_vatinvoice", 41L);
            // Set and saved before submit so the device is treated as host mode.
            invoice.set("issuesource", "4");
            DataStore.save(invoice);
            platform.submit(41L);

            platform.runTgTask();

            assertEquals("0", platform.row("sim_vatinvoice", 41L).getString("issuestatus"));
            // The first stock row belongs to the device, and its e-invoice stock after this issue
            // is checked against the expected count.
            DynamicObject stock = platform.rows("bdm_stock_manage").get(0);
            assertEquals("661030040520", stock.getString("equipmentno"));
            assertEquals(99L, stock.getLong("einvoicestock"));
        }
    }

    /** 每个主键最后一次保存的行 */
    private static Map<Long, JSONObject> last(JSONArray rows) {
        // Rows are in save order, so later saves of an id replace earlier ones and the map keeps
        // each record's final state.
        Map<Long, JSONObject> last = new HashMap<>();
        for (Object row : rows) {
            last.put(((JSONObject) row).getLong("id"), (JSONObject) row);
        }
        return last;
    }
}
