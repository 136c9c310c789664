/*
 * Drives the invoice risk-control checks end to end through HostRunner, which runs a JSON scenario
 * of stored rows plus service calls or form events and returns each call's return value and every
 * saved row. Each test loads a scenario file through SubmitOriginalBillsJobTest.scenario, may edit
 * its rows or calls in memory, runs it and asserts on the call results and the saved
 * sim_risk_control_record rows.
 */
package kd.imc.sim.formplugin.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostRunner;
import kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest;

/**
 * 单据风控：两张单据经开放接口校验，购方在黑名单上的一张被拦截并记下锁定的风控记录，解锁后再校验放行；
 * 风控记录列表解锁所选记录
 */
class RiskControlJobTest {

    /**
     * Parses with OrderedField so that key order survives the round trip back to text through
     * toJSONString. Every call builds a fresh object, so a test can mutate its copy without
     * affecting the other tests.
     */
    private static JSONObject scenario() throws IOException {
        return JSON.parseObject(SubmitOriginalBillsJobTest.scenario("risk-control.json"), Feature.OrderedField);
    }

    @Test
    void blackListedBuyerIsStoppedUntilUnlocked() throws IOException {
        // Each entry of "calls" holds the outcome of one scenario call, in the order the scenario
        // lists them. The call's value is under "return", or "error" if the call threw.
        JSONObject result = HostRunner.run(scenario().toJSONString());
        JSONArray calls = result.getJSONArray("calls");
        assertTrue(calls.getJSONObject(0).getJSONObject("return").getBooleanValue("success"));
        // The second call is the one refused; its data carries the number of the bill that was
        // stopped.
        JSONObject stopped = calls.getJSONObject(1).getJSONObject("return");
        assertEquals("1015", stopped.getString("errorCode"));
        assertEquals("RISK-002", stopped.getString("data"));
        assertEquals("购买方为自定义黑名单企业，案件类型为虚开发票", stopped.getString("message"));
        assertTrue(calls.getJSONObject(2).getJSONObject("return").getBooleanValue("success"));
        assertTrue(calls.getJSONObject(3).getJSONObject("return").getBooleanValue("success"));

        // "saved" lists every write in the order it happened, so one record saved twice shows up
        // twice. The equal ids below prove that the unlock updated the lock record in place rather
        // than adding a new one.
        JSONArray records = result.getJSONObject("saved").getJSONArray("sim_risk_control_record");
        assertEquals(2, records.size());
        assertEquals("lock", records.getJSONObject(0).getString("riskstatus"));
        assertEquals("RISK-002", records.getJSONObject(0).getString("bizno"));
        assertEquals("unlock", records.getJSONObject(1).getString("riskstatus"));
        assertEquals(records.getJSONObject(0).getLong("id"), records.getJSONObject(1).getLong("id"));
    }

    @Test
    void recordListUnlocksSelectedRecordsOnly() throws IOException {
        // Passed as raw text because this test edits nothing in the scenario.
        JSONObject result = HostRunner.run(SubmitOriginalBillsJobTest.scenario("risk-record-unlock.json"));
        JSONArray saved = result.getJSONObject("saved").getJSONArray("sim_risk_control_record");
        assertEquals(1, saved.size());
        assertEquals(71L, saved.getJSONObject(0).getLongValue("id"));
        assertEquals("unlock", saved.getJSONObject(0).getString("riskstatus"));
        assertEquals(7L, saved.getJSONObject(0).getLongValue("unlockuser"));
    }

