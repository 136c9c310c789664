/*
 * Describes one document linked to an original bill: an invoice, a red information sheet or a red
 * confirmation bill, told apart by the type string matched against the three TYPE_ constants.
 * Invoice code, number, status, type, issue time and amounts describe the linked document, while
 * billIssueStatus, issueBillNo and writeBackSerialNo tie it back to the issuing bill. Every field
 * is mutable and starts null, so readers must handle any field left unset.
 */
package kd.imc.sim.common.dto.bill;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.sim.common.constant.BillIssueStatus;
import kd.imc.sim.common.constant.InvoiceSource;

/**
 * 原始单关联的发票、红字信息表、红字确认单
 */
public class ConfrimBillInvoiceDTO {

    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNo;
    /** 发票状态 */
    private String invoiceStatus;
    /** 开票日期 */
    private Date issuetime;
    /** 价税合计 */
    private BigDecimal totalAmount;
    /** 税额 */
    private BigDecimal totalTax;
    /** 金额 */
    private BigDecimal invoiceAmount;
    /** 发票类型 */
    private String invoiceType;
    /** 开票状态 */
    private BillIssueStatus billIssueStatus;
    /** 开票单据编号 */
    private String issueBillNo;
    /** 来源单据id */
    private Object batchOrInfoId;
    /** 关联单据类型 */
    private String type;
    /** 来源 */
    private String source;
    /** 红字单据来源 */
    private InvoiceSource invoiceSource;
    /** 回写流水号 */
    private String writeBackSerialNo;

    /**
     * These are the values for the type field; type is a plain String, so compare it against these
     * constants with equals, and any other value matches none of them.
     */
    public static final String TYPE_INVOICE = "invoice";
    public static final String TYPE_REDINFO = "redinfo";
    public static final String TYPE_REDCONFIRMBILL = "redconfirmbill";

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

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public Date getIssuetime() {
        return issuetime;
    }

    public void setIssuetime(Date issuetime) {
        this.issuetime = issuetime;
    }

    /**
     * totalAmount, totalTax and invoiceAmount are set separately; nothing here keeps totalAmount
     * equal to invoiceAmount plus totalTax, for example 113 against 100 and 13.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * The issue status is held as the BillIssueStatus enum, unlike invoiceStatus, which is a free
     * string.
     */
    public BillIssueStatus getBillIssueStatus() {
        return billIssueStatus;
    }

    public void setBillIssueStatus(BillIssueStatus billIssueStatus) {
        this.billIssueStatus = billIssueStatus;
    }

    public String getIssueBillNo() {
        return issueBillNo;
    }

    public void setIssueBillNo(String issueBillNo) {
        this.issueBillNo = issueBillNo;
    }

    /**
     * The source bill id is typed as Object, so the caller must know its concrete type and cast it
     * on read; nothing here checks it.
     */
    public Object getBatchOrInfoId() {
        return batchOrInfoId;
    }

    public void setBatchOrInfoId(Object batchOrInfoId) {
        this.batchOrInfoId = batchOrInfoId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The red document's origin is held as an InvoiceSource enum, separate from the free-text
     * source string set above.
     */
    public InvoiceSource getInvoiceSource() {
        return invoiceSource;
    }

    public void setInvoiceSource(InvoiceSource invoiceSource) {
        this.invoiceSource = invoiceSource;
    }

    public String getWriteBackSerialNo() {
        return writeBackSerialNo;
    }

    public void setWriteBackSerialNo(String writeBackSerialNo) {
        this.writeBackSerialNo = writeBackSerialNo;
    }
}
