/*
 * Runs BillValidaterHelper.validBillInvoice on the first bill of the submit-original-bills
 * scenario, with one field changed per case, and checks the failure message. load resets the data
 * store before each test. valid copies the bill, applies the change, builds it with
 * DataStore.fromJson and returns the message, or null when the bill passes.
 */
package kd.imc.sim.common.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.host.DataStore;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest;

/**
 * 开票校验（BillValidaterHelper.validBillInvoice）的规则：必填项、税率与金额、特殊票种
 */
class BillValidaterHelperTest {

    private JSONObject scenario;

    @BeforeEach
    void load() throws IOException {
        // Reloaded for every test, so no change made by an earlier test stays in the store.
        scenario = JSON.parseObject(SubmitOriginalBillsJobTest.scenario("submit-original-bills.json"));
        DataStore.clear();
        DataStore.load(scenario.getJSONObject("data"));
    }

    /** 场景中的第一张合法单据，按 change 修改后校验，返回失败信息（通过时为 null） */
    private String valid(Consumer<JSONObject> change) {
        // Serialising and re-parsing gives a copy, so a change never touches the scenario object
        // that later cases reuse.
        JSONObject bill = JSON.parseObject(scenario.getJSONObject("data").getJSONArray("sim_original_bill").getJSONObject(0).toJSONString());
        change.accept(bill);
        ApiResult result = BillValidaterHelper.validBillInvoice(DataStore.fromJson("sim_original_bill", bill), false,
                new BillCheckProcessDto(Boolean.TRUE));
        return result.getSuccess() ? null : result.getMessage();
    }

    private static JSONObject item(JSONObject bill) {
        return bill.getJSONArray("sim_original_bill_item").getJSONObject(0);
    }

    private static void assertFails(String message, String expected) {
        // A null message means validation passed, which counts as a failure of the expected rule.
        assertFalse(message == null, "expected failure: " + expected);
        assertTrue(message.contains(expected), message);
    }

    @Test
    void requiredFields() {
        // The unchanged bill must pass, so each later failure comes from its own change.
        assertTrue(valid(b -> { }) == null);
        assertFails(valid(b -> b.put("salername", "")), "销方名称不能为空");
        assertFails(valid(b -> b.put("drawer", "")), "开票人必填");
        assertFails(valid(b -> item(b).put("revenuecode", "")), "明细分类编码未传入或不正确");
    }

    @Test
    void taxRateAndAmounts() {
        assertFails(valid(b -> item(b).put("taxrate", "0.14")), "税率[0.14]不合法");
        // Setting tax and tax-included amount together gives a row whose tax does not match its
        // amount and rate.
        assertFails(valid(b -> item(b).fluentPut("tax", 1200).put("taxamount", 11200)), "明细金额与税额计算有误");
        assertFails(valid(b -> b.fluentPut("totalamount", 11400).put("originalincludetaxamount", 11400)), "明细合计金额与传入合计金额不一致");
        assertFails(valid(b -> b.put("originalincludetaxamount", 11320)), "原始价税合计与价税合计相差不能超过10");
    }

    @Test
    void specialInvoiceTypes() {
        assertFails(valid(b -> b.put("invoicetype", "004")), "开具专用发票购方银行账号不能为空");
        assertFails(valid(b -> b.put("specialtype", "E03")), "不支持数电的特殊票种");
    }
}
