/*
 * Shared BigDecimal constants for tax tail-difference tolerances and a tax rate, built from
 * strings so each keeps its exact decimal scale.
 */
package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * 发票常量
 */
public class InvoiceConstant {

    /** 单行税额允许尾差0.01 */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");
    /** 单行税额允许尾差0.06 */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");
    /** 税率1.5% */
    public static final BigDecimal TAX_015 = new BigDecimal("0.015");

    /**
     * The private constructor leaves the class usable only through its static fields.
     */
    private InvoiceConstant() {
    }
}
