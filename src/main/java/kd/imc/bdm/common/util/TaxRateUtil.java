/*
 * Normalizes tax-rate strings to decimal fractions. percent2Point strips a trailing percent sign
 * and divides by 100. convertTaxRate treats any value of 1 or more as a whole percentage.
 * okTaxRate chains both and maps non-numeric results to "0". Null or blank input is returned
 * unchanged by the public methods that check for it.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 税率格式转换：统一为小数形式（如 0.13）
 */
public class TaxRateUtil {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private TaxRateUtil() {
    }

    /**
     * 百分数转小数："13%" -> "0.13"，已是小数的原样返回
     */
    public static String percent2Point(String taxRate) {
        if (taxRate == null || taxRate.trim().isEmpty()) {
            return taxRate;
        }
        String rate = taxRate.trim();
        if (rate.endsWith("%")) {
            // Example: " 13 % " trims to "13 %". Its number part "13" divided by 100 at six
            // decimals gives 0.130000, printed as "0.13". Text before the % that is not a number
            // makes the BigDecimal constructor throw NumberFormatException.
            return toPlain(new BigDecimal(rate.substring(0, rate.length() - 1).trim()).divide(HUNDRED, 6, RoundingMode.HALF_UP));
        }
        return rate;
    }

    /**
     * 导入的税率："13%"、"13"、"0.13" 均转为 "0.13"；免税、不征税等非数字税率为 "0"
     */
    public static String okTaxRate(String taxRate) {
        if (taxRate == null || taxRate.trim().isEmpty()) {
            return taxRate;
        }
        String rate = percent2Point(taxRate);
        if (!BigDecimalUtil.isNumber(rate)) {
            return "0";
        }
        return convertTaxRate(rate);
    }

    /**
     * 整数形式的税率（如 13）转为小数（0.13）
     */
    public static String convertTaxRate(String taxRate) {
        BigDecimal rate = new BigDecimal(taxRate.trim());
        // The threshold is 1, so "13" becomes "0.13", "1" becomes "0.01" and "0.5" stays "0.5".
        if (rate.compareTo(BigDecimal.ONE) >= 0) {
            rate = rate.divide(HUNDRED, 6, RoundingMode.HALF_UP);
        }
        return toPlain(rate);
    }

    private static String toPlain(BigDecimal rate) {
        // Zero returns "0" directly. Other values drop trailing zeros, and toPlainString avoids
        // exponent form, so 0.000001 prints as written instead of 1E-6.
        return rate.compareTo(BigDecimal.ZERO) == 0 ? "0" : rate.stripTrailingZeros().toPlainString();
    }
}
