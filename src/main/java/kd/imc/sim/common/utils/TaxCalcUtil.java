package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * 税额计算
 * 含税：税额 = (价税合计 - 扣除额) / (1 + 税率) * 税率
 * 不含税：税额 = (金额 - 扣除额) * 税率
 */
public class TaxCalcUtil {

    private static final int DEFAULT_SCALE = 2;

    /**
     * 计算税额，保留两位小数
     *
     * @param amount    金额（isTax 为 true 时为价税合计）
     * @param deduction 扣除额（差额征税），为空按零处理
     * @param taxRate   税率，如 "0.13"，为空按零处理
     * @param isTax     金额是否含税
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean isTax) {
        return calTax(amount, deduction, taxRate, isTax, DEFAULT_SCALE);
    }

    /**
     * 计算税额，按 scale 位小数四舍五入
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean isTax, int scale) {
        BigDecimal rate = StringUtils.isBlank(taxRate) ? BigDecimal.ZERO : new BigDecimal(taxRate.trim());
        BigDecimal base = amount == null ? BigDecimal.ZERO : amount;
        if (deduction != null) {
            base = base.subtract(deduction);
        }
        if (rate.signum() == 0 || base.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP);
        }
        if (isTax) {
            return base.multiply(rate).divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP);
        }
        return base.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
    }
}
