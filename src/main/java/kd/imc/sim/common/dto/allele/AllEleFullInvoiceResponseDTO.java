/*
 * Read-only snapshot of a complete invoice fetched from the digital-invoice platform: identifiers,
 * date, status, three money totals, seller and buyer details, signers, cipher text, check code and
 * the line items. Every scalar, dates and amounts included, is a String, so callers do all date
 * parsing and decimal arithmetic. Only getters are declared, and the class does no validation or
 * conversion.
 */
package kd.imc.sim.common.dto.allele;

import java.util.List;

/**
 * 数电平台获取的全量发票
 */
public class AllEleFullInvoiceResponseDTO {

    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNo;
    /** 数电票号码 */
    private String etaxInvoiceNo;
    /** 发票类型 */
    private String invoiceType;
    /** 开票日期 */
    private String invoiceDate;
    /** 发票状态 */
    private String invoiceStatus;
    /** 金额 */
    private String invoiceAmount;
    /** 税额 */
    private String totalTaxAmount;
    /** 价税合计 */
    private String totalAmount;
    /** 销方名称 */
    private String salerName;
    /** 销方税号 */
    private String salerTaxNo;
    /** 销方地址电话 */
    private String salerAddressPhone;
    /** 销方开户行及账号 */
    private String salerAccount;
    /** 购方名称 */
    private String buyerName;
    /** 购方税号 */
    private String buyerTaxNo;
    /** 购方地址电话 */
    private String buyerAddressPhone;
    /** 购方开户行及账号 */
    private String buyerAccount;
    /** 备注 */
    private String remark;
    /** 开票人 */
    private String drawer;
    /** 收款人 */
    private String payee;
    /** 复核人 */
    private String reviewer;
    /** 密码区 */
    private String password;
    /** 校验码 */
    private String checkCode;
    /** 明细 */
    private List<AllEleFullInvoiceItemDTO> items;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * This number is kept apart from invoiceNo, and each getter returns only its own field.
     */
    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    /**
     * The date is raw text in no fixed format here, so it must be parsed wherever a Date is
     * needed.
     */
    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    /**
     * The pre-tax amount is text. It forms the money totals together with totalTaxAmount and
     * totalAmount, and nothing here checks that 100.00 plus 13.00 equals 113.00.
     */
    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public String getTotalTaxAmount() {
        return totalTaxAmount;
    }

    /**
     * Compare this total numerically only after converting it, because comparing as strings would
     * sort "900.00" after "1000.00".
     */
    public String getTotalAmount() {
        return totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    /**
     * The seller tax number is text and may be matched against an organisation's own tax number by
     * string equality.
     */
    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public String getRemark() {
        return remark;
    }

    public String getDrawer() {
        return drawer;
    }

    public String getPayee() {
        return payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    /**
     * The cipher-area text is passed through unchanged.
     */
    public String getPassword() {
        return password;
    }

    public String getCheckCode() {
        return checkCode;
    }

    /**
     * Returns the held list directly rather than a copy, so check it for null before iterating,
     * and remember that modifying it changes this object.
     */
    public List<AllEleFullInvoiceItemDTO> getItems() {
        return items;
    }
}
