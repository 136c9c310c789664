/*
 * Request body for issuing a digital invoice or applying for a red confirmation bill. It builds on
 * the common platform fields from AllEleRequestDTO. Callers fill in the header, the seller and
 * buyer identity, the totals, the remark, the drawer and a list of AllEleIssueItemRequestDTO lines
 * through setters. The original blue invoice code and number identify the invoice that a red
 * request refers to. No method validates or derives any value.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;

/**
 * 数电开票/红字确认单申请请求
 */
public class AllEleIssueRequestDTO extends AllEleRequestDTO {

    /** 原蓝票代码 */
    private String originalInvoiceCode;
    /** 原蓝票号码 */
    private String originalInvoiceNo;
    /** 明细 */
    private List<AllEleIssueItemRequestDTO> items;

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    /**
     * The original code is plain text with no format check, and it is used together with
     * originalInvoiceNo.
     */
    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * Returns the held list reference, so adding to it changes this request.
     */
    public List<AllEleIssueItemRequestDTO> getItems() {
        return items;
    }

    /**
     * Stores the given list as is, so later changes to the caller's list show up in this request.
     */
    public void setItems(List<AllEleIssueItemRequestDTO> items) {
        this.items = items;
    }

    /** 开票流水号 */
    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    /**
     * The field is the same serial number that AllEleQueryInvoiceRequestDTO carries, so a value
     * set here can be copied there to query the invoice.
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /** 发票类型 */
    private String invoiceType;

    public String getInvoiceType() {
        return invoiceType;
    }

    /**
     * The invoice type is text and this class checks no allowed values.
     */
    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /** 销方税号 */
    private String sellerTaxNo;

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    /**
     * Seller tax number and name are set separately, and nothing here checks that they belong
     * together.
     */
    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    /** 销方名称 */
    private String sellerName;

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    /** 购方名称 */
    private String buyerName;

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /** 购方税号 */
    private String buyerTaxNo;

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /** 合计金额 */
    private BigDecimal invoiceAmount;

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    /**
     * The three totals are set independently. Nothing checks that invoiceAmount plus totalTax
     * equals totalAmount (100.00 + 13.00 = 113.00), or that they match the sums over the items.
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /** 合计税额 */
    private BigDecimal totalTax;

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    /**
     * The tax total is not summed from the items' tax values.
     */
    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    /** 价税合计 */
    private BigDecimal totalAmount;

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * The caller supplies this combined total, which is not recomputed here.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /** 备注 */
    private String remark;

    public String getRemark() {
        return remark;
    }

    /**
     * The remark is passed through without any length or content check.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /** 开票人 */
    private String drawer;

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }
}