    @Test
    void antiReplayMiddleRiskAndUnlockOfUnknownNumbers() throws IOException {
        // 重开校验（中风险）：与已开票单据明细一致的单据被提示；黑名单配置停用
        JSONObject scenario = scenario();
        JSONObject data = scenario.getJSONObject("data");
        // Disables the first config, the blacklist one, so the second call no longer trips it. In
        // the first test that call was stopped.
        data.getJSONArray("bdm_risk_control_config").getJSONObject(0).put("enable", "0");
        data.getJSONArray("bdm_risk_control_config").add(new JSONObject().fluentPut("id", 62).fluentPut("createorg", 100)
                .fluentPut("enable", "1").fluentPut("range", "sim_original_bill").fluentPut("type", "antiReplay")
                .fluentPut("intensity", "middle").fluentPut("itemselectflag", true).fluentPut("itemselectkeys", "goodsname,amount"));
        // Round-tripping through text makes a deep copy, so the edits below leave bill 0 and its
        // item untouched. The new item id 31 keeps the copy's item from clashing with the
        // original's.
        JSONObject issued = JSON.parseObject(data.getJSONArray("sim_original_bill").getJSONObject(0).toJSONString(), Feature.OrderedField);
        issued.fluentPut("id", 3).fluentPut("billno", "RISK-000").fluentPut("confirmstate", "2");
        issued.getJSONArray("sim_original_bill_item").getJSONObject(0).put("id", 31);
        // The very object that was added is kept in `issued`, so the later put on confirmstate
        // changes this scenario too.
        data.getJSONArray("sim_original_bill").add(issued);
        JSONArray calls = scenario.getJSONArray("calls");
        // Drops the fourth call; three calls remain, and index 2 is now the unlock.
        calls.remove(3);
        // 解锁的单据编号有一个不存在时解锁失败并列出，存在的照样解锁
        calls.getJSONObject(2).getJSONArray("args").getJSONObject(0).put("billNos", new JSONArray().fluentAdd("RISK-001").fluentAdd("RISK-404"));

        JSONArray results = HostRunner.run(scenario.toJSONString()).getJSONArray("calls");
        JSONObject replay = results.getJSONObject(0).getJSONObject("return");
        assertEquals("1015", replay.getString("errorCode"));
        assertEquals("与已开票单据【RISK-000】数据完全一致", replay.getString("message"));
        // With the blacklist disabled, the call that was stopped in the first test now passes.
        assertTrue(results.getJSONObject(1).getJSONObject("return").getBooleanValue("success"));
        JSONObject unlock = results.getJSONObject(2).getJSONObject("return");
        assertFalse(unlock.getBooleanValue("success"));
        assertEquals("1016", unlock.getString("errorCode"));
        assertEquals("[\"RISK-404\"]", unlock.getJSONObject("data").getString("notExistNumber"));
        assertEquals("[\"RISK-001\"]", unlock.getJSONObject("data").getString("successNumber"));
        // 部分开票的单据同样比对
        issued.put("confirmstate", "1");
        replay = HostRunner.run(scenario.toJSONString()).getJSONArray("calls").getJSONObject(0).getJSONObject("return");
        assertEquals("与已开票单据【RISK-000】数据完全一致", replay.getString("message"));
    }

    @Test
    void redConfirmSubmitIsStoppedForBlackListedBuyer() throws IOException {
        // 红字确认单提交（RedConfirmBillHelper.submit）在录入时做风控校验：购方在黑名单上时拦截，不提交
        JSONObject scenario = JSON.parseObject(SubmitOriginalBillsJobTest.scenario("red-confirm-apply.json"), Feature.OrderedField);
        // Reads the blacklist config through getString so this edit works on a copy, not the other
        // scenario's object.
        JSONObject config = JSON.parseObject(scenario().getJSONObject("data").getJSONArray("bdm_risk_control_config").getString(0), Feature.OrderedField);
        config.put("range", "sim_red_confirm_bill");
        config.getJSONArray("blackentity").getJSONObject(0).fluentPut("epname", "北京采购一有限公司").put("taxno", "91110000MA01BUYER1");
        // Replaces any risk configs of the red-confirm scenario with this single one.
        scenario.getJSONObject("data").put("bdm_risk_control_config", new JSONArray().fluentAdd(config));
        // Inserted at index 0 so the source field is set before the scenario's own events run.
        scenario.getJSONArray("events").add(0, new JSONObject().fluentPut("event", "propertyChanged").fluentPut("key", "source").fluentPut("value", "1"));

        JSONObject result = HostRunner.run(scenario.toJSONString());
        assertEquals("单据被风控拦截", result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
        JSONObject saved = result.getJSONObject("saved");
        // No red confirmation bill was written, so the submit stopped before saving it.
        assertFalse(saved.containsKey("sim_red_confirm_bill"));
        JSONObject record = saved.getJSONArray("sim_risk_control_record").getJSONObject(0);
        assertEquals("1", record.getString("executeaction"));
        assertEquals("单据【BLUE-001】购买方为自定义黑名单企业，案件类型为虚开发票", record.getString("riskmsg"));
    }
}
