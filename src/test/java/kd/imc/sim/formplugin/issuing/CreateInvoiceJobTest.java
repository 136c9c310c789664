package kd.imc.sim.formplugin.issuing;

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
 * 开票页面：手工填开两行明细的蓝票，由税控设备（stand-in）编号开具；尾差超限的发票被页面拒绝
 */
public class CreateInvoiceJobTest {

    private static JSONObject lastMessage(JSONObject result) {
        JSONArray messages = result.getJSONObject("view").getJSONArray("messages");
        return messages.getJSONObject(messages.size() - 1);
    }

    @Test
    void blueInvoiceFilledInIsIssuedWithTheNextNumber() throws IOException {
        JSONObject result = HostRunner.run(scenario("create-invoice-blue.json"));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        // 下一张发票代码号码与开出的发票一致
        JSONObject model = result.getJSONObject("model");
        JSONArray saved = result.getJSONObject("saved").getJSONArray("sim_vatinvoice");
        JSONObject invoice = saved.getJSONObject(saved.size() - 1);
        assertEquals("0", invoice.getString("issuestatus"));
        assertEquals(model.getString("invoicecode"), invoice.getString("invoicecode"));
        assertEquals(model.getString("invoiceno"), invoice.getString("invoiceno"));
        assertEquals(0, new BigDecimal("14690").compareTo(invoice.getBigDecimal("totalamount")));
        assertEquals(2, invoice.getJSONArray("items").size());
        assertEquals("91440300MA5EXAMPLE", invoice.getString("salertaxno"));
        assertTrue(lastMessage(result).getString("text").contains(invoice.getString("invoiceno")));

        JSONObject refused = HostRunner.run(scenario("create-invoice-refused.json"));
        assertFalse(refused.getJSONObject("saved").containsKey("sim_vatinvoice"));
        assertEquals("发票数据不合法[第2行，税额误差大于0.06]", lastMessage(refused).getString("text"));
    }
}
