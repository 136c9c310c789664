/*
 * Holds one invoice produced by splitting: its totals, the list flag, the note, whether its bill
 * was split into several invoices, and its lines as InvoiceDetailDto objects. It is a mutable
 * holder with no checks. Nothing here makes the totals equal the sum of the lines or sets the list
 * flag from the line count; whoever fills it must.
 */
package kd.imc.sim.split.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * 拆分后的发票
 */
public class InvoiceSubjectDto {

    /** 合计金额（不含税） */
    private BigDecimal amounts;

    /** 合计税额 */
    private BigDecimal taxAmt;

    /** 清单标志 明细超过8行为1，否则为0 */
    private String listFlag;

    /** 同一单据拆成多张发票时为true */
    private boolean oneUnchange;

    /** 发票备注 */
    private String invoiceNote;

    /** 发票明细 */
    private List<InvoiceDetailDto> invoiceDetailList;

    public BigDecimal getAmounts() {
        return amounts;
    }

    public void setAmounts(BigDecimal amounts) {
        this.amounts = amounts;
    }

    public BigDecimal getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(BigDecimal taxAmt) {
        this.taxAmt = taxAmt;
    }

    public String getListFlag() {
        return listFlag;
    }

    public void setListFlag(String listFlag) {
        this.listFlag = listFlag;
    }

    /**
     * This stays false unless it is set.
     */
    public boolean isOneUnchange() {
        return oneUnchange;
    }

    public void setOneUnchange(boolean oneUnchange) {
        this.oneUnchange = oneUnchange;
    }

    public String getInvoiceNote() {
        return invoiceNote;
    }

    public void setInvoiceNote(String invoiceNote) {
        this.invoiceNote = invoiceNote;
    }

    /**
     * The list is returned by reference and is null until set, so edits through it change this
     * invoice's lines.
     */
    public List<InvoiceDetailDto> getInvoiceDetailList() {
        return invoiceDetailList;
    }

    public void setInvoiceDetailList(List<InvoiceDetailDto> invoiceDetailList) {
        this.invoiceDetailList = invoiceDetailList;
    }
}
