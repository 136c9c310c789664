/*
 * Holds the result of a bill status query for one invoice: buyer and seller details, invoice code
 * and number, amounts, file links, references to an original invoice, and a list of
 * BillStatusResultDetailVO lines. Each field has a plain getter and setter with no checks or
 * derived values, so totals are never recomputed from the detail lines. Object fields start null
 * and int fields start 0. The list and the date are stored and returned as the same references
 * that callers pass in.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Declares no constructor of its own, so the default no-argument constructor builds it empty and
 * each value has to be set one by one.
 */
public class BillStatusResultVO {

    //作废原因
    private String abolishReason;
    private String batch;
    private String billNo;
    /**
     * Address and phone share one string, as do bank and account on the next line; nothing here
     * splits or joins the two parts.
     */
    private String buyerAddressAndTel;
    private String buyerBankAndAccount;
    private String buyerName;
    /**
     * buyerProperty, includeTaxFlag, invoiceProperty and taxedType are primitive ints, so an unset
     * value reads as 0 and is indistinguishable from a 0 that was sent.
     */
    private int buyerProperty;
    private String buyerRecipientMail;
    private String buyerRecipientPhone;
    private String buyerTaxpayerId;
    //作废人
    private String canceler;
    //扣除额
    private BigDecimal deduction;
    private String deviceNo;
    //开票人
    private String drawer;
    //收款人
    private String payee;
    //复核人
    private String reviewer;
    /**
     * includeTaxAmount, totalAmount and totalTaxAmount are held independently; no code here checks
     * that the inclusive amount equals the other two added together.
     */
    private BigDecimal includeTaxAmount;
    //发票金额
    private BigDecimal totalAmount;
    //税额
    private BigDecimal totalTaxAmount;
    private int includeTaxFlag;
    private String inventoryMark;
    private String invoiceCode;
    private String invoiceNum;
    /**
     * The status is a String code, as is originalInvoiceStatus, so both match only through equals.
     */
    private String invoiceStatus;
    //发票日期
    private Date invoiceDate;
    /**
     * Detail lines of the invoice; null until setInvoiceDetail is called, and not replaced by an
     * empty list anywhere in this class.
     */
    private List<BillStatusResultDetailVO> invoiceDetail;
    /**
     * The links for the file, image, PDF and XML forms are filled independently, so any of them
     * may be null while the others are set.
     */
    private String invoiceFileUrl;
    private String invoiceImageUrl;
    private String invoicePdfFileUrl;
    private String invoiceXmlFileUrl;
    private int invoiceProperty;
    private String invoiceType;
    private String orderNo;
    /**
     * originalInvoiceCode, originalInvoiceNumber, originalInvoiceStatus and originalIssueTime
     * refer to an original invoice as separate strings, with no link to invoiceCode or invoiceNum
     * here.
     */
    private String originalInvoiceCode;
    private String originalInvoiceNumber;
    private String originalInvoiceStatus;
    /**
     * The original issue time is a String, while invoiceDate is a java.util.Date, so the two need
     * different handling when compared or formatted.
     */
    private String originalIssueTime;
    private String printFlag;
    private String redInfoBillNo;
    private String remark;
    private String sellerAddressAndTel;
    private String sellerBankAndAccount;
    private String sellerName;
    private String sellerTaxpayerId;
    private String serialNo;
    private String systemSource;
    private int taxedType;
    private String terminalNo;
    private String checkCode;
    private String skm;

    public String getAbolishReason(){
        return abolishReason;
    }
    public void setAbolishReason(String abolishReason) {this.abolishReason = abolishReason;}

    public String getBatch(){
        return batch;
    }
    public void setBatch(String batch) {this.batch = batch;}

    public String getBillNo(){
        return billNo;
    }
    public void setBillNo(String billNo){this.billNo = billNo;}

    public String getBuyerAddressAndTel(){
        return buyerAddressAndTel;
    }
    public void setBuyerAddressAndTel(String buyerAddressAndTel){this.buyerAddressAndTel = buyerAddressAndTel;}

    public String getBuyerBankAndAccount(){
        return buyerBankAndAccount;
    }
    public void setBuyerBankAndAccount(String buyerBankAndAccount){this.buyerBankAndAccount = buyerBankAndAccount;}

