/*
 * Exercises bill merging and splitting directly, without HostRunner. Each test loads bills into
 * the in-memory DataStore, merges them with BillMergeHelper, splits every merged bill with
 * BillSplitHelper for a tax device, and joins merge and split relations with
 * BillInvoiceRelationHelper. It then checks invoice totals, invoice lines and detail-to-line
 * relations. Before every test the store is reset with one org, one enterprise, two devices with a
 * 1000 limit on every invoice kind, one split rule and two merge strategies. Fixture helpers at
 * the bottom build bills and lines, run the pipeline, and render lines and relations as compact
 * strings.
 */
package kd.imc.sim.formplugin.bill.splitMerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;

/**
 * 原始单据合并、拆分成发票的规则：走 IssueInvoiceControlHelper.issueInvoice 的调用方式
 * （BillMergeHelper.mergeBill -> 每张合并单 BillSplitHelper.splitBill(req, 设备) -> BillInvoiceRelationHelper.mergeRelation）。
 * 设备 SM-BW-001 为百望盘（尾差 0.01，单张限额 1000），SM-HX-001 为航信盘（尾差 0.06，单张限额 1000）。
 */
class BillSplitMergeTest {

    /**
     * This organisation id is used for bills and split-rule lookups. It must match the org of
     * bdm_split_rule and of both merge strategies.
     */
    private static final long ORG = 100L;

    @BeforeEach
    void loadBaseData() {
        // Clearing runs before the load, so every test starts from the same base data.
        DataStore.clear();
        // Merge strategy 2 differs from strategy 1 only by negativeoffset "2", which the
        // negative-line test relies on.
        DataStore.load(JSON.parseObject("{"
                + "'bos_org': [{'id': 100, 'number': 'ORG100'}],"
                + "'bdm_enterprise_baseinfo': [{'id': 1, 'number': '91440300TEST00001X', 'name': '深圳测试科技有限公司'}],"
                + "'bdm_org': [{'id': 100, 'number': 'ORG100', 'epinfo': 1}],"
                + "'bdm_tax_equipment': ["
                + "  {'id': 1, 'equipmentno': 'SM-BW-001', 'equipmenttype': '0', 'epinfo': 1, 'authstatus': '1',"
                + "   'papercommonlimitamount': 1000, 'paperspeciallimitamount': 1000, 'elecommonlimitamount': 1000, 'elespeciallimitamount': 1000},"
                + "  {'id': 2, 'equipmentno': 'SM-HX-001', 'equipmenttype': '1', 'epinfo': 1, 'authstatus': '1',"
                + "   'papercommonlimitamount': 1000, 'paperspeciallimitamount': 1000, 'elecommonlimitamount': 1000, 'elespeciallimitamount': 1000}],"
                + "'bdm_split_rule': [{'id': 1, 'number': '000000_s', 'name': '默认拆分规则', 'org': 100, 'quantitydecimallimit': 6,"
                + "   'detailsplitrule': '0', 'dealnum': '1', 'invoiceremarkrule': 0}],"
                + "'bdm_merge_rule_strategy': ["
                + "  {'id': 1, 'org': 100, 'itemmergekey': 'specification,unit,price', 'deviationrule': '2'},"
                + "  {'id': 2, 'org': 100, 'itemmergekey': 'specification,unit,price', 'deviationrule': '2', 'negativeoffset': '2'}]"
                + "}"));
    }

    // ---------------------------------------------------------------- 拆分

