/*
 * Describes an issued invoice as returned to a calling business system through the open interface.
 * It holds identifying numbers, issue status and any failure reason, seller and buyer details,
 * totals, and the original invoice and reason for a red invoice. It also holds links to the
 * invoice files and the detail lines as InvoiceDetailVo entries. It is a flat mutable bean: each
 * field is set on its own and nothing is derived, so totals and detail lines are not reconciled
 * here.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 开放接口：开票结果（回调给业务系统的发票信息）
 */
public class InvoiceVo {
    /** 单据编号 */
    private String billNo;
    /** 批次号 */
    private String batch;
    /** 系统来源 */
    private String systemSource;
    /** 发票类型 */
    private String invoiceType;
    /** 发票性质 0 蓝票 1 红票 */
    private int invoiceProperty;
    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNum;
    /** 开票日期 */
    private Date invoiceDate;
    /** 校验码 */
    private String checkCode;
    /** 发票状态 */
    private String invoiceStatus;
    /** 开票失败原因 */
    private String issueErrorMessage;
    /** 销方税号 */
    private String sellerTaxpayerId;
    /** 购方名称 */
    private String buyerName;
    /** 购方税号 */
    private String buyerTaxpayerId;
    /** 购方性质 */
    private int buyerProperty;
    /** 购方地址电话 */
    private String buyerAddressAndTel;
    /** 购方开户行及账号 */
    private String buyerBankAndAccount;
    /** 收票人邮箱 */
    private String buyerRecipientMail;
    /** 收票人手机 */
    private String buyerRecipientPhone;
    /** 合计金额 */
    private BigDecimal totalAmount;
    /** 合计税额 */
    private BigDecimal totalTaxAmount;
    /** 价税合计 */
    private BigDecimal includeTaxAmount;
    /** 原蓝票代码 */
    private String originalInvoiceCode;
    /** 原蓝票号码 */
    private String originalInvoiceNumber;
    /** 红冲原因 */
    private String redReason;
    /** 版式文件（OFD）地址 */
    private String invoiceFileUrl;
    /** PDF文件地址 */
    private String invoicePdfFileUrl;
    /** XML文件地址 */
    private String invoiceXmlFileUrl;
    /** 图片地址 */
    private String invoiceImageUrl;
    /** 明细 */
    private List<InvoiceDetailVo> invoiceDetail;

    /**
     * The source bill number, which a caller can match against its own bill.
     */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * The batch and system source are free-form strings with no format checked here.
     */
    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * A primitive int per the field note, where 0 is blue and 1 is red. An unset value reads as 0,
     * which is blue.
     */
    public int getInvoiceProperty() {
        return invoiceProperty;
    }

    public void setInvoiceProperty(int invoiceProperty) {
        this.invoiceProperty = invoiceProperty;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * The invoice number is a string, so leading zeros are kept.
     */
    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    /**
     * java.util.Date is mutable, and this returns the stored instance, so changing it outside
     * changes this object too.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * The status is a code string, and no mapping to its meaning lives here.
     */
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * Text explaining why issuing failed, read together with the status above.
     */
    public String getIssueErrorMessage() {
        return issueErrorMessage;
    }

    public void setIssueErrorMessage(String issueErrorMessage) {
        this.issueErrorMessage = issueErrorMessage;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    /**
     * A primitive int, so an unset value reads as 0 and cannot be told apart from a real 0.
     */
    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    /**
     * Address and phone share one string, as do bank and account below, and this class does not
     * split them.
     */
    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
    }

    /**
     * The mail address and phone of whoever receives the invoice are independent, and either may
     * be null.
     */
    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    /**
     * Totals are independent BigDecimals, and includeTaxAmount is not computed here. Setting 100
     * and 13 leaves it null until 113 is set explicitly.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    /**
     * The original code and number identify the blue invoice that a red invoice reverses. They
     * stay null unless a caller sets them.
     */
    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    /**
     * Free text giving the reason for the red reversal.
     */
    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    /**
     * The OFD, PDF, XML and image links are separate fields, and any of them may be null.
     */
    public String getInvoiceFileUrl() {
        return invoiceFileUrl;
    }

    public void setInvoiceFileUrl(String invoiceFileUrl) {
        this.invoiceFileUrl = invoiceFileUrl;
    }

    public String getInvoicePdfFileUrl() {
        return invoicePdfFileUrl;
    }

    public void setInvoicePdfFileUrl(String invoicePdfFileUrl) {
        this.invoicePdfFileUrl = invoicePdfFileUrl;
    }

    public String getInvoiceXmlFileUrl() {
        return invoiceXmlFileUrl;
    }

    public void setInvoiceXmlFileUrl(String invoiceXmlFileUrl) {
        this.invoiceXmlFileUrl = invoiceXmlFileUrl;
    }

    public String getInvoiceImageUrl() {
        return invoiceImageUrl;
    }

    public void setInvoiceImageUrl(String invoiceImageUrl) {
        this.invoiceImageUrl = invoiceImageUrl;
    }

    /**
     * Returns the stored list itself, not a copy; it is null when never set.
     */
    public List<InvoiceDetailVo> getInvoiceDetail() {
        return invoiceDetail;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show here.
     */
    public void setInvoiceDetail(List<InvoiceDetailVo> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }
}
