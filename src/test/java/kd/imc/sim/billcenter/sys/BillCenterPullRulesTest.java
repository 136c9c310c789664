/*
 * Checks rules the bill-centre pull relies on: tax from amounts with or without tax, a test switch
 * that uses a built-in order instead of a request, a limit date before which orders are refused,
 * and a 30-day window for self-service invoicing. The scenario tests go through run, which edits
 * the scenario text by string replacement. They then read the first return entry's errorMsg and
 * the number of requests the order-system server recorded. The tax and 30-day checks call
 * TaxCalcUtil and BillCenterInvoiceCommonService directly.
 */
package kd.imc.sim.billcenter.sys;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.common.model.billcenter.BillCenterVo;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 账单中心拉单所依赖的规则：含税与不含税金额算税额、测试开关、拉单日期限制
 */
public class BillCenterPullRulesTest {

    private static JSONObject run(String name, String from, String to) throws IOException {
        String text = scenario(name);
        // Fails at once if the text to replace is absent, since a no-op replace would run the
        // unchanged scenario and could pass for the wrong reason.
        assertTrue(text.contains(from), from);
        return HostRunner.run(text.replace(from, to));
    }

    private static int requests(JSONObject result) {
        // Counts entries under ExternalOrderSystemsServer in the run's servers section; 0 means no
        // request was sent.
        return result.getJSONObject("servers").getJSONArray("ExternalOrderSystemsServer").size();
    }

    private static String errorMsg(JSONObject result) {
        return result.getJSONArray("return").getJSONObject(0).getString("errorMsg");
    }

    @Test
    void taxFromAmountsWithAndWithoutTax() {
        // 含税：113 / 1.13 * 0.13；不含税：100 * 0.13
        assertEquals(new BigDecimal("13.00"), TaxCalcUtil.calTax(new BigDecimal("113"), BigDecimal.ZERO, "0.13", true));
        assertEquals(new BigDecimal("13.00"), TaxCalcUtil.calTax(new BigDecimal("100"), null, "0.13", false));
        // 差额征税先减扣除额；四舍五入到分
        assertEquals(new BigDecimal("5.66"), TaxCalcUtil.calTax(new BigDecimal("200"), new BigDecimal("100"), "0.06", true));
        // An empty rate string gives a zero tax at two decimals rather than an exception.
        assertEquals(new BigDecimal("0.00"), TaxCalcUtil.calTax(new BigDecimal("100"), BigDecimal.ZERO, "", true));
    }

    @Test
    void testModeUsesTheBuiltInOrderInsteadOfTheSystem() throws IOException {
        // 富士影像：内置订单存入账单中心，不请求外部系统
        JSONObject fuShi = run("pull-order-fushi.json", "\"client_secret\": \"fs-secret\"", "\"client_secret\": \"fs-secret\", \"client_enc_key\": \"true\"");
        // With client_enc_key set to "true", the saved bill is the built-in one with 50
        // invoicable, and no request is made.
        JSONObject bill = BillCenterPullOrderJobTest.pulledBill(fuShi, "2023102490442705F8");
        assertEquals(0, new BigDecimal("50").compareTo(bill.getBigDecimal("invoicable_amount")));
        assertEquals(0, requests(fuShi));
        // 富基零售：内置结果是“该小票不存在”
        JSONObject fuJi = run("pull-order-fuji.json", "\"client_enc_key\": \"fj-key\"", "\"client_enc_key\": \"true\"");
        assertEquals("该小票不存在", errorMsg(fuJi));
        // 新票务：内置订单没有商品明细
        JSONObject newTax = run("pull-order-newtax.json", "\"client_secret\": \"nt-secret\"", "\"client_secret\": \"nt-secret\", \"client_enc_key\": \"true\"");
        assertEquals("当前新票务系统返回的商品明细数据为空！", errorMsg(newTax));
        assertEquals(0, requests(newTax));
    }

    @Test
    void ordersOnOrBeforeTheLimitDateAreNotPulled() throws IOException {
        String refused = "当前日期:2026-12-04前的，为避免重复开票，不允许拉取数据！";
        // Hero 按营业日期：等于限制日期也不拉
        JSONObject hero = run("pull-order-hero.json", "\"number\": \"CH1\", \"class_name\"", "\"limit_date\": \"2026-12-04\", \"number\": \"CH1\", \"class_name\"");
        // An order dated on the limit date itself is refused before any request is made.
        assertEquals(refused, errorMsg(hero));
        assertEquals(0, requests(hero));
        // 富基零售按销售时间：晚于限制日期的拉取
        JSONObject fuJiAfter = run("pull-order-fuji.json", "\"number\": \"FUJI\", \"class_name\"", "\"limit_date\": \"2026-12-01\", \"number\": \"FUJI\", \"class_name\"");
        // With the limit date before the sale time the order is pulled without error. Moving the
        // limit to the sale date refuses the order and saves no bill.
        assertNull(fuJiAfter.getJSONArray("return").getJSONObject(0).get("errorMsg"));
        JSONObject fuJi = run("pull-order-fuji.json", "\"number\": \"FUJI\", \"class_name\"", "\"limit_date\": \"2026-12-04\", \"number\": \"FUJI\", \"class_name\"");
        assertEquals(refused, errorMsg(fuJi));
        assertNull(fuJi.getJSONObject("saved").get("sim_isomerism_bill_data"));
        // 石基环企按系统来源 PW 的配置
        JSONObject gala = run("pull-order-gala.json", "\"sim_class_mapping\": [", "\"sim_class_mapping\": [{\"id\": 2, \"number\": \"PW\", \"limit_date\": \"2026-12-04\"}, ");
        // For this system the limit comes from a class mapping row numbered PW, inserted at the
        // front of sim_class_mapping.
        assertEquals(refused, errorMsg(gala));
    }

    @Test
    void ordersOlderThanThirtyDaysCannotBeInvoicedBySelfService() {
        List<BillVo> bills = new ArrayList<>();
        bills.add(bill("B30", -30));
        // A bill exactly 30 days old is accepted, and its entry stays a BillCenterVo.
        new BillCenterInvoiceCommonService().dealCheckMoreThan30Method(bills);
        assertEquals(1, bills.size());
        assertTrue(bills.get(0) instanceof BillCenterVo);
        bills.add(bill("B31", -31));
        // After a 31-day bill is added, the check leaves one entry: a BillErrorVo for B31 with the
        // expiry message. B30 is no longer in the list.
        new BillCenterInvoiceCommonService().dealCheckMoreThan30Method(bills);
        assertEquals(1, bills.size());
        assertEquals("B31", bills.get(0).getBillNo());
        assertEquals("该订单已经过30天有效期，无法自助开票，如需帮助请联系客服手工处理!", ((BillErrorVo) bills.get(0)).getErrorMsg());
    }

    private static BillVo bill(String billNo, int days) {
        BillCenterVo vo = new BillCenterVo();
        vo.setBillNo(billNo);
        // The long literal keeps the product in long arithmetic: -31 * 86400000 = -2678400000,
        // which is outside the int range.
        vo.setBillDate(DateUtils.format(new Date(System.currentTimeMillis() + days * 86400000L)));
        return vo;
    }
}