    public String getBuyerName(){
        return buyerName;
    }
    public void setBuyerName(String buyerName) {this.buyerName = buyerName;}

    public int getBuyerProperty(){
        return buyerProperty;
    }
    public void setBuyerProperty(int buyerProperty){this.buyerProperty = buyerProperty;}

    public String getBuyerRecipientMail(){
        return buyerRecipientMail;
    }
    public void setBuyerRecipientMail(String buyerRecipientMail){this.buyerRecipientMail = buyerRecipientMail;}

    public String getBuyerRecipientPhone(){
        return buyerRecipientPhone;
    }
    public void setBuyerRecipientPhone(String buyerRecipientPhone) {this.buyerRecipientPhone = buyerRecipientPhone;}

    public String getBuyerTaxpayerId(){
        return buyerTaxpayerId;
    }
    public void setBuyerTaxpayerId(String buyerTaxpayerId){this.buyerTaxpayerId = buyerTaxpayerId;}

    public String getCanceler(){
        return canceler;
    }
    public void setCanceler(String canceler) {this.canceler = canceler;}

    public BigDecimal getDeduction(){
        return deduction;
    }
    /**
     * Null until set, so arithmetic that adds it to the other amounts has to handle the missing
     * case.
     */
    public void setDeduction(BigDecimal deduction) {this.deduction = deduction;}

    public String getDeviceNo(){
        return deviceNo;
    }
    public void setDeviceNo(String deviceNo) {this.deviceNo = deviceNo;}

    public String getDrawer(){
        return drawer;
    }
    public void setDrawer(String drawer) {this.drawer = drawer;}

    public String getPayee(){
        return payee;
    }
    public void setPayee(String payee) {this.payee = payee;}

    public String getReviewer(){
        return reviewer;
    }
    public void setReviewer(String reviewer) {this.reviewer = reviewer;}


    public BigDecimal getIncludeTaxAmount(){
        return includeTaxAmount;
    }
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {this.includeTaxAmount = includeTaxAmount;}

    public BigDecimal getTotalAmount(){
        return totalAmount;
    }
    public void setTotalAmount(BigDecimal totalAmount) {this.totalAmount = totalAmount;}

    public BigDecimal getTotalTaxAmount(){return totalTaxAmount;}
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {this.totalTaxAmount = totalTaxAmount;}

    public int getIncludeTaxFlag(){
        return includeTaxFlag;
    }
    /**
     * Stores the given int into includeTaxFlag unchanged; any value is accepted, with no range
     * check.
     */
    public void setIncludeTaxFlag(int includeTaxFlagl) {this.includeTaxFlag = includeTaxFlagl;}

    public String getInventoryMark(){
        return inventoryMark;
    }
    public void setInventoryMark(String inventoryMark) {this.inventoryMark = inventoryMark;}

    public String getInvoiceCode(){
        return invoiceCode;
    }
    public void setInvoiceCode(String invoiceCode) {this.invoiceCode = invoiceCode;}

    public String getInvoiceNum(){
        return invoiceNum;
    }
    public void setInvoiceNum(String invoiceNum) {this.invoiceNum = invoiceNum;}

    public String getInvoiceStatus(){
        return invoiceStatus;
    }
    public void setInvoiceStatus(String invoiceStatus) {this.invoiceStatus = invoiceStatus;}

    /**
     * Returns the stored Date itself, not a copy, so changing it through the result also changes
     * this object.
     */
    public Date getInvoiceDate(){
        return invoiceDate;
    }
    public void setInvoiceDate(Date invoiceDate) {this.invoiceDate = invoiceDate;}

    /**
     * Returns the stored list itself, so adding or removing lines through it changes this result.
     */
    public List<BillStatusResultDetailVO> getInvoiceDetail(){
        return invoiceDetail;
    }
    /**
     * Keeps the caller's list as given, so later changes the caller makes to that list show up
     * here too.
     */
    public void setInvoiceDetail(List<BillStatusResultDetailVO> invoiceDetail) {this.invoiceDetail = invoiceDetail;}

