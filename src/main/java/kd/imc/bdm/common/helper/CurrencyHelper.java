/*
 * Decides whether a currency object is foreign and converts a foreign amount to local currency,
 * rounded half-up to two decimals.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别：外币判断与外币金额折算本位币
 */
public class CurrencyHelper {

    /** 本位币（人民币）编码 */
    private static final String LOCAL_CURRENCY = "CNY";

    /** 换算方式：直接汇率（本位币 = 外币 × 汇率） */
    private static final String DIRECT_QUOTATION = "0";

    private CurrencyHelper() {
    }

    /**
     * 原币是否为外币（原币为空或为人民币时不是）
     */
    public static boolean isFrom(Object fromCurr) {
        // Null or any non-DynamicObject input counts as not foreign.
        if (!(fromCurr instanceof DynamicObject)) {
            return false;
        }
        String number = ((DynamicObject) fromCurr).getString("number");
        // An empty or missing number, or CNY in any letter case, also counts as local.
        return number != null && !number.isEmpty() && !LOCAL_CURRENCY.equalsIgnoreCase(number);
    }

    /**
     * 外币金额折算为本位币金额（保留两位）
     *
     * @param quotation  换算方式：0 直接汇率（乘），1 间接汇率（除）
     * @param exRate     汇率
     * @param fromAmount 外币金额
     */
    public static BigDecimal calToAmount(String quotation, BigDecimal exRate, BigDecimal fromAmount) {
        // A missing amount, a missing rate or a zero rate yields 0 rather than dividing by zero.
        if (fromAmount == null || exRate == null || exRate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // A blank quotation falls back to direct: 100 × 6.5 = 650.00. Any other code divides: 100
        // / 6.5 = 15.38.
        if (quotation == null || quotation.isEmpty() || DIRECT_QUOTATION.equals(quotation)) {
            return fromAmount.multiply(exRate).setScale(2, RoundingMode.HALF_UP);
        }
        return fromAmount.divide(exRate, 2, RoundingMode.HALF_UP);
    }
}
