/*
 * Computes tax at a reduced 1.5% rate from tax-exclusive or tax-inclusive amounts. The rpa methods
 * use the caller's line rate and the lq methods a fixed 1.5%. The tax-inclusive lq method hands
 * off to ReducedHelper with the T_10 type name.
 */
package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.ReducedHelper;

/**
 * 按 5% 简易征收减按 1.5% 计征的税额。
 * rpa（电子税务局）口径按明细税率计算；乐企口径以 5% 征收率还原不含税销售额后按 1.5% 计征。
 */
public class ReduceOnePoint5Helper {

    private static final BigDecimal REDUCED_RATE = new BigDecimal("0.015");

    private ReduceOnePoint5Helper() {
    }

    /** 不含税金额 × 税率 */
    public static BigDecimal rpaGetTaxAmountBHS(BigDecimal amount, BigDecimal taxRate) {
        // Example: 1000.00 × 0.015 = 15.000, rounded half-up to 15.00.
        return amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /** 含税金额 ÷ (1 + 税率) × 税率 */
    public static BigDecimal rpaGetTaxAmountHS(BigDecimal taxAmount, BigDecimal taxRate) {
        // Multiplies first and rounds once: 1015 × 0.015 = 15.225, and dividing by 1.015 gives
        // 15.00.
        return taxAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
    }

    /** 不含税金额 × 1.5% */
    public static BigDecimal lqGetTaxAmountBHS(BigDecimal amount) {
        return amount.multiply(REDUCED_RATE).setScale(2, RoundingMode.HALF_UP);
    }

    /** 含税金额 ÷ (1 + 5%) × 1.5% */
    public static BigDecimal lqGetTaxAmountHS(BigDecimal taxAmount) {
        return ReducedHelper.calcTaxWithTax(AllEPrivilegeTypeEnum.T_10.getName(), taxAmount);
    }
}
