/*
 * Holds one deduction evidence record for differential taxation as a plain value object. The
 * fields are written through setters, and only some of them have getters here. Amounts are
 * BigDecimal and stay null until set. The invoice date is kept as a string and is not parsed.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * 差额征税扣除凭证
 */
public class BillDeductionItemVo {
    /** 凭证类型 01 数电票 02 增值税专用发票 03 增值税普通发票 */
    private String evidenceType;
    /** 凭证号码 */
    private String evidenceNo;
    /** 数电票号码 */
    private String etaxInvoiceNo;
    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNo;
    /** 开具日期 yyyy-MM-dd */
    private String invoiceDate;
    /** 凭证合计金额 */
    private BigDecimal evidenceAmount;
    /** 原凭证合计金额 */
    private BigDecimal oriEvidenceAmount;
    /** 本次扣除金额 */
    private BigDecimal deduction;
    /** 备注 */
    private String remark;

    public String getEvidenceType() {
        return evidenceType;
    }

    public void setEvidenceType(String evidenceType) {
        this.evidenceType = evidenceType;
    }

    public void setEvidenceNo(String evidenceNo) {
        this.evidenceNo = evidenceNo;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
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

    /**
     * Stored as given; the string is not checked against the yyyy-MM-dd form.
     */
    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getEvidenceAmount() {
        return evidenceAmount;
    }

    public void setEvidenceAmount(BigDecimal evidenceAmount) {
        this.evidenceAmount = evidenceAmount;
    }

    public void setOriEvidenceAmount(BigDecimal oriEvidenceAmount) {
        this.oriEvidenceAmount = oriEvidenceAmount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    /**
     * Stored as given; no comparison with evidenceAmount or oriEvidenceAmount is made here.
     */
    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
