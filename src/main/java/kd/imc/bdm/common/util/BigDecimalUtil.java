/*
 * Decimal helpers that tolerate null. transDecimal turns any value into a BigDecimal, and the
 * arithmetic and comparison helpers pass their operands through it, so a null operand counts as
 * zero. The sign tests treat null differently from one another.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * 金额计算工具：空值按0处理
 */
public class BigDecimalUtil {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    private BigDecimalUtil() {
    }

    /**
     * 转换为BigDecimal，空值或空串为0
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Any other type is parsed from its trimmed text, so Integer 5 gives 5 and " 12.50 " gives
        // 12.50. Text that does not parse throws NumberFormatException.
        String str = value.toString().trim();
        return str.isEmpty() ? BigDecimal.ZERO : new BigDecimal(str);
    }

    /**
     * 取json中的数值
     */
    public static BigDecimal getJsonBigDecimalVal(Object value) {
        return transDecimal(value);
    }

    /**
     * 是否等于0
     */
    public static boolean compareZero(BigDecimal value) {
        // Null counts as zero here, while lessZero and greaterZero return false for null.
        // compareTo ignores scale, so 0.00 counts as zero.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    public static boolean lessZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) < 0;
    }

    public static boolean greaterZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * 两数之差的绝对值是否超出允许误差
     */
    public static boolean compare(BigDecimal a, BigDecimal b, BigDecimal diff) {
        // Returns true only when the gap is strictly larger than diff. With a=10.05, b=10 and
        // diff=0.05 the gap is 0.05, so the result is false. diff itself is not null-guarded.
        return transDecimal(a).subtract(transDecimal(b)).abs().compareTo(diff) > 0;
    }

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return transDecimal(a).add(transDecimal(b));
    }

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return transDecimal(a).subtract(transDecimal(b));
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return transDecimal(a).multiply(transDecimal(b));
    }

    public static BigDecimal abs(BigDecimal value) {
        return transDecimal(value).abs();
    }

    /**
     * 是否为数字
     */
    public static boolean isNumber(String str) {
        if (str == null || str.trim().isEmpty()) {
            return false;
        }
        try {
            // Accepts anything the BigDecimal constructor accepts after trimming, including a sign
            // or an exponent such as "1E3".
            new BigDecimal(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
