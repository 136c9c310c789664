/*
 * Holds one invoice detail line for validation: row type, quantity, unit price, tax-inclusive unit
 * price and unit. Neither unit price is derived from the other, so they are kept independently.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;

/**
 * 发票校验用的发票明细（字段名与发票明细字段一致）
 */
public class BaseInvoiceItem {
    /** 行性质 */
    private String rowtype;
    /** 数量 */
    private BigDecimal num;
    /** 单价 */
    private BigDecimal unitprice;
    /** 含税单价 */
    private BigDecimal taxunitprice;
    /** 计量单位 */
    private String unit;

    public void setRowtype(String rowtype) {
        this.rowtype = rowtype;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    public void setTaxunitprice(BigDecimal taxunitprice) {
        this.taxunitprice = taxunitprice;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
