/*
 * Mutable holder for one BigDecimal amount, null until it is set.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 直销中台的金额对象
 */
public class CenterElectronicsAmountVO {

    /** 金额 */
    private BigDecimal value;

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
