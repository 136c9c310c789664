/*
 * Read-only description of the original blue invoice behind a blank red invoice. Only getters are
 * declared, so no method here assigns the fields.
 */
package kd.imc.sim.common.dto;

import java.util.Date;

/**
 * 空白红票的原蓝票信息
 */
public class InvoiceDTO {

    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNo;
    /** 开票日期 */
    private Date issueTime;
    /** 发票类型 */
    private String invoiceType;
    /** 冲红原因 */
    private String redReason;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * Returns the stored Date reference itself, so changes made to it show through this object.
     */
    public Date getIssueTime() {
        return issueTime;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getRedReason() {
        return redReason;
    }
}
