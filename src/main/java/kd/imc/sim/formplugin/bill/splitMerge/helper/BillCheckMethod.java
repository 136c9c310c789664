/*
 * Validates merged invoice-request bills and, when negative rows are permitted, triggers
 * offsetting of those rows. checkMergeAmount walks the rows of sim_original_bill_item, rejecting a
 * zero total, rows whose sign conflicts with the total, and misplaced or oversized discount rows,
 * then hands sign-conflicting rows to the offset routine chosen by the merge/offset configuration
 * and the rule. checkPartApply rejects bills linked through relations to a source bill in
 * confirmstate 1, checkItemIsMoreThanDeviation retests a row's tax using
 * BillCalcMethod.getDeduction, and checkDeduction limits deduction bills to one non-discount row.
 * Each check reports failure by throwing KDBizException.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.offsetOld.BillNegativeOffsetMethodOld;

/**
 * 明细合并相关校验
 */
public class BillCheckMethod {

    /**
     * 校验合并逻辑，负数行合并时不校验负数商品冲抵不了，并执行负数行合并
     */
    public static void checkMergeAmount(DynamicObject bill,  List<BillRelationDTO> relations, Map<Long, DynamicObject> detailId2BillMap, DynamicObject rule, boolean isMergeItem) {
        // A zero total is rejected first, since the sign checks below compare each row against the
        // total's sign.
        BigDecimal totalAmount = bill.getBigDecimal("totalamount");
        if (totalAmount.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("合并之后单据总金额不能为0," +
                                    "开票申请单编号%s，请重新调整需要合并的单据！",
                            "BillCheckMethod_0", "imc-sim-service", new Object[0]),
                            bill.getString("billno")));
        }

        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // Sign conflicts are tolerated only when the rule enables negative-row merge and the
        // caller is merging items; otherwise they throw.
        boolean isNegativeRowMerge = (ItemMerge2OneHelper.isNegativeRowMerge(rule) && isMergeItem);

        // Set when at least one row's sign conflicts with the total under negative-row merge,
        // which triggers offsetting after the loop.
        boolean isContainNegativeRowMerge = false;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Rows of type 2 are checked against the total's sign; e.g. a total of 100 with a row
            // of -30 throws unless negative-row merge is on, in which case the row is left for
            // offsetting.
            if ("2".equals(item.getString("rowtype"))) {
                // 总金额大于0时，不允许有剩余金额小于0的明细行
                if (totalAmount.compareTo(BigDecimal.ZERO) > 0 &&
                        item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) < 0) {
                    if (!isNegativeRowMerge) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("合并失败，负数商品冲抵不了,开票申请单编号%1$s，商品名称[%2$s]，请重新调整需要合并的单据！",
                                        "BillCheckMethod_1", "imc-sim-service", new Object[0]),
                                        bill.getString("billno"),
                                        item.getString("goodsname")));
                    }
                    isContainNegativeRowMerge = true;
                }
                // 总金额小于0时，不允许有剩余金额大于0的明细行
                if (totalAmount.compareTo(BigDecimal.ZERO) < 0 &&
                        item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) > 0) {
                    if (!isNegativeRowMerge) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("合并失败，正数商品冲抵不了,开票申请单编号%1$s，商品名称[%2$s]，请重新调整需要合并的单据！",
                                        "BillCheckMethod_2", "imc-sim-service", new Object[0]),
                                        bill.getString("billno"),
                                        item.getString("goodsname")));
                    }
                    isContainNegativeRowMerge = true;
                }
                // Zero-amount rows of type 2 throw only when negative-row merge is off.
                if (item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0 &&
                        !isNegativeRowMerge) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("合并之后明细金额不能为0," +
                                            "开票申请单编号%1$s，商品名称[%2$s]，请重新调整需要合并的单据！",
                                    "BillCheckMethod_3", "imc-sim-service", new Object[0]),
                                    bill.getString("billno"),
                                    item.getString("goodsname")));
                }
                // Skips the discount checks below, which apply only to type 1 rows; rows of any
                // other type pass unchecked.
                continue;
            }
            if ("1".equals(item.getString("rowtype"))) {
                if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("合并失败，负数单据不允许有折扣行,开票申请单编号%1$s，商品名称[%2$s]，请重新调整需要合并的单据！",
                                    "BillCheckMethod_4", "imc-sim-service", new Object[0]),
                                    bill.getString("billno"),
                                    item.getString("goodsname")));
                }
                // Must precede items.get(i - 1), which would otherwise read index -1.
                if (i == 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("合并失败，第一行不能为折扣行，开票申请单编号%1$s，商品名称[%2$s]，请重新调整需要合并的单据！",
                                    "BillCheckMethod_8", "imc-sim-service", new Object[0]),
                                    bill.getString("billno"),
                                    item.getString("goodsname")));
                }
                DynamicObject preItem = items.get(i - 1);
                if ("1".equals(preItem.getString("rowtype"))) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("合并失败，折扣行上一行不能为折扣行，开票申请单编号%1$s，商品名称[%2$s]，请重新调整需要合并的单据！",
                                    "BillCheckMethod_5", "imc-sim-service", new Object[0]),
                                    bill.getString("billno"),
                                    item.getString("goodsname")));
                }
                // Compares against the discount's absolute value: a preceding row of 100 with a
                // discount of -120 throws, while -80 passes.
                if (preItem.getBigDecimal("remainvalidamount").compareTo(item.getBigDecimal("remainvalidamount").abs()) < 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("合并失败，折扣行金额不能大于被折扣行，开票申请单编号%1$s，商品名称[%2$s]，请重新调整需要合并的单据！",
                                    "BillCheckMethod_6", "imc-sim-service", new Object[0]),
                                    bill.getString("billno"),
                                    item.getString("goodsname")));
                }
                // Both keys are built with the same rule and flag, so a discount row must share
                // its merge key with the row it discounts.
                if (!BillMergeMethod.getMergeBillDetailKey(item, null, rule, true).equals(BillMergeMethod.getMergeBillDetailKey(preItem, null, rule, true))) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("合并失败，折扣行上一行不为该行的被折扣行，" +
                                            "开票申请单编号%1$s，商品名称[%2$s]，请重新调整需要合并的单据！",
                                    "BillCheckMethod_7", "imc-sim-service", new Object[0]),
                                    bill.getString("billno"),
                                    item.getString("goodsname")));
                }
            }
        }
        if (isContainNegativeRowMerge) {
            // The older offset routine is used only when config merge/offset is old and neither
            // negativenumtype nor priceoffsettype is 2; any other combination falls through to the
            // current routine below.
            if ("old".equals(ImcConfigUtil.getValue("merge","offset"))){
                // 判断是否旧逻辑
                boolean isNumReCalc = !"2".equals(rule.getString("negativenumtype"));
                boolean isPriceIgnore = !"2".equals(rule.getString("priceoffsettype"));
                if (isNumReCalc && isPriceIgnore){
                    BillNegativeOffsetMethodOld.differentGoodsItemsMerge(relations, detailId2BillMap, bill, rule);
                    return;
                }
            }
            BillNegativeOffsetMethod.differentGoodsItemsMerge(relations, detailId2BillMap, bill, rule);
        }
    }

    /**
     * 合并后的单据含有部分申请的单据时报错
     */
    public static void checkPartApply( Map<Long, DynamicObject> detailId2BillMap, DynamicObject bill, List<BillRelationDTO> relations) {
        // For every merged row, scans all relations for those whose target detail id equals the
        // row's id, so cost grows with rows times relations.
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            long tdetailPk = item.getLong("id");
            for (BillRelationDTO relation : relations) {
                if (relation.gettDetailId().compareTo(tdetailPk) != 0) {
                    continue;
                }
                Long sdetailPk = relation.getsDetailId();
                // Expects detailId2BillMap to hold the source bill for each source detail id
                // reached here.
                DynamicObject sBill = detailId2BillMap.get(sdetailPk);
                if ("1".equals(sBill.getString("confirmstate"))) {
                    throw new KDBizException(ResManager.loadKDString("所选单据包含部分申请的单据不支持合并规则：正负合并时，明细合并剩余金额与同税率的行合并","BillCheckMethod_9", "imc-sim-service", new Object[0]));
                }
            }
        }
    }

    /**
     * 判断明细重新计算的税额与原税额之差是否超出允许差额
     * @param item  明细
     * @param tObj  单据
     * @param diff  允许差额
     * @return 超出允许差额时为true
     */
    public static boolean checkItemIsMoreThanDeviation(DynamicObject item, DynamicObject tObj, BigDecimal diff){
        BigDecimal itemTaxAmount = item.getBigDecimal("remainvalidamount");
        BigDecimal tax = item.getBigDecimal("remainvalidtax");
        BigDecimal deduction = BillCalcMethod.getDeduction(tObj,item);
        // Rows of type 1 ignore any deduction when tax is recalculated.
        if ("1".equals(item.getString("rowtype"))) {
            deduction = BigDecimal.ZERO;
        }
        // 按不含税金额重新计算税额
        BigDecimal calcTax = TaxCalcUtil.calTax(itemTaxAmount.subtract(tax), deduction, item.getString("taxrate"), false, 6);
        // The result is the negation of BigDecimalUtil.compare on the recomputed and stored tax,
        // with diff as the tolerance.
        return !BigDecimalUtil.compare(calcTax, tax, diff);
    }

    /**
     * Checks each bill independently and throws on the first deduction bill holding more than one
     * non-discount row.
     */
    public static void checkDeduction(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            // 是否差额征税 差额征税不能包含多行明细
            boolean isDeduction =  TaxedTypeEnum.alleTaxedTypeDeduction(bill.getString("taxationstyle"))
                    ||  TaxedTypeEnum.deduction.getValue().equals(bill.getString("taxationstyle"))
                    || bill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) != 0;
            // A bill counts as a deduction bill if its taxation style matches either TaxedTypeEnum
            // test or its deduction field is nonzero; other bills are skipped.
            if (!isDeduction) {
                continue;
            }
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            // Only rows whose type is not 1 are counted: one goods row plus one discount row
            // passes, while two goods rows throw.
            if (items.stream().filter(item -> !item.getString("rowtype").equals("1")).count() > 1) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("差额征税不能包含多行明细，开票申请单编号%s，请选择明细合并进行处理！",
                                "BillCheckMethod_13", "imc-sim-service", new Object[0]),
                                bill.getString("billno")));
            }
        }
    }

}
