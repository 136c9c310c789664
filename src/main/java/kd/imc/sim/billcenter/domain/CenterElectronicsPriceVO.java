/*
 * Mutable holder for one BigDecimal unit price, null until set.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 直销中台的单价对象
 */
public class CenterElectronicsPriceVO {

    /** 单价 */
    private BigDecimal value;

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
