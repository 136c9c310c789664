/*
 * Mutable holder for one invoice type's preview totals: a count and three amounts. The amount
 * fields start at BigDecimal.ZERO so callers can add to them without null checks, while
 * invoiceType starts null and invoiceCount starts at 0.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.dto;

import java.math.BigDecimal;

/**
 * 工作台预览按发票类型的统计
 */
public class BillPreviewStatisticsDTO {

    /** 发票类型 */
    private String invoiceType;
    /** 发票张数 */
    private int invoiceCount;

    /** 金额 */
    private BigDecimal invoiceAmount = BigDecimal.ZERO;
    /** 税额 */
    private BigDecimal totalTax = BigDecimal.ZERO;
    /** 价税合计 */
    private BigDecimal totalAmount = BigDecimal.ZERO;

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    /**
     * Passing null replaces the ZERO default, and a later add on the getter's result would then
     * throw.
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * totalAmount is not derived from the other two fields; the class stores whatever value is
     * set.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getInvoiceCount() {
        return invoiceCount;
    }

    public void setInvoiceCount(int invoiceCount) {
        this.invoiceCount = invoiceCount;
    }
}
