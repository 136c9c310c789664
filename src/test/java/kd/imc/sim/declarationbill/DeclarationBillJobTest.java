/*
 * Checks declaration bills in three ways: collection from the declaration system through a
 * scenario, editing through a form scenario, and the calculate step of XuNoiBgdCollectServiceImpl
 * run directly on a bill built in code. The scenario results are read from their saved, deleted
 * and model sections. The direct test uses the bill helper, which varies only the transport mode,
 * to show which fees each mode deducts.
 */
package kd.imc.sim.declarationbill;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.assertAmount;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.declarationbill.service.impl.XuNoiBgdCollectServiceImpl;

/**
 * 报关单：从申报系统采集（只取区间内已完成的，同号替换），编辑时重算汇率、运保杂费与开票金额
 */
public class DeclarationBillJobTest {

    @Test
    void collectKeepsCompleteDeclarationsInRangeAndReplacesByBillNo() throws IOException {
        JSONObject result = HostRunner.run(scenario("collect-declarations.json"));
        JSONArray saved = result.getJSONObject("saved").getJSONArray("sim_declaration_bill");
        // One bill is kept from the source. The existing bill with the same number (id 9) is
        // deleted and replaced.
        assertEquals(1, saved.size());
        JSONObject bill = saved.getJSONObject(0);
        assertEquals("531620261000000001", bill.getString("billno"));
        assertEquals(9L, result.getJSONObject("deleted").getJSONArray("sim_declaration_bill").getJSONObject(0).getLongValue("id"));
        // CIF: 运保杂 (100+20+10)*7.1 按原币总价比例冲减，尾差归最后一行
        assertAmount("55877.00", bill.get("issuetotalamount"));
        JSONArray items = bill.getJSONArray("items");
        // Freight, insurance and other fees total (100 + 20 + 10) * 7.1 = 923. The rows take
        // 576.88 and 346.12, and the last row gets 923 - 576.88 rather than its own rounded share.
        assertAmount("576.88", items.getJSONObject(0).get("deductamount"));
        assertAmount("346.12", items.getJSONObject(1).get("deductamount"));
        // issueprice keeps four decimal places.
        assertAmount("838.1552", items.getJSONObject(1).get("issueprice"));
        JSONObject record = result.getJSONObject("saved").getJSONArray("sim_declaration_record").getJSONObject(0);
        assertEquals(1, record.getIntValue("successnum"));
        assertEquals(0, record.getIntValue("failnum"));
        // The 7.1 rate used is also saved as an exchange rate row.
        assertAmount("7.1", result.getJSONObject("saved").getJSONArray("bdm_cur_exchange_rate").getJSONObject(0).get("hl"));
    }

    @Test
    void editRecomputesRatesFeesAndIssueAmounts() throws IOException {
        JSONObject result = HostRunner.run(scenario("edit-declaration.json"));
        // The run must report no errors; an invalid rate appears as a view message instead.
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        assertEquals("汇率必须大于0", result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
        JSONObject model = result.getJSONObject("model");
        assertAmount("7.2", model.get("dealexchangerate"));
        assertAmount("144", model.get("insurlocalamount"));
        assertAmount("111.11", model.get("feerate"));
        JSONArray items = model.getJSONArray("items");
        assertAmount("216", items.getJSONObject(1).get("deallocalprice"));
        // CIF 运保杂 800+72+144 冲减
        assertAmount("635.00", items.getJSONObject(0).get("deductamount"));
        // 800 + 72 + 144 = 1016, split into 635 and 381, the same 5:3 ratio as in the collect
        // test.
        assertAmount("381.00", items.getJSONObject(1).get("deductamount"));
        assertAmount("800", items.getJSONObject(1).get("issueprice"));
        assertAmount("2777.78", items.getJSONObject(1).get("issueoriginamount"));
        assertAmount("55365.00", model.get("issuetotalamount"));
    }

    @Test
    void collectCalculationDeductsByTransMode() {
        XuNoiBgdCollectServiceImpl service = new XuNoiBgdCollectServiceImpl();
        BgdConfig config = new BgdConfig();
        config.setIssueNumConfig("2");
        // FOB 不冲减；C&F 只冲减运费与杂费
        DynamicObject fob = bill("FOB");
        // FOB deducts nothing, so the issue total is (750 + 250) * 7 = 7000.00.
        service.calculate(fob, config);
        assertAmount("0", fob.getDynamicObjectCollection("items").get(0).get("deductamount"));
        assertAmount("7000.00", fob.get("issuetotalamount"));
        DynamicObject cf = bill("C&F");
        service.calculate(cf, config);
        DynamicObjectCollection items = cf.getDynamicObjectCollection("items");
        // C&F deductions total 105 = (10 + 5) * 7, which is the fee and other amounts at rate 7
        // without insurance's 5. They are split 3:1 by the row totals 750 and 250, so row 0's
        // issue amount is 750 * 7 - 78.75 = 5171.25.
        assertAmount("78.75", items.get(0).get("deductamount"));
        assertAmount("26.25", items.get(1).get("deductamount"));
        assertAmount("5171.25", items.get(0).get("issueamount"));
    }

    /**
     * Every rate is 7 and every mark is "3". The rows have totals 750 and 250 and quantities 10
     * and 20.
     */
    private static DynamicObject bill(String transMode) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_declaration_bill");
        bill.set("transmodename", transMode);
        bill.set("issueway", "2");
        bill.set("dealexchangerate", new BigDecimal("7"));
        bill.set("feeMark", "3");
        bill.set("feerate", new BigDecimal("10"));
        bill.set("feeexchangerate", new BigDecimal("7"));
        bill.set("insurMark", "3");
        bill.set("insurrate", new BigDecimal("5"));
        bill.set("insurexchangerate", new BigDecimal("7"));
        bill.set("otherMark", "3");
        bill.set("otherrate", new BigDecimal("5"));
        bill.set("otherexchangerate", new BigDecimal("7"));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        for (int i = 0; i < 2; i++) {
            DynamicObject item = items.addNew();
            item.set("decltotal", new BigDecimal(i == 0 ? "750" : "250"));
            item.set("gqty", new BigDecimal(i == 0 ? "10" : "20"));
        }
        return bill;
    }
}
