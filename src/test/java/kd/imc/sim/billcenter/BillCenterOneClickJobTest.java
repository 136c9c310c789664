/*
 * Runs the bill-center one-click scenarios through HostRunner and checks the returned amounts per
 * invoice type, the per-line special/normal check and the saved bills. The second test edits the
 * same scenario in memory to show that non-invoicable lines and bills add no amount and that a
 * bill without an org is refused.
 */
package kd.imc.sim.billcenter;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostRunner;

/**
 * 账单中心一键开票：申请专票的订单按明细专票配置分成专票与普票金额，申请普票的订单明细全按普票；回写购方信息；申请单逐行专普票校验；
 * 不可开票的账单与明细不计金额，无组织的账单被拒
 */
public class BillCenterOneClickJobTest {

    @Test
    void oneClickSplitsSpecialAndNormalAndWritesTheBuyer() throws IOException {
        JSONObject result = HostRunner.run(scenario("bill-center-one-click.json"));
        JSONArray calls = result.getJSONArray("calls");
        // Copying into a TreeMap sorts the keys, so the expected JSON text does not depend on the
        // response's key order.
        assertEquals("{\"081\":600,\"082\":200,\"totalAmount\":800}",
                JSONObject.toJSONString(new TreeMap<>(calls.getJSONObject(0).getJSONObject("return").getJSONObject("data"))));
        assertEquals("{\"081\":300,\"totalAmount\":300}",
                JSONObject.toJSONString(new TreeMap<>(calls.getJSONObject(1).getJSONObject("return").getJSONObject("data"))));
        assertEquals("{\"1\":\"01\",\"2\":\"02\",\"3\":\"02\"}", calls.getJSONObject(2).getJSONObject("return").getString("data"));

        JSONArray saved = result.getJSONObject("saved").getJSONArray("sim_isomerism_bill_data");
        JSONObject special = saved.getJSONObject(0);
        assertEquals("081", special.getString("invoicetype"));
        assertEquals("91440101MA5GUEST01", special.getString("buyertaxno"));
        assertEquals("13800000000", special.getString("user_phone"));
        assertEquals("020-88886666", special.getString("buyertelno"));
        assertEquals("01", special.getJSONArray("sim_isomerism_item_data").getJSONObject(0).getString("openinvoicetype"));
        // The first saved bill is the special one and the last the normal one, so these checks
        // rely on save order.
        JSONObject normal = saved.getJSONObject(saved.size() - 1);
        assertEquals("082", normal.getString("invoicetype"));
        assertEquals("02", normal.getJSONArray("sim_isomerism_item_data").getJSONObject(0).getString("openinvoicetype"));
    }

    @Test
    void groupingSkipsWhatCannotBeInvoicedAndRefusesABillWithoutOrg() throws IOException {
        // bills is a view into sc, so the edits below reach the scenario text run later;
        // OrderedField keeps the original key order on re-serialization.
        JSONObject sc = JSON.parseObject(scenario("bill-center-one-click.json"), Feature.OrderedField);
        JSONArray bills = sc.getJSONObject("data").getJSONArray("sim_isomerism_bill_data");
        // 第一张的餐饮明细不可开票，第二张整单不可开票
        bills.getJSONObject(0).getJSONArray("sim_isomerism_item_data").getJSONObject(1).put("invoicable_switch", "0");
        bills.getJSONObject(1).put("invoice_status", "-1");
        JSONObject call = sc.getJSONArray("calls").getJSONObject(0);
        call.getJSONArray("args").getJSONObject(0).put("billNos", JSON.parseArray("[\"F20261205001\", \"F20261205002\"]"));
        // Only the first call is kept, restricted to the first two bill numbers.
        sc.put("call", call);
        sc.remove("calls");
        JSONObject grouped = HostRunner.run(sc.toJSONString()).getJSONObject("return");
        assertEquals("{\"081\":600,\"totalAmount\":600}", JSONObject.toJSONString(new TreeMap<>(grouped.getJSONObject("data"))));

        // This run keeps the earlier edits and only removes the first bill's org.
        bills.getJSONObject(0).remove("org");
        JSONObject refused = HostRunner.run(sc.toJSONString()).getJSONObject("return");
        assertEquals(false, refused.getBooleanValue("success"));
        assertEquals("当前账单编号:F20261205001，关联的组织对象不存在！", refused.getString("message"));
    }
}
