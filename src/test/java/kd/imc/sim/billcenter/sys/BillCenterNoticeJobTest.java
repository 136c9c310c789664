/*
 * Runs bill-centre notice scenarios through HostRunner and checks what reached the order-system
 * server, what was written to or deleted from sim_bill_log, and the ticket QR addresses. Each test
 * reads its run's saved, deleted, servers or calls sections.
 */
package kd.imc.sim.billcenter.sys;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 账单中心通知：审批中、驳回、审批通过与回调重推经开放接口到直销中台；开票申请单自动开票时通知"开票中"；
 * 小票二维码地址，已部分开票的订单被拒
 */
public class BillCenterNoticeJobTest {

    @Test
    void approvalNoticesReachTheSystemAndKeepTheLog() throws IOException {
        JSONObject result = HostRunner.run(scenario("bill-center-approval-notice.json"));
        List<String> logs = new ArrayList<>();
        // Each log row is rendered as "operate_type billno", so the whole sequence, including its
        // order, is compared as one string.
        for (Object row : result.getJSONObject("saved").getJSONArray("sim_bill_log")) {
            logs.add(((JSONObject) row).getString("operate_type") + " " + ((JSONObject) row).getString("billno"));
        }
        // 审批中记录 6，驳回与通过按子订单推送（5、7），驳回另记 wxOpenId，重推记 3
        assertEquals("[6 oWX-guest-01-FL-001, 5 CE-S-20261205-01, 5 CE-S-20261205-02, 5 oWX-guest-01, 6 oWX-guest-01-FL-002, "
                + "7 CE-S-20261205-01, 7 CE-S-20261205-02, 3 CE-S-20261205-01]", logs.toString());
        // 驳回与通过后，审批中的记录被清理
        JSONArray deleted = result.getJSONObject("deleted").getJSONArray("sim_bill_log");
        // Two deletions match the two type 6 rows in the expected list.
        assertEquals(2, deleted.size());
        String received = result.getJSONObject("servers").getJSONArray("ExternalOrderSystemsServer").toJSONString();
        assertTrue(received.contains("\"auditStatus\":\"REJECTED\"") && received.contains("\"auditStatus\":\"APPROVED\""), received);
        // The long number only has to appear somewhere in the serialised array of received bodies;
        // this is a plain substring check.
        assertTrue(received.contains("26312000000000000101"), received);
    }

    @Test
    void qrCodeCarriesTheEncodedOrderUnlessPartlyInvoiced() throws IOException {
        JSONArray calls = HostRunner.run(scenario("bill-center-qr-code.json")).getJSONArray("calls");
        // The first address is compared whole, including the encoded ddh value. The second is
        // compared only by its ending from sysSource on, so what comes before may differ.
        assertEquals("https://tax.example.com/ierp?businessScene=5&billSource=billCenter&sysSource=NEWTAX&ddh=NDEyMDI2MTIwMTAwMQ==",
                calls.getJSONObject(0).getJSONObject("return").getString("data"));
        assertTrue(calls.getJSONObject(1).getJSONObject("return").getString("data").endsWith("sysSource=CH1&ddh="
                + "eyJsb2NhdGlvbiI6IkwwMSIsImJ1c2luZXNzRGF0ZSI6IjIwMjYtMTItMDQiLCJjaGVja051bWJlciI6Ijk5MzE4MCJ9"));
        JSONObject refused = HostRunner.run(scenario("bill-center-qr-code-refused.json"));
        // A partly invoiced order comes back as an error in the result, not as a call return.
        assertEquals("此订单已部分开票，不能够生成小票码!", refused.getJSONObject("error").getString("message"));
    }

    @Test
    void issuingABillCentreBillNoticesInProgress() throws IOException {
        JSONObject result = HostRunner.run(scenario("bill-center-issuing-notice.json"));
        JSONObject log = result.getJSONObject("saved").getJSONArray("sim_bill_log").getJSONObject(0);
        assertEquals("CE-S-20261205-01", log.getString("billno"));
        // inner_param_tag stores the request as a JSON string, so it is parsed again to reach
        // orderList. The log is keyed by the sub-order, while the body carries the parent order
        // id.
        JSONObject order = JSONObject.parseObject(log.getString("inner_param_tag")).getJSONArray("orderList").getJSONObject(0);
        assertEquals("CE-O-20261205-01", order.getString("orderId"));
        assertEquals("IN_INVOICED", order.getString("invoiceStatus"));
        // outter_param_tag keeps the reply text exactly as received.
        assertEquals("{\"statusInfo\":{\"status\":\"success\"}}", log.getString("outter_param_tag"));
    }
}
