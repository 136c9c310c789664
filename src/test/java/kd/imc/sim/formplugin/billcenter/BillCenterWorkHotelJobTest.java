package kd.imc.sim.formplugin.billcenter;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * 酒店工作台：两张 Opera 账单初始化汇总可开票金额，查抬头，缺收票人联系方式被拒，下推开票申请单、预览、确认开票并查看结果
 */
public class BillCenterWorkHotelJobTest {

    @Test
    void initProcessPreviewAndIssue() throws IOException {
        JSONObject result = HostRunner.run(scenario("bill-center-workhotel.json"));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        JSONObject init = BillWorkbenchJobTest.reply(result, "invoiceworkhotel", "init");
        assertEquals(0, new BigDecimal("1100").compareTo(init.getBigDecimal("totalAmount")));
        JSONArray applyAmounts = init.getJSONArray("applyAmounts");
        assertEquals(0, new BigDecimal("900").compareTo(applyAmounts.getJSONObject(0).getBigDecimal("canApplyAmount")));
        assertEquals(0, new BigDecimal("200").compareTo(applyAmounts.getJSONObject(1).getBigDecimal("canApplyAmount")));
        assertEquals("91440101MA5GUEST01", BillWorkbenchJobTest.reply(result, "invoiceworkhotel", "process/searchTitle")
                .getJSONArray("company").getJSONObject(0).getString("taxNo"));

        JSONArray messages = result.getJSONObject("view").getJSONArray("messages");
        assertEquals("请确认发票抬头", messages.getJSONObject(0).getString("text"));
        assertEquals("请填写购买方邮箱或手机号", messages.getJSONObject(1).getString("text"));
        assertEquals("已提交重新开票", messages.getJSONObject(2).getString("text"));

        Map<Long, JSONObject> invoices = SubmitOriginalBillsJobTest.lastSaved(result, "sim_vatinvoice");
        assertEquals(2, invoices.size());
        JSONObject room = invoices.get(100000000000000013L);
        assertEquals("0", room.getString("issuestatus"));
        assertEquals(0, new BigDecimal("800").compareTo(room.getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("45.28").compareTo(room.getBigDecimal("totaltax")));
        assertEquals("李四", room.getString("drawer"));
        assertEquals("晚", room.getJSONArray("items").getJSONObject(0).getString("unit"));
        assertEquals(3, result.getJSONObject("saved").getJSONArray("sim_bill_inv_relation").size());
        assertEquals(2, BillWorkbenchJobTest.reply(result, "invoiceworkhotel", "issue/showDetail").getJSONArray("result").size());
    }
}
