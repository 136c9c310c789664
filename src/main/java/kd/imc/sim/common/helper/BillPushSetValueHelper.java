/*
 * Normalises and completes one pushed bill detail at a time during push validation. The tax rate
 * must be normalised first, since setDetailHS and setDetailBHS pass it to new BigDecimal, which
 * throws on a value such as "13%". Amounts are then completed by the bill's tax-inclusive or
 * tax-exclusive mode, discount rows hand their final figures to the row above, and the remaining
 * issuable values are copied from the finished figures. The differential-tax helpers compute tax
 * on the amount minus the bill's deduction.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.TaxRateUtil;

/**
 * 单据推送校验时明细的取值：税率规范化、按含税/不含税补全金额税额、折扣行、差额征税税额、剩余可开
 */
public class BillPushSetValueHelper {

    /** 增值税税率及征收率 */
    private static final List<String> TAX_RATES = Arrays.asList("0", "0.01", "0.015", "0.03", "0.05", "0.06", "0.09", "0.1",
            "0.11", "0.13", "0.16", "0.17");

    private BillPushSetValueHelper() {
    }

    /**
     * 税率转为小数（13%、13 -> 0.13），不是增值税税率或征收率时报错
     */
    public static void setDetailTaxRate(BillVo bill, BillDetailVo detail, int index) {
        // Rates are compared as strings against the list, so the converted value must match one
        // entry exactly; the error message shows the original input, not the converted one.
        String rate = TaxRateUtil.percent2Point(detail.getTaxRate().trim());
        if (BigDecimalUtil.isNumber(rate)) {
            rate = TaxRateUtil.convertTaxRate(rate);
        }
        if (!TAX_RATES.contains(rate)) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号[%1$s]第[%2$s]行明细税率[%3$s]不合法", "BillPushSetValueHelper_0", "imc-sim-service"),
                    bill.getBillNo(), index, detail.getTaxRate()));
        }
        detail.setTaxRate(rate);
    }

    /**
     * 含税单据：以价税合计为准，未传税额时按税率价税分离，金额 = 价税合计 - 税额
     */
    public static void setDetailHS(BillVo bill, BillDetailVo detail, int index) {
        // A null or zero tax-inclusive total falls back to the plain amount, treating it as
        // tax-inclusive.
        BigDecimal includeTax = detail.getIncludeTaxAmount() == null || detail.getIncludeTaxAmount().signum() == 0
                ? detail.getAmount() : detail.getIncludeTaxAmount();
        BigDecimal rate = new BigDecimal(detail.getTaxRate());
        BigDecimal tax = detail.getTaxAmount();
        if (tax == null || tax.signum() == 0) {
            // Splits tax out of the total: 113.00 at 0.13 gives 113 × 0.13 ÷ 1.13 = 13.00, so
            // amount becomes 100.00. A tax passed in is kept and only rounded.
            tax = includeTax.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        }
        detail.setIncludeTaxAmount(includeTax.setScale(2, RoundingMode.HALF_UP));
        detail.setTaxAmount(tax.setScale(2, RoundingMode.HALF_UP));
        // Amount is derived from the two rounded values, so amount plus tax always equals the
        // stored total exactly.
        detail.setAmount(detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()));
    }

    /**
     * 不含税单据：以金额为准，未传税额时税额 = 金额 × 税率，价税合计 = 金额 + 税额
     */
    public static void setDetailBHS(BillVo bill, BillDetailVo detail, int index) {
        // Tax is computed from the already rounded amount: 100.004 at 0.13 rounds to 100.00, tax
        // 13.00, total 113.00.
        BigDecimal amount = detail.getAmount().setScale(2, RoundingMode.HALF_UP);
        BigDecimal tax = detail.getTaxAmount();
        if (tax == null || tax.signum() == 0) {
            tax = amount.multiply(new BigDecimal(detail.getTaxRate()));
        }
        detail.setAmount(amount);
        detail.setTaxAmount(tax.setScale(2, RoundingMode.HALF_UP));
        detail.setIncludeTaxAmount(amount.add(detail.getTaxAmount()));
    }

    /**
     * 折扣行：其金额、税额记为上一行（被折扣行）的折扣金额、折扣税额，折扣行自身不再带折扣信息
     */
    public static void clearAndFillDiscountData(BillVo bill, BillDetailVo detail, int detailIdx) {
        // The first row has no row above, so it only clears its own discount fields. Amounts must
        // be final before this call, as the row above receives them as they stand.
        if (detailIdx > 0) {
            BillDetailVo discounted = bill.getBillDetail().get(detailIdx - 1);
            discounted.setDiscountAmount(detail.getAmount());
            discounted.setDiscountTaxAmount(detail.getTaxAmount());
            discounted.setDiscountRate("");
        }
        detail.setDiscountAmount(BigDecimal.ZERO);
        detail.setDiscountTaxAmount(BigDecimal.ZERO);
        detail.setDiscountRate("");
    }

    /** 差额征税的扣除额（差额征税只有一行商品，扣除额即单据扣除额） */
    public static BigDecimal getDeduction(BillVo bill, BillDetailVo detail) {
        // A null deduction counts as zero, so the differential formulas then reduce to the normal
        // tax split.
        return bill.getDeduction() == null ? BigDecimal.ZERO : bill.getDeduction();
    }

    /** 差额征税含税：税额 = (价税合计 - 扣除额) × 税率 ÷ (1 + 税率) */
    public static BigDecimal getCETaxHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        // Example: total 1130, deduction 130, rate 0.06 gives 1000 × 0.06 ÷ 1.06 = 56.60.
        return detail.getIncludeTaxAmount().subtract(deduction).multiply(taxRate)
                .divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
    }

    /** 差额征税不含税：税额 = (金额 - 扣除额) × 税率 */
    public static BigDecimal getCETaxBHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        // Example: amount 1000, deduction 200, rate 0.06 gives 800 × 0.06 = 48.00.
        return detail.getAmount().subtract(deduction).multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /** 剩余可开：金额（含税单据为价税合计）、税额、数量 */
    public static void setRemainAmount(BillDetailVo detail, BigDecimal amount) {
        // Tax and quantity are read from the detail as they are now, so this must follow the tax
        // calculation.
        detail.setRemainValidAmount(amount);
        detail.setRemainValidTax(detail.getTaxAmount());
        detail.setRemainQuantity(detail.getQuantity());
    }
}
