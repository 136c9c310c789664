/*
 * Holds one invoice waiting to print on the workbench: its id, type, code and number, the buyer
 * name, and the amount, tax and total. The id has the same Long type as the entries in
 * WorkbenchPrintInvoiceGroupDTO.invoiceIds, and invoiceType is the field that group also keys on.
 * Every field is mutable and starts null.
 */
package kd.imc.sim.common.dto.bill.workbench;

import java.math.BigDecimal;

/**
 * 工作台待打印的发票明细
 */
public class WorkbenchPrintInvoiceDTO {

    /** 发票id */
    private Long id;
    /** 发票类型 */
    private String invoiceType;
    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNo;
    /** 购方名称 */
    private String buyerName;
    /** 合计金额 */
    private BigDecimal invoiceAmount;
    /** 合计税额 */
    private BigDecimal totalTax;
    /** 价税合计 */
    private BigDecimal totalAmount;

    /**
     * The id is a boxed Long, so it can be null; unboxing an unset id throws NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /**
     * The amount, tax and total are stored separately; nothing here checks that totalAmount equals
     * invoiceAmount plus totalTax, for example 100 plus 13 giving 113.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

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

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
