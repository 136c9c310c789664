/*
 * Recomputes tax and unit prices on merged bill rows. getTaxDeviation picks the deduction through
 * getDeduction and runs calcBillTax, which recomputes tax from the ex-tax amount and recurses on
 * its own result until two successive computations agree within the tolerance or more than five
 * passes have run. calcPrice works separately, rewriting a row's two unit prices from its
 * remaining amount, tax and quantity.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 明细合并计算相关
 */
public class BillCalcMethod {

    /**
     * 获取明细剩余税额与重新计算的税额之差
     *
     * @param tObj       合并后的单据
     * @param item       原始单据明细
     * @param taxAmount  含税金额
     * @param tax        税额
     * @return 明细剩余税额与重新计算的税额之差
     */
    public static BigDecimal getTaxDeviation(DynamicObject tObj, DynamicObject item, BigDecimal taxAmount, BigDecimal tax) {
        BigDecimal calcTax = calcBillTax(taxAmount, tax, getDeduction(tObj, item), item.getString("taxrate"), 1);
        // E.g. a stored 13 and a recomputed 12.99999 give 0.000010, rounded half-up to six places.
        return item.getBigDecimal("remainvalidtax").subtract(calcTax).setScale(6, RoundingMode.HALF_UP);
    }

    /**
     * 获取扣除额：明细扣除额不为0时取明细扣除额，否则取单据扣除额
     *
     * @param tObj 新单据
     * @param item 原单据明细
     * @return 扣除额
     */
    public static BigDecimal getDeduction(DynamicObject tObj, DynamicObject item) {
        BigDecimal deduction = tObj.getBigDecimal("deduction");
        // A nonzero row deduction wins: bill 50 with row 0 yields 50, while bill 50 with row 20
        // yields 20.
        if (item.getBigDecimal("itemdeduction").compareTo(BigDecimal.ZERO) != 0) {
            deduction = item.getBigDecimal("itemdeduction");
        }
        return deduction;
    }



    /**
     * 计算单据价格
     * 数量 ✖ 单价 与 金额比较不一致，或者单价长度超过16位的，则按金额/数量重新计算单价
     */
    public static void calcPrice(DynamicObject item) {
        // 数量为0时单价置0
        BigDecimal num = (item.getBigDecimal("remainvalidnum"));
        // With no quantity to divide by, both prices become zero and the checks below are skipped.
        if (MathUtils.isNullOrZero(num)) {
            item.set("taxunitprice", BigDecimal.ZERO);
            item.set("unitprice", BigDecimal.ZERO);
            return;
        }
        BigDecimal unitPrice = item.getBigDecimal("unitprice");
        // Length of the plain string without trailing zeros, sign and point included: 5.000 gives
        // 1, while 1.23456789012345678 gives 19, which exceeds 16 and forces recalculation.
        int unitPriceLength = unitPrice.stripTrailingZeros().toPlainString().length();

        BigDecimal amount = item.getBigDecimal("remainvalidamount").subtract(item.getBigDecimal("remainvalidtax"));
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount, InvoiceConstant.DIFF_01) || unitPriceLength > 16) {
            item.set("unitprice", UnitPriceHelper.calcPriceOrNum(amount, num));
        }
        BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
        int taxUnitPriceLength = taxUnitPrice.stripTrailingZeros().toPlainString().length();

        // The tax-inclusive price is checked separately against the full remaining amount, so
        // either price can be rewritten without the other.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), item.getBigDecimal("remainvalidamount"), InvoiceConstant.DIFF_01) || taxUnitPriceLength > 16) {
            item.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("remainvalidamount"), num));
        }
    }


    /**
     * 迭代计算合并后的单据税额，最多迭代5次
     *
     * @param deduction 扣除额
     */
    public static BigDecimal calcBillTax(BigDecimal itemTaxAmount, BigDecimal tax, BigDecimal deduction, String taxRate, int calcCount) {
        return calcBillTax(itemTaxAmount, tax, deduction, taxRate, calcCount, InvoiceConstant.DIFFF_06);
    }

    static BigDecimal calcBillTax(BigDecimal itemTaxAmount, BigDecimal tax, BigDecimal deduction, String taxRate, int calcCount, BigDecimal singleDiff) {
        // Reached at count 6, since getTaxDeviation starts at 1: tax is then taken directly from
        // the tax-inclusive amount with the flag true.
        if (calcCount > 5){
            return TaxCalcUtil.calTax(itemTaxAmount, deduction, taxRate, true, 6);
        }
        // 按不含税金额计算税额
        BigDecimal calcTax = TaxCalcUtil.calTax(itemTaxAmount.subtract(tax), deduction, taxRate, false, 6);
        BigDecimal amount = itemTaxAmount.subtract(calcTax);
        // 以新的不含税金额再次计算税额，与上次结果差额超出允许范围时继续迭代
        BigDecimal calcTaxDouble = TaxCalcUtil.calTax(amount, deduction, taxRate,false, 6);
        boolean singleRowDiffFlag = BigDecimalUtil.compare(calcTaxDouble, calcTax, singleDiff);
        if (singleRowDiffFlag) {
            // Recurses with calcTax as the new tax, so the next pass starts from the ex-tax amount
            // it implies, e.g. 113 minus 13 gives 100.
            return calcBillTax(itemTaxAmount, calcTax, deduction, taxRate, calcCount + 1, singleDiff);
        }
        return calcTax;
    }
}
