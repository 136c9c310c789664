/*
 * Computes invoice-line unit prices and quantities and trims them to the 16-character limit.
 * Divisions run at scale 20, and every result then passes through getValue. getValue asks maxScale
 * how many decimals fit beside the integer part, rounds to that, and steps back one decimal if
 * rounding adds an integer digit.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单价、数量计算
 * 发票上的单价、数量按税控要求最长 16 个字符（含符号、小数点），小数位数按整数位数推算，四舍五入
 */
public class UnitPriceHelper {

    /** 金额精度 */
    public static final int MONEY_ACCURACY = 2;

    /** 单价、数量最大长度（字符） */
    private static final int MAX_LENGTH = 16;

    /** 计算过程精度 */
    private static final int CALC_SCALE = 20;

    /**
     * 单价 = 金额 / 数量，或 数量 = 金额 / 单价；除数为空或零时返回零
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor) {
        // Returns 0 instead of throwing when the divisor is null or zero. For example, 100 / 3
        // gives 33.33333333333333333333 at scale 20; getValue keeps 13 decimals, giving
        // 33.3333333333333 (16 characters).
        if (amount == null || divisor == null || divisor.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return getValue(amount.divide(divisor, CALC_SCALE, RoundingMode.HALF_UP));
    }

    /**
     * 含税单价 = 不含税单价 * (1 + 税率)
     */
    public static BigDecimal calTaxUnitPrice(BigDecimal unitPrice, BigDecimal taxRate) {
        if (unitPrice == null) {
            return BigDecimal.ZERO;
        }
        // A null rate counts as 0. The product keeps full precision until getValue trims it.
        BigDecimal rate = taxRate == null ? BigDecimal.ZERO : taxRate;
        return getValue(unitPrice.multiply(BigDecimal.ONE.add(rate)));
    }

    /**
     * 按不含税录入时的含税单价：有数量时 = 价税合计 / 数量，否则 = 不含税单价 * (1 + 税率)
     */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount, BigDecimal unitPrice) {
        // With a quantity, the price is the tax-inclusive total divided by it; for example, 113 /
        // 2 = 56.5. Without one, the price comes from the unit price and rate.
        if (num != null && num.signum() != 0) {
            return calcPriceOrNum(taxAmount, num);
        }
        return calTaxUnitPrice(unitPrice, taxRate);
    }

    /**
     * 按含税录入时的不含税单价：有数量时 = 金额 / 数量，否则 = 含税单价 / (1 + 税率)
     */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal num, BigDecimal amount, BigDecimal taxUnitPrice) {
        if (num != null && num.signum() != 0) {
            return calcPriceOrNum(amount, num);
        }
        BigDecimal rate = taxRate == null ? BigDecimal.ZERO : taxRate;
        // With no quantity, for example, a 113 tax-inclusive price at rate 0.13 gives 113 / 1.13 =
        // 100.
        return calcPriceOrNum(taxUnitPrice, BigDecimal.ONE.add(rate));
    }

    /**
     * 单价或数量按最长 16 个字符保留小数（四舍五入），去掉末尾的零
     */
    public static BigDecimal getValue(BigDecimal value) {
        // For example, 9.99999999999999999 allows 14 decimals and rounds up to 10.00000000000000,
        // which is 17 characters. It is then rounded again from the original value to 13 decimals,
        // giving 16 characters.
        BigDecimal result = value.setScale(maxScale(value), RoundingMode.HALF_UP);
        // 进位后整数位可能多出一位
        if (result.toPlainString().length() > MAX_LENGTH && result.scale() > 0) {
            result = value.setScale(result.scale() - 1, RoundingMode.HALF_UP);
        }
        // Stripping zeros can leave a negative scale, such as 1E+1 for 10. setScale(0) turns it
        // back into the plain integer 10.
        result = result.stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /**
     * 同 getValue，整数部分已超过最大长度时提示 name 超长
     */
    public static BigDecimal getValue(BigDecimal value, String name) {
        BigDecimal result = getValue(value);
        // After getValue, only an integer part that is already too long can exceed 16 characters,
        // such as a 17-digit whole number, because maxScale stops at 0.
        if (result.toPlainString().length() > MAX_LENGTH) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s超过%3$s位长度限制",
                    "UnitPriceHelper_0", "imc-sim-service"), name, result.toPlainString(), MAX_LENGTH));
        }
        return result;
    }

    /**
     * 按 金额 / 单价 推算数量时允许的最大小数位数
     */
    public static int getMaxPointLength(BigDecimal amount, BigDecimal price) {
        // Uses the same limit as getValue, applied to the quotient; for example, 1000 / 3 =
        // 333.33… allows 12 decimals. A zero price makes divide throw.
        return maxScale(amount.divide(price, CALC_SCALE, RoundingMode.HALF_UP));
    }

    /**
     * 16 个字符去掉符号、小数点和整数位后剩下的小数位数
     */
    private static int maxScale(BigDecimal value) {
        BigDecimal abs = value.abs();
        // A value below 1 counts one integer digit for its leading 0; otherwise the digits of the
        // truncated integer part are counted.
        int integerDigits = abs.compareTo(BigDecimal.ONE) < 0 ? 1 : abs.setScale(0, RoundingMode.DOWN).toPlainString().length();
        int sign = value.signum() < 0 ? 1 : 0;
        // Subtracts one character for the decimal point and one for a minus sign, and never goes
        // below 0. For example, -0.5 gives 16 - 1 - 1 - 1 = 13.
        return Math.max(MAX_LENGTH - 1 - sign - integerDigits, 0);
    }
}
