/*
 * Runs the edit-org scenario and checks the lookup list that it opens and the value that it writes
 * back. The list must be the bdm_org form in lookup mode. It must be filtered by the seller's tax
 * number and also receive that number as a custom parameter. After the choice, the model's orgid
 * must hold the chosen organisation, 101.
 */
package kd.imc.sim.formplugin.editorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest;

/**
 * 选择销售组织：打开与开票组织同税号的税务组织列表，选中的组织回填开票组织
 */
class EditOrgJobTest {

    @Test
    void opensOrgsOfTheSameTaxNumberAndTakesTheChosenOne() throws IOException {
        JSONObject result = HostRunner.run(SubmitOriginalBillsJobTest.scenario("edit-org.json"));
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        // The lookup is the first form the view opened.
        JSONObject list = result.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("bdm_org", list.getString("billFormId"));
        assertTrue(list.getBooleanValue("lookUp"));
        assertEquals("epinfo.number = 91440300MA5EXAMPLE", list.getJSONArray("filters").getString(0));
        assertEquals("91440300MA5EXAMPLE", list.getJSONObject("customParams").getString("salerTaxNo"));
        // The model holds the chosen organisation's id, which shows the selection was written
        // back.
        assertEquals(101L, result.getJSONObject("model").getLongValue("orgid"));
    }
}