    /** 超限额的单据按默认拆分规则（拆票引擎）拆成多张，每张不超过设备限额，合计等于单据；折扣行跟随被折扣行被按比例切开 */
    @Test
    void billOverLimitSplitsIntoInvoicesUnderLimitSummingToBill() {
        // Amount 1500 - 300 + 800 = 2000 and tax 195 - 39 + 104 = 260, both over the 1000 limit.
        // The empty splitrule leaves the request's rule object unset in split.
        DynamicObject bill = bill(11, "B-OVER", "", null,
                item(111, "A", "2", 15, 100, 1500, 195),
                item(112, "A", "1", 0, 0, -300, -39),
                item(113, "B", "2", 8, 100, 800, 104));

        Issued issued = issue("SM-BW-001", false, false, null, bill);

        assertEquals(2, issued.invoices.size());
        BigDecimal amountSum = BigDecimal.ZERO;
        BigDecimal taxSum = BigDecimal.ZERO;
        for (DynamicObject invoice : issued.invoices) {
            assertTrue(invoice.getBigDecimal("invoiceamount").compareTo(new BigDecimal("1000")) <= 0);
            amountSum = amountSum.add(invoice.getBigDecimal("invoiceamount"));
            taxSum = taxSum.add(invoice.getBigDecimal("totaltax"));
        }
        assertEquals(0, amountSum.compareTo(bill.getBigDecimal("invoiceamount")));
        assertEquals(0, taxSum.compareTo(bill.getBigDecimal("totaltax")));
        // The 2000 of amount and 260 of tax split into two invoices of exactly 1000 and 130 each.
        assertInvoice(issued.invoices.get(0), "1000", "130");
        assertInvoice(issued.invoices.get(1), "1000", "130");
        // 第一张：A 切出 1250 及其折扣 -250；第二张：A 剩余 250 及其折扣 -50，B 整行
        assertLines(issued.invoices.get(0), "A:2:1250:162.5", "A:1:-250:-32.5");
        assertLines(issued.invoices.get(1), "A:2:250:32.5", "A:1:-50:-6.5", "B:0:800:104");
        // 原单明细 -> 发票明细的关系：A 行 1500 分到两张发票
        assertEquals(Arrays.asList("1250.00/162.50", "250.00/32.50"), relationAmountTax(issued.relations, 111));
        // The discount line is cut in the same ratio as A: 1250 out of 1500 is five sixths, so
        // -300 splits into -250 and -50, and -39 into -32.5 and -6.5.
        assertEquals(Arrays.asList("-250.00/-32.50", "-50.00/-6.50"), relationAmountTax(issued.relations, 112));
        assertEquals(Arrays.asList("800.00/104.00"), relationAmountTax(issued.relations, 113));
    }

    /** 折扣行与被折扣行为一组：当前发票放不下这一组时整组开到下一张，不被切开（即使被折扣行单独超限额） */
    @Test
    void discountLineStaysWithItsDiscountedLine() {
        // A, at 700, fits alone and leaves only 300 of room on the first invoice, too little for
        // the B group netting 900.
        DynamicObject bill = bill(12, "B-DISC", "", null,
                item(121, "A", "2", 7, 100, 700, 91),
                item(122, "B", "2", 12, 100, 1200, 156),
                item(123, "B", "1", 0, 0, -300, -39));

        Issued issued = issue("SM-BW-001", false, false, null, bill);

        // B 行单独超限额，但与折扣行合计 900 不超：整组开到第二张，不切开
        assertEquals(2, issued.invoices.size());
        assertLines(issued.invoices.get(0), "A:0:700:91");
        assertLines(issued.invoices.get(1), "B:2:1200:156", "B:1:-300:-39");
        // 900 = 1200 - 300 and 117 = 156 - 39, so the limit applies to the group's net amount, not
        // to the gross B line.
        assertInvoice(issued.invoices.get(1), "900", "117");
        assertEquals(Arrays.asList("1200.00/156.00"), relationAmountTax(issued.relations, 122));
        assertEquals(Arrays.asList("-300.00/-39.00"), relationAmountTax(issued.relations, 123));
    }

    /** 不拆分：限额内的单据只开一张发票，明细原样；超限额时报错而不拆 */
    @Test
    void noSplitKeepsOneInvoice() {
        // The total of 900 and 117 is under the 1000 limit, so one invoice keeps both lines
        // unchanged.
        DynamicObject bill = bill(13, "B-NOSPLIT", "imc_no_split", null,
                item(131, "A", "2", 6, 100, 600, 78),
                item(132, "B", "2", 3, 100, 300, 39));

        Issued issued = issue("SM-BW-001", false, false, null, bill);

        assertEquals(1, issued.invoices.size());
        assertInvoice(issued.invoices.get(0), "900", "117");
        assertLines(issued.invoices.get(0), "A:0:600:78", "B:0:300:39");
        assertEquals(Arrays.asList("600.00/78.00"), relationAmountTax(issued.relations, 131));

        DynamicObject over = bill(14, "B-NOSPLIT-OVER", "imc_no_split", null,
                item(141, "A", "2", 12, 100, 1200, 156));
        // 1200 exceeds the 1000 limit. With the no-split rule this throws a KDBizException whose
        // message shows the limit as 1000.00.
        KDBizException e = assertThrows(KDBizException.class, () -> issue("SM-BW-001", false, false, null, over));
        assertTrue(e.getMessage().contains("1000.00"), e.getMessage());
    }