    public String getInvoiceFileUrl(){
        return invoiceFileUrl;
    }
    public void setInvoiceFileUrl(String invoiceFileUrl) {this.invoiceFileUrl = invoiceFileUrl;}

    public String getInvoiceImageUrl(){
        return invoiceImageUrl;
    }
    public void setInvoiceImageUrl(String invoiceImageUrl) {this.invoiceImageUrl = invoiceImageUrl;}

    public String getInvoicePdfFileUrl(){
        return invoicePdfFileUrl;
    }
    public void setInvoicePdfFileUrl(String invoicePdfFileUrl) {this.invoicePdfFileUrl = invoicePdfFileUrl;}

    public String getInvoiceXmlFileUrl(){
        return invoiceXmlFileUrl;
    }
    public void setInvoiceXmlFileUrl(String invoiceXmlFileUrl) {this.invoiceXmlFileUrl = invoiceXmlFileUrl;}

    public int getInvoiceProperty(){
        return invoiceProperty;
    }
    public void setInvoiceProperty(int invoiceProperty) {this.invoiceProperty = invoiceProperty;}

    public String getInvoiceType(){
        return invoiceType;
    }
    public void setInvoiceType(String invoiceType) {this.invoiceType = invoiceType;}

    public String getOrderNo(){
        return orderNo;
    }
    public void setOrderNo(String orderNo) {this.orderNo = orderNo;}

    public String getOriginalInvoiceCode(){return originalInvoiceCode;}
    public void setOriginalInvoiceCode(String originalInvoiceCode) {this.originalInvoiceCode = originalInvoiceCode;}

    public String getOriginalInvoiceNumber(){
        return originalInvoiceNumber;
    }
    public void setOriginalInvoiceNumber(String originalInvoiceNumber){this.originalInvoiceNumber = originalInvoiceNumber;}

    public String getOriginalInvoiceStatus(){
        return originalInvoiceStatus;
    }
    public void setOriginalInvoiceStatus(String originalInvoiceStatus) {this.originalInvoiceStatus = originalInvoiceStatus;}

    public String getOriginalIssueTime(){
        return originalIssueTime;
    }
    public void setOriginalIssueTime(String originalIssueTime) {this.originalIssueTime = originalIssueTime;}

    public String getPrintFlag(){
        return printFlag;
    }
    public void setPrintFlag(String printFlag) {this.printFlag = printFlag;}

    public String getRedInfoBillNo(){
        return redInfoBillNo;
    }
    public void setRedInfoBillNo(String redInfoBillNo) {this.redInfoBillNo = redInfoBillNo;}

    public String getRemark(){
        return remark;
    }
    public void setRemark(String remark) {this.remark = remark;}

    public String getSellerAddressAndTel(){
        return sellerAddressAndTel;
    }
    public void setSellerAddressAndTel(String sellerAddressAndTel) {this.sellerAddressAndTel = sellerAddressAndTel;}

    public String getSellerBankAndAccount(){
        return sellerBankAndAccount;
    }
    public void setSellerBankAndAccount(String sellerBankAndAccount) {this.sellerBankAndAccount=sellerBankAndAccount;}

    public String getSellerName(){
        return sellerName;
    }
    public void setSellerName(String sellerName){this.sellerName=sellerName;}

    public String getSellerTaxpayerId(){
        return sellerTaxpayerId;
    }
    public void setSellerTaxpayerId(String sellerTaxpayerId){this.sellerTaxpayerId=sellerTaxpayerId;}

    public String getSerialNo(){
        return serialNo;
    }
    public void setSerialNo(String serialNo){this.serialNo=serialNo;}

    public String getSystemSource(){
        return systemSource;
    }
    public void setSystemSource(String systemSource){this.systemSource=systemSource;}

    public int getTaxedType(){
        return taxedType;
    }
    public void setTaxedType(int taxedType){this.taxedType=taxedType;}

    public String getTerminalNo(){
        return terminalNo;
    }
    public void setTerminalNo(String terminalNo){this.terminalNo=terminalNo;}

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getSkm() {
        return skm;
    }

    public void setSkm(String skm) {
        this.skm = skm;
    }
}
