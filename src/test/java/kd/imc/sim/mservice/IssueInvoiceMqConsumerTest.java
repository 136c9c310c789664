/*
 * Runs the issue-all-electronic.json scenario, in which two waiting digital invoices go through
 * the issue queue to the tax platform server, then checks the final saved state. For each invoice
 * it checks the status, a 20-digit number and a file link on the local server. It also checks that
 * the two numbers differ and counts the file rows. For the source bill it checks the issued amount
 * written back to each line.
 */
package kd.imc.sim.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.imc.sim.task.IssuePlatformFixture;

/**
 * 开票队列：两张数电待开发票经 IssueInvoiceMqHelper 入队，消费者在数电平台替身开具
 */
class IssueInvoiceMqConsumerTest {

    @Test
    void issuesWaitingInvoicesThroughTheQueueAndWritesTheBillBack() throws Exception {
        JSONObject result = HostRunner.run(IssuePlatformFixture.scenario("issue-all-electronic.json"));
        // The run puts any failure under the error key, and its text becomes the assertion
        // message.
        assertFalse(result.containsKey("error"), String.valueOf(result.get("error")));

        Map<Long, JSONObject> invoices = last(result.getJSONObject("saved").getJSONArray("sim_vatinvoice"));
        JSONObject first = invoices.get(21L);
        JSONObject second = invoices.get(22L);
        for (JSONObject invoice : new JSONObject[]{first, second}) {
            assertEquals("0", invoice.getString("issuestatus"));
            assertTrue(invoice.getString("invoiceno").matches("\\d{20}"), invoice.getString("invoiceno"));
            assertTrue(invoice.getString("fileurl").startsWith("http://127.0.0.1:"));
        }
        assertNotEquals(first.getString("invoiceno"), second.getString("invoiceno"));
        // Counts all saved file rows across both invoices, not the rows of each invoice.
        assertEquals(6, result.getJSONObject("saved").getJSONArray("sim_vatinvoice_file").size());

        JSONArray items = last(result.getJSONObject("saved").getJSONArray("sim_original_bill")).get(11L)
                .getJSONArray("sim_original_bill_item");
        assertEquals(0, new BigDecimal("1000").compareTo(items.getJSONObject(0).getBigDecimal("issuedamount")));
        assertEquals(0, new BigDecimal("500").compareTo(items.getJSONObject(1).getBigDecimal("issuedamount")));
    }

    /** 每个主键最后一次保存的行 */
    private static Map<Long, JSONObject> last(JSONArray rows) {
        // Rows are in save order, so a later save of the same id replaces an earlier one and the
        // map keeps each record's final state. A row without an id lands under the null key.
        Map<Long, JSONObject> last = new HashMap<>();
        for (Object row : rows) {
            last.put(((JSONObject) row).getLong("id"), (JSONObject) row);
        }
        return last;
    }
}