    /** 按张数拆分：每张发票含全部明细，金额、税额、数量按张数平分，尾差放在最后一张 */
    @Test
    void splitByInvoiceQuantity() {
        // A unit price of 33.3333333333 times quantity 3 gives an amount of 100, which has to be
        // divided three ways.
        DynamicObject bill = bill(15, "B-QTY", "imc_split_by_invoice_quantity", null,
                item(151, "A", "2", 3, 33.3333333333, 100, 13),
                item(152, "B", "2", 6, 50, 300, 39));

        // The consumer runs after the bill and rule object are set on the request, just before
        // splitBill.
        Issued issued = issue("SM-BW-001", false, false, req -> {
            req.setNum(3);
            req.setFixedNumber(true);
        }, bill);

        assertEquals(3, issued.invoices.size());
        assertLines(issued.invoices.get(0), "A:0:33.33:4.33", "B:0:100:13");
        assertLines(issued.invoices.get(1), "A:0:33.33:4.33", "B:0:100:13");
        // 100 / 3 gives 33.33, 33.33 and 33.34 (the tail goes on the last invoice), and 13 / 3
        // gives 4.33, 4.33 and 4.34. B's 300 and 39 divide evenly into 100 and 13.
        assertLines(issued.invoices.get(2), "A:0:33.34:4.34", "B:0:100:13");
        // Last invoice: amount 33.34 + 100 = 133.34 and tax 4.34 + 13 = 17.34.
        assertInvoice(issued.invoices.get(2), "133.34", "17.34");
        // Quantity 3 split over three invoices leaves 1 on A's line.
        assertEquals("1", issued.invoices.get(0).getDynamicObjectCollection("items").get(0).getBigDecimal("num").stripTrailingZeros().toPlainString());
        assertEquals(Arrays.asList("33.33/4.33", "33.33/4.33", "33.34/4.34"), relationAmountTax(issued.relations, 151));
    }

