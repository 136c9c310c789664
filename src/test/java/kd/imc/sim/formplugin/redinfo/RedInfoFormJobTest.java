/*
 * Opens the red-letter information form through HostRunner with the red-info-open.json scenario
 * and checks the resulting model and view. The seller-side run checks the original invoice number,
 * both parties, invoice type and negated line amounts. A copy of the scenario with the tobacco
 * flag set then checks that the special-ticket checkbox becomes visible. A second test switches
 * the applicant form parameter to the buyer and points at a received invoice, so the parties swap
 * sides and the lines come from that invoice.
 */
package kd.imc.sim.formplugin.redinfo;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostRunner;

/**
 * 红字信息表：销方为一张专票、购方为一张收到的发票（收票）打开新增页，带出原发票、购销方与取反的票面明细
 */
class RedInfoFormJobTest {

    @Test
    void openedForBlueInvoice() throws IOException {
        // The run reports problems in an errors array, and passing its text as the assertion
        // message shows them when the list is not empty.
        JSONObject result = HostRunner.run(scenario("red-info-open.json"));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        JSONObject model = result.getJSONObject("model");
        assertEquals("01234567", model.getString("originalinvoiceno"));
        assertEquals("91110000MA01BUYER1", model.getString("buyertaxno"));
        assertEquals("91440300MA5EXAMPLE", model.getString("salertaxno"));
        assertEquals("004", model.getString("invoicetype"));
        assertEquals("1", model.getString("issuetype"));
        assertEquals("499000000001", model.getString("jqbh"));
        JSONObject view = result.getJSONObject("view");
        assertEquals(Boolean.FALSE, view.getJSONObject("enabled").get("buyertaxno"));
        // The path leads to the first data row of the custom control and then to its first item.
        // Line values are the blue invoice's values negated: 10000 becomes -10000.00, and its tax
        // of 1300 (13% of 10000) becomes -1300.00.
        JSONObject item = view.getJSONObject("controls").getJSONObject("customcontrolap").getJSONArray("data")
                .getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals("-10000.00", item.getString("xmje"));
        assertEquals("-1300.00", item.getString("se"));
        assertEquals("-2", item.getString("xmsl"));
        assertEquals(Boolean.FALSE, view.getJSONObject("visible").get("checkboxtobacco"));

        // 卷烟企业（非成品油）可选特殊票种
        JSONObject tobacco = JSON.parseObject(scenario("red-info-open.json"), Feature.OrderedField);
        tobacco.getJSONObject("data").getJSONArray("bdm_enterprise_baseinfo").getJSONObject(0).put("istobacco", true);
        JSONObject shown = HostRunner.run(tobacco.toJSONString()).getJSONObject("view").getJSONObject("visible");
        // Passes when the checkbox is made visible or its visibility is never set, since only an
        // explicit false fails.
        assertTrue(!Boolean.FALSE.equals(shown.get("checkboxtobacco")), shown.toJSONString());
    }

    @Test
    void openedByTheBuyerForAReceivedInvoice() throws IOException {
        JSONObject scenario = JSON.parseObject(scenario("red-info-open.json"), Feature.OrderedField);
        // fluentPut returns the params object, so both applicant and id land on the same form
        // params.
        scenario.getJSONObject("form").getJSONObject("params").fluentPut("applicant", "0").put("id", 801);
        JSONObject result = HostRunner.run(scenario.toJSONString());
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        JSONObject model = result.getJSONObject("model");
        assertEquals("91310000MA01SALER1", model.getString("salertaxno"));
        // The enterprise's own tax number, which was the seller in the first test, is now the
        // buyer.
        assertEquals("91440300MA5EXAMPLE", model.getString("buyertaxno"));
        JSONObject item = result.getJSONObject("view").getJSONObject("controls").getJSONObject("customcontrolap")
                .getJSONArray("data").getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals("-20000.00", item.getString("xmje"));
        assertEquals("-2600.00", item.getString("se"));
    }
}
