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

    /** 拉单后存入账单中心的最后一张账单 */
    static JSONObject pulledBill(JSONObject result) {
        JSONArray bills = result.getJSONObject("saved").getJSONArray("sim_isomerism_bill_data");
        return bills.getJSONObject(bills.size() - 1);
    }

    /** 各系统：场景、账单号、价税合计、两行税额 */
    private static void assertPulled(String name, String billNo, String total, String tax1, String tax2) throws IOException {
        JSONObject result = HostRunner.run(scenario(name));
        assertNull(result.get("error"), name);
        JSONObject vo = result.getJSONArray("return").getJSONObject(0);
        assertNull(vo.get("errorMsg"), name + ": " + vo.get("errorMsg"));
        assertEquals(billNo, vo.getString("billNo"), name);
        JSONObject bill = pulledBill(result);
        assertEquals(billNo, bill.getString("billno"), name);
        assertEquals(0, new BigDecimal(total).compareTo(bill.getBigDecimal("invoicable_amount")), name);
        JSONArray items = bill.getJSONArray("sim_isomerism_item_data");
        assertEquals(2, items.size(), name);
        assertEquals(0, new BigDecimal(tax1).compareTo(items.getJSONObject(0).getBigDecimal("tax_amount")), name);
        assertEquals(0, new BigDecimal(tax2).compareTo(items.getJSONObject(1).getBigDecimal("tax_amount")), name);
        assertEquals("1", result.getJSONObject("saved").getJSONArray("sim_bill_log").getJSONObject(0).getString("operate_type"), name);
    }

    @Test
    void pullsEachSystemsOrderIntoTheBillCentre() throws IOException {
        assertPulled("pull-order-newtax.json", "NT-20261201-001", "460", "20.38", "13.00");
        assertPulled("pull-order-fushi.json", "2026120190442705F8", "143", "13.00", "3.90");
    }

    @Test
    void orderTheSystemDoesNotHoldGivesTheCodesError() throws IOException {
        JSONObject result = HostRunner.run(scenario("pull-order-not-found.json"));
        JSONObject vo = result.getJSONArray("return").getJSONObject(0);
        assertEquals("当前富士影像返回的开票数据，状态码不正确！", vo.getString("errorMsg"));
        assertEquals(1, vo.getIntValue("failNum"));
        assertNull(result.getJSONObject("saved").get("sim_isomerism_bill_data"));
    }
}