    /** 按金额拆分：按用户填写的每张价税合计拆，各张价税合计等于所填金额 */
    @Test
    void splitByAmount() {
        // Gross totals are A 678 and B 452, together 1130.
        DynamicObject bill = bill(16, "B-AMT", "imc_split_by_amount", null,
                item(161, "A", "2", 6, 100, 600, 78),
                item(162, "B", "2", 4, 100, 400, 52));

        // 工作台拆分（AbstractBillWorkbenchCustomEvent.splitCacheBill）把合并单的组织置为当前组织id
        Issued issued = issue("SM-BW-001", false, false, req -> {
            req.getBill().set("orgid", ORG);
            // The requested totals 800 + 330 equal the bill's 1130.
            setAmounts(req, new BigDecimal("800"), new BigDecimal("330"));
        }, bill);

        // 第一张 800：A 整行 678 + B 切出 122；第二张 330：B 剩余
        assertEquals(2, issued.invoices.size());
        assertEquals(0, new BigDecimal("800").compareTo(issued.invoices.get(0).getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("330").compareTo(issued.invoices.get(1).getBigDecimal("totalamount")));
        // B's 122 gross at 13% becomes 107.96 amount and 14.04 tax (122 / 1.13 = 107.9646). The
        // remainder, 400 - 107.96 = 292.04 and 52 - 14.04 = 37.96, goes to the second invoice.
        assertLines(issued.invoices.get(0), "A:0:600:78", "B:0:107.96:14.04");
        assertLines(issued.invoices.get(1), "B:0:292.04:37.96");
        assertEquals(Arrays.asList("107.96/14.04", "292.04/37.96"), relationAmountTax(issued.relations, 162));
    }

    // ---------------------------------------------------------------- 合并

    /** 按合并规则合并两张单据：同一购方的单据合成一张，合并键（商品、税率、规格、单位、单价）相同的明细金额、税额、数量相加 */
    @Test
    void mergeTwoBillsSumsLinesSharingMergeKey() {
        // Both bills use strategy 1. A at price 100 appears in both bills and shares the merge
        // key; A at 120 does not.
        DynamicObject bill1 = bill(21, "B-M1", "imc_no_split", 1L,
                item(211, "A", "2", 2, 100, 200, 26),
                item(212, "B", "2", 1, 50, 50, 6.5));
        DynamicObject bill2 = bill(22, "B-M2", "imc_no_split", 1L,
                item(221, "A", "2", 3, 100, 300, 39),
                item(222, "A", "2", 1, 120, 120, 15.6));

        MergeResponseDTO merged = merge("SM-BW-001", true, true, bill1, bill2);

        assertEquals(1, merged.getBills().size());
        DynamicObject mergedBill = merged.getBills().get(0);
        // Four lines become three: A@100 (200 + 300), B@50 and A@120. The amount is 200 + 50 + 300
        // + 120 = 670.
        assertEquals(3, mergedBill.getDynamicObjectCollection("sim_original_bill_item").size());
        assertEquals("670.00", mergedBill.getBigDecimal("invoiceamount").setScale(2).toPlainString());
        Issued issued = split("SM-BW-001", merged, null);
        assertEquals(1, issued.invoices.size());
        // The merged A line has amount 500 = 200 + 300, tax 65 = 26 + 39 and quantity 2 + 3 = 5.
        // Lines keep first-seen order.
        assertLines(issued.invoices.get(0), "A:0:500:65", "B:0:50:6.5", "A:0:120:15.6");
        assertEquals("5", issued.invoices.get(0).getDynamicObjectCollection("items").get(0).getBigDecimal("num").stripTrailingZeros().toPlainString());
        // 两张单据的 A@100 明细都关联到合并后的同一发票明细
        long mergedLine = issued.invoices.get(0).getDynamicObjectCollection("items").get(0).getLong("id");
        assertEquals(Arrays.asList(mergedLine, mergedLine), Arrays.asList(
                relationsOf(issued.relations, 211).get(0).gettDetailId(), relationsOf(issued.relations, 221).get(0).gettDetailId()));
        // Each source line keeps its own amount and tax on its relation, even though both
        // relations point to the one merged line.
        assertEquals(Arrays.asList("200.00/26.00"), relationAmountTax(issued.relations, 211));
        assertEquals(Arrays.asList("300.00/39.00"), relationAmountTax(issued.relations, 221));
    }

    /** 明细合并后每行备注为该行所合并原明细的备注，前面分组的行备注不被后面的分组清掉 */
    @Test
    void mergedLinesKeepTheirOwnRemarks() {
        JSONObject a1 = item(511, "A", "2", 2, 100, 200, 26);
        // Remarks are added after item() because item takes no remark argument.
        a1.put("remark", "R-A1");
        JSONObject b = item(512, "B", "2", 1, 50, 50, 6.5);
        b.put("remark", "R-B");
        JSONObject a2 = item(521, "A", "2", 3, 100, 300, 39);
        a2.put("remark", "R-A2");

        MergeResponseDTO merged = merge("SM-BW-001", true, true,
                bill(51, "B-RM1", "imc_no_split", 1L, a1, b), bill(52, "B-RM2", "imc_no_split", 1L, a2));

        List<String> remarks = merged.getBills().get(0).getDynamicObjectCollection("sim_original_bill_item").stream()
                .map(i -> i.getString("remark")).collect(Collectors.toList());
        // The merged A line joins R-A1 and R-A2 with a comma in bill order, and B keeps R-B.
        assertEquals(Arrays.asList("R-A1,R-A2", "R-B"), remarks);
    }

    /** 负数行冲抵：合并规则开启正负冲抵时，负数行冲抵到同税率金额最大的正数行；未开启时合并失败 */
    @Test
    void negativeLineOffsetsAgainstSameRateLine() {
        // Strategy 2 enables negative offset. C (-200, -26) is offset against A (600, the largest
        // 13% positive line), leaving A at 400 and 52.
        DynamicObject bill = bill(31, "B-NEG", "imc_no_split", 2L,
                item(311, "A", "2", 6, 100, 600, 78),
                item(312, "B", "2", 3, 100, 300, 39),
                item(313, "C", "2", -2, 100, -200, -26));

        Issued issued = issue("SM-BW-001", false, true, null, bill);

        assertEquals(1, issued.invoices.size());
        // Net amount 600 + 300 - 200 = 700 and tax 78 + 39 - 26 = 91.
        assertInvoice(issued.invoices.get(0), "700", "91");
        assertLines(issued.invoices.get(0), "A:0:400:52", "B:0:300:39");
        long lineA = issued.invoices.get(0).getDynamicObjectCollection("items").get(0).getLong("id");
        // The negative source line relates to the A invoice line it was offset into, keeping its
        // own -200 and -26.
        assertEquals(lineA, relationsOf(issued.relations, 313).get(0).gettDetailId());
        assertEquals(Arrays.asList("-200.00/-26.00"), relationAmountTax(issued.relations, 313));

        // Strategy 1 has no negativeoffset, so the -300 line cannot be absorbed and issuing
        // throws.
        DynamicObject noOffset = bill(32, "B-NEG2", "imc_no_split", 1L,
                item(321, "A", "2", 10, 100, 1000, 130),
                item(322, "C", "2", -3, 100, -300, -39));
        KDBizException e = assertThrows(KDBizException.class, () -> issue("SM-BW-001", false, true, null, noOffset));
        assertTrue(e.getMessage().contains("负数商品冲抵不了"), e.getMessage());
    }

    /** 税额尾差：百望盘允许 0.01，航信盘 0.06；超出设备允许尾差的明细税额按金额重算，差额记为税差 */
    @Test
    void taxTailDifferenceKeptWithinDeviceTolerance() {
        BillMergeHelper helper = new BillMergeHelper();
        // The tolerance is read by device number: 0.01 and 0.06 for the two devices loaded here.
        assertEquals(new BigDecimal("0.01"), helper.getItemsMaxTaxDiff("SM-BW-001"));
        assertEquals(new BigDecimal("0.06"), helper.getItemsMaxTaxDiff("SM-HX-001"));

        // 税额 13.05 比 100*13% 多 0.05：百望盘超出 0.01，重算为 13.00，税差 0.05
        MergeResponseDTO bw = merge("SM-BW-001", false, false, bill(41, "B-TAX1", "imc_no_split", null, item(411, "A", "2", 1, 100, 100, 13.05)));
        DynamicObject bwLine = bw.getBills().get(0).getDynamicObjectCollection("sim_original_bill_item").get(0);
        assertEquals("13.00", bwLine.getBigDecimal("remainvalidtax").setScale(2).toPlainString());
        assertEquals("0.05", bwLine.getBigDecimal("taxdeviation").setScale(2).toPlainString());
        // The first merge relation carries the same 0.05 deviation as the line.
        assertEquals("0.05", bw.getRelations().get(0).getTaxDeviation().setScale(2).toPlainString());
        // 价税合计 113.05 不变，发票明细税额 13.00、金额 100.05
        assertLines(split("SM-BW-001", bw, null).invoices.get(0), "A:0:100.05:13");

        // 航信盘允许 0.06：税额 13.05 保留
        MergeResponseDTO hx = merge("SM-HX-001", false, false, bill(42, "B-TAX2", "imc_no_split", null, item(421, "A", "2", 1, 100, 100, 13.05)));
        DynamicObject hxLine = hx.getBills().get(0).getDynamicObjectCollection("sim_original_bill_item").get(0);
        assertEquals("13.05", hxLine.getBigDecimal("remainvalidtax").setScale(2).toPlainString());
        // 0.05 is within 0.06, so the deviation stays zero.
        assertEquals(0, hxLine.getBigDecimal("taxdeviation").signum());

        // 航信盘税额 13.07 超出 0.06：重算为 13.00
        MergeResponseDTO hx2 = merge("SM-HX-001", false, false, bill(43, "B-TAX3", "imc_no_split", null, item(431, "A", "2", 1, 100, 100, 13.07)));
        DynamicObject hx2Line = hx2.getBills().get(0).getDynamicObjectCollection("sim_original_bill_item").get(0);
        assertEquals("13.00", hx2Line.getBigDecimal("remainvalidtax").setScale(2).toPlainString());
        // 13.07 - 13.00 = 0.07 is over 0.06, so the whole 0.07 becomes the deviation.
        assertEquals("0.07", hx2Line.getBigDecimal("taxdeviation").setScale(2).toPlainString());
    }

    // ---------------------------------------------------------------- fixture

    /** 一张纸质普票开票申请单（不含税），明细剩余可开金额、税额、数量即明细的金额、税额、数量 */
    private static DynamicObject bill(long id, String billNo, String splitRule, Long mergeRule, JSONObject... items) {
        // Bill totals are sums over the given lines, so discount and negative lines lower
        // invoiceamount and totaltax; totalamount is their sum.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (JSONObject item : items) {
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        // new JSONObject(true) keeps the fields in insertion order.
        JSONObject bill = new JSONObject(true);
        bill.put("id", id);
        bill.put("billno", billNo);
        bill.put("orgid", ORG);
        bill.put("invoicetype", "007");
        bill.put("hsbz", "0");
        bill.put("salertaxno", "91440300TEST00001X");
        bill.put("buyername", "广州采购有限公司");
        bill.put("buyertaxno", "91440101BUYER0001X");
        bill.put("splitrule", splitRule);
        // mergerule is only set when given, so passing null leaves the bill without a merge
        // strategy.
        if (mergeRule != null) {
            bill.put("mergerule", mergeRule);
        }
        bill.put("invoiceamount", amount);
        bill.put("totaltax", tax);
        bill.put("totalamount", amount.add(tax));
        bill.put("sim_original_bill_item", new JSONArray(new ArrayList<Object>(Arrays.asList(items))));
        JSONObject data = new JSONObject();
        data.put("sim_original_bill", new JSONArray(new ArrayList<Object>(Arrays.asList(bill))));
        // The bill is written to the store and then read back by id as the DynamicObject the
        // helpers consume.
        DataStore.load(data);
        return BusinessDataServiceHelper.loadSingle(id, "sim_original_bill");
    }

    /**
     * Every line uses the 13% rate. The remaining valid amount, tax and quantity start equal to
     * the line's own amount, tax and quantity.
     */
    private static JSONObject item(long id, String goodsName, String rowType, double num, double price, double amount, double tax) {
        JSONObject item = new JSONObject(true);
        BigDecimal amt = BigDecimal.valueOf(amount);
        BigDecimal tx = BigDecimal.valueOf(tax);
        BigDecimal n = BigDecimal.valueOf(num);
        item.put("id", id);
        item.put("goodsname", goodsName);
        item.put("rowtype", rowType);
        item.put("goodssimplename", "信息技术服务");
        item.put("taxrate", "0.13");
        item.put("policylogo", "0");
        item.put("num", n);
        item.put("unitprice", BigDecimal.valueOf(price));
        // The tax-inclusive unit price is (amount + tax) / quantity to 10 places, rounded half up;
        // for example, (1500 + 195) / 15 = 113. Zero-quantity discount lines get 0 instead of a
        // division by zero.
        item.put("taxunitprice", n.signum() == 0 ? BigDecimal.ZERO : amt.add(tx).divide(n, 10, BigDecimal.ROUND_HALF_UP));
        item.put("amount", amt);
        item.put("tax", tx);
        item.put("taxamount", amt.add(tx));
        item.put("remainvalidamount", amt);
        item.put("remainvalidtax", tx);
        item.put("remainvalidnum", n);
        return item;
    }

    private static MergeResponseDTO merge(String jqbh, boolean mergeBill, boolean mergeDetail, DynamicObject... bills) {
        // The device number travels in the request, and mergeBillDetail controls whether lines
        // sharing the merge key are combined.
        MergeRequestDTO request = new MergeRequestDTO.Builder().mergeBill(mergeBill).mergeBillDetail(mergeDetail).setJqbh(jqbh).bills(bills).build();
        return new BillMergeHelper().mergeBill(request);
    }

    /** IssueInvoiceControlHelper.issueInvoice 的合并、拆分、关系连接 */
    private static Issued issue(String jqbh, boolean mergeBill, boolean mergeDetail, Consumer<SplitRequestDTO> splitSettings, DynamicObject... bills) {
        // Merges, then splits, in one call. Tests that inspect the merge result call merge and
        // split separately.
        return split(jqbh, merge(jqbh, mergeBill, mergeDetail, bills), splitSettings);
    }

    private static Issued split(String jqbh, MergeResponseDTO merged, Consumer<SplitRequestDTO> splitSettings) {
        // One request object is reused for every merged bill; each pass sets the bill and the
        // bill-number map before splitting.
        Issued issued = new Issued();
        List<BillRelationDTO> splitRelations = new ArrayList<>();
        SplitRequestDTO splitRequest = new SplitRequestDTO();
        for (DynamicObject bill : merged.getBills()) {
            splitRequest.setBill(bill);
            splitRequest.setBillNoMap(merged.getBillNoMap());
            String ruleCode = bill.getString("splitrule");
            // For empty or default rule codes, split does not set a rule object on the request.
            // Any other code is looked up under ORG.
            if (!ruleCode.isEmpty() && !SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode)) {
                splitRequest.setRuleObj(SplitRuleHelper.getRuleByCode(ORG, ruleCode));
            }
            if (splitSettings != null) {
                // Test settings run last, after the bill and rule are on the request.
                splitSettings.accept(splitRequest);
            }
            SplitResponseDTO response = BillSplitHelper.splitBill(splitRequest, jqbh);
            issued.invoices.addAll(response.getInvoices());
            splitRelations.addAll(response.getRelations());
        }
        // Joins merge relations with split relations so that relationsOf can filter them by an
        // original line id, while the target detail id is an invoice line id.
        issued.relations = BillInvoiceRelationHelper.mergeRelation(merged.getRelations(), splitRelations);
        return issued;
    }

