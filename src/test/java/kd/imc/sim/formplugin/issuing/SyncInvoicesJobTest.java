/*
 * Runs the sync-device scenario with HostRunner and checks the saved invoices and the messages
 * shown. The success test expects two saved rows in order: first the existing invoice with its new
 * status, then a created one with buyer, status and goods filled in. The refusal test edits the
 * scenario text. Through message(), it expects nothing saved and the first message to give the
 * reason.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 发票同步对话框：按发票代码从托管税控服务器同步，已有的发票更新状态（设备上已作废），没有的新建
 */
public class SyncInvoicesJobTest {

    @Test
    void syncTwoInvoicesFromDevice() throws IOException {
        JSONObject result = HostRunner.run(scenario("sync-device.json"));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        assertEquals("发票同步成功", result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
        JSONArray saved = result.getJSONObject("saved").getJSONArray("sim_vatinvoice");
        // One row is updated and one is created.
        assertEquals(2, saved.size());
        JSONObject existing = saved.getJSONObject(0);
        assertEquals("00000501", existing.getString("invoiceno"));
        // Status "6" is the same value VoidInvoicesJobTest expects after a void.
        assertEquals("6", existing.getString("invoicestatus"));
        JSONObject created = saved.getJSONObject(1);
        assertEquals("00000502", created.getString("invoiceno"));
        assertEquals("北京采购二有限公司", created.getString("buyername"));
        assertEquals("0", created.getString("issuestatus"));
        assertEquals("服务器", created.getJSONArray("items").getJSONObject(0).getString("goodsname"));
    }

    /** 托管服务器须选具体的发票种类；设备须已登记 */
    @Test
    void syncRefusals() throws IOException {
        // String.replace changes every occurrence. The value "2" must therefore appear only in the
        // invoice-type setting, and the device number only where it is selected.
        assertEquals("联云托管设备必须选择具体的发票类型", message(scenario("sync-device.json").replace("\"value\": \"2\"", "\"value\": \"-1\"")));
        assertEquals("设备编号:661000000008不存在，同步发票失败",
                message(scenario("sync-device.json").replace("\"value\": \"661000000009\"", "\"value\": \"661000000008\"")));
    }

    /**
     * Checks a refused run: nothing saved, and the first message returned. Event errors are not
     * checked here.
     */
    private static String message(String scenarioText) {
        JSONObject result = HostRunner.run(scenarioText);
        assertTrue(result.getJSONObject("saved").isEmpty());
        return result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text");
    }
}
