/*
 * The zero tests use signum, so scale is ignored: 0.00 and 0 both count as zero. Every method
 * treats null as zero.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * 金额、数量等 BigDecimal 的判零工具，空值按零处理
 */
public class MathUtils {

    /**
     * 为空或等于零
     */
    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /**
     * 等于零（空值视为零）
     */
    public static boolean isZero(BigDecimal value) {
        return isNullOrZero(value);
    }

    /**
     * 不为空且不等于零
     */
    public static boolean isNotZero(BigDecimal value) {
        return !isNullOrZero(value);
    }
}