    /** 按金额拆分的每张金额由拆分页面填入请求（页面不在本工程），这里直接放进请求 */
    private static void setAmounts(SplitRequestDTO request, BigDecimal... amounts) {
        try {
            // The field is written by reflection. If it is renamed, getDeclaredField fails and the
            // IllegalStateException wraps that failure.
            Field field = SplitRequestDTO.class.getDeclaredField("amounts");
            field.setAccessible(true);
            field.set(request, new ArrayList<>(Arrays.asList(amounts)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void assertInvoice(DynamicObject invoice, String amount, String tax) {
        // Amounts are compared numerically, and the message shows the actual value on a mismatch.
        assertEquals(0, new BigDecimal(amount).compareTo(invoice.getBigDecimal("invoiceamount")), "invoiceamount " + invoice.getBigDecimal("invoiceamount"));
        assertEquals(0, new BigDecimal(tax).compareTo(invoice.getBigDecimal("totaltax")), "totaltax " + invoice.getBigDecimal("totaltax"));
        // totalamount must equal amount plus tax.
        assertEquals(0, new BigDecimal(amount).add(new BigDecimal(tax)).compareTo(invoice.getBigDecimal("totalamount")));
    }

    /** 发票明细，每行 "商品:行性质:金额:税额" */
    private static void assertLines(DynamicObject invoice, String... lines) {
        // goodsname loses a leading prefix enclosed in asterisks. Trailing zeros are stripped, so
        // 162.50 renders as 162.5 and 800.00 as 800.
        List<String> actual = invoice.getDynamicObjectCollection("items").stream()
                .map(i -> i.getString("goodsname").replaceFirst("^\\*[^*]*\\*", "") + ':' + i.getString("rowtype") + ':'
                        + i.getBigDecimal("amount").stripTrailingZeros().toPlainString() + ':'
                        + i.getBigDecimal("tax").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(lines), actual);
    }

    private static List<BillRelationDTO> relationsOf(List<BillRelationDTO> relations, long sDetailId) {
        // Keeps the relations whose source detail is the given original line, in joined relation
        // order.
        return relations.stream().filter(r -> r.getsDetailId() == sDetailId).collect(Collectors.toList());
    }

    private static List<String> relationAmountTax(List<BillRelationDTO> relations, long sDetailId) {
        // setScale(2) without a rounding mode throws if rounding is needed, so relation values
        // must already be whole cents; 1250 renders as 1250.00/162.50.
        return relationsOf(relations, sDetailId).stream().map(r -> r.getAmount().setScale(2) + "/" + r.getTax().setScale(2)).collect(Collectors.toList());
    }

    /**
     * Holds every invoice from all merged bills, plus the joined relations set once after the
     * loop.
     */
    private static class Issued {
        private final List<DynamicObject> invoices = new ArrayList<>();
        private List<BillRelationDTO> relations;
    }
}
