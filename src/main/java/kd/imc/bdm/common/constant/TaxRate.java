/*
 * Turns a tax rate into its plain string form.
 */
package kd.imc.bdm.common.constant;

import java.math.BigDecimal;

/**
 * 税率
 */
public enum TaxRate {
    ZERO_PERCENT("0");

    private final String rateValue;

    TaxRate(String rateValue) {
        this.rateValue = rateValue;
    }

    public String getRateValue() {
        return rateValue;
    }

    /** 税率的字符串形式，如 0.13、0.06、0 */
    public static String getRateStr(BigDecimal rate) {
        // Any zero, such as 0.00, returns "0". Other rates lose trailing zeros and never use
        // exponent notation, so 0.130 becomes "0.13". A null rate throws.
        if (rate.signum() == 0) {
            return ZERO_PERCENT.rateValue;
        }
        return rate.stripTrailingZeros().toPlainString();
    }
}
