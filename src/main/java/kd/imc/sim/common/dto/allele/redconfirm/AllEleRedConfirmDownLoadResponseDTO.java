/*
 * One red confirmation bill downloaded from the platform, together with its detail lines. The
 * fields carry the lowercase names used by the red confirmation bill, while the getters and
 * setters use different camelCase names. Code that copies by field name therefore sees names such
 * as govuuid, whereas accessor-based mapping sees govRedConfirmBillUuid. Renaming a field changes
 * the name-based copy even though every accessor still compiles. The camelCase date fields hold
 * text.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;
import java.util.List;

/**
 * 下载的红字确认单（与红字确认单同名的字段按字段名写入单据，日期由调用方转换后写入）
 */
public class AllEleRedConfirmDownLoadResponseDTO {

    /** 红字确认单UUID */
    private String govuuid;
    /** 红字确认单编号 */
    private String number;
    /** 确认单状态 */
    private String confirmstatus;
    /** 录入日期 */
    private String redConfirmEnterDate;
    /** 录入方身份 */
    private String enteridentity;
    /** 申请方 */
    private String applicant;
    /** 销方税号 */
    private String salertaxno;
    /** 销方名称 */
    private String salername;
    /** 购方税号 */
    private String buyertaxno;
    /** 购方名称 */
    private String buyername;
    /** 蓝字发票代码 */
    private String originalinvoicecode;
    /** 蓝字发票号码 */
    private String originalinvoiceno;
    /** 蓝字开票日期 */
    private String blueInvoiceDate;
    /** 蓝字发票类型 */
    private String originalinvoicetype;
    /** 蓝字发票金额 */
    private BigDecimal originalinvoiceamount;
    /** 蓝字发票税额 */
    private BigDecimal originaltotaltax;
    /** 红冲金额 */
    private BigDecimal invoiceamount;
    /** 红冲税额 */
    private BigDecimal totaltax;
    /** 冲红原因 */
    private String redreason;
    /** 红字发票号码 */
    private String invoiceno;
    /** 红字开票日期 */
    private String redInvoiceDate;
    /** 特定业务类型 */
    private String specialtype;
    /** 原特定业务类型 */
    private String originalspecialtype;
    /** 确认日期 */
    private String comfirmDate;
    /** 已开具红字纸质发票标志 */
    private String paperFlag;
    /** 项目名称与货物名称是否相同 Y/N */
    private String goodsNameIsSame;
    /** 明细 */
    private List<AllEleRedConfirmItemDownLoadResponseDTO> items;

    /**
     * This accessor is named for the UUID but is backed by the field govuuid.
     */
    public String getGovRedConfirmBillUuid() {
        return govuuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govuuid = govRedConfirmBillUuid;
    }

    /**
     * Backed by the field number.
     */
    public String getRedConfirmBillNo() {
        return number;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.number = redConfirmBillNo;
    }

    /**
     * Backed by the field confirmstatus.
     */
    public String getRedConfirmBillStatus() {
        return confirmstatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.confirmstatus = redConfirmBillStatus;
    }

    /**
     * The entry date keeps its camelCase field name and holds text, so it is not yet a date value
     * for the bill.
     */
    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }

    /**
     * getEnterIdentity reads enteridentity, while getIdentity below reads applicant, so the two
     * must not be swapped.
     */
    public String getEnterIdentity() {
        return enteridentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enteridentity = enterIdentity;
    }

    /**
     * getIdentity is backed by the field applicant, not by any field named identity.
     */
    public String getIdentity() {
        return applicant;
    }

    public void setIdentity(String identity) {
        this.applicant = identity;
    }

    /**
     * Seller and buyer accessors map camelCase names onto the lowercase fields, for example
     * getSalerTaxNo reads salertaxno.
     */
    public String getSalerTaxNo() {
        return salertaxno;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salertaxno = salerTaxNo;
    }

    public String getSalerName() {
        return salername;
    }

    public void setSalerName(String salerName) {
        this.salername = salerName;
    }

    public String getBuyerTaxNo() {
        return buyertaxno;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyertaxno = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyername;
    }

    public void setBuyerName(String buyerName) {
        this.buyername = buyerName;
    }

    /**
     * The blue-invoice accessors for code, number, type, amount and tax are backed by the
     * original* fields.
     */
    public String getBlueInvoiceCode() {
        return originalinvoicecode;
    }

    public void setBlueInvoiceCode(String blueInvoiceCode) {
        this.originalinvoicecode = blueInvoiceCode;
    }

    public String getBlueInvoiceNo() {
        return originalinvoiceno;
    }

    public void setBlueInvoiceNo(String blueInvoiceNo) {
        this.originalinvoiceno = blueInvoiceNo;
    }

    public String getBlueInvoiceDate() {
        return blueInvoiceDate;
    }

    public void setBlueInvoiceDate(String blueInvoiceDate) {
        this.blueInvoiceDate = blueInvoiceDate;
    }

    public String getBlueInvoiceType() {
        return originalinvoicetype;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.originalinvoicetype = blueInvoiceType;
    }

    /**
     * Blue amounts are BigDecimal and are kept apart from the red amounts below.
     */
    public BigDecimal getBlueInvoiceAmount() {
        return originalinvoiceamount;
    }

    public void setBlueInvoiceAmount(BigDecimal blueInvoiceAmount) {
        this.originalinvoiceamount = blueInvoiceAmount;
    }

    public BigDecimal getBlueTaxAmount() {
        return originaltotaltax;
    }

    public void setBlueTaxAmount(BigDecimal blueTaxAmount) {
        this.originaltotaltax = blueTaxAmount;
    }

    /**
     * Red amounts are backed by the unprefixed fields invoiceamount and totaltax, while the blue
     * ones use originalinvoiceamount and originaltotaltax.
     */
    public BigDecimal getRedInvoiceAmount() {
        return invoiceamount;
    }

    public void setRedInvoiceAmount(BigDecimal redInvoiceAmount) {
        this.invoiceamount = redInvoiceAmount;
    }

    public BigDecimal getRedTaxAmount() {
        return totaltax;
    }

    public void setRedTaxAmount(BigDecimal redTaxAmount) {
        this.totaltax = redTaxAmount;
    }

    public String getRedReason() {
        return redreason;
    }

    public void setRedReason(String redReason) {
        this.redreason = redReason;
    }

    /**
     * The red invoice number is backed by the field invoiceno.
     */
    public String getRedInvoiceNo() {
        return invoiceno;
    }

    public void setRedInvoiceNo(String redInvoiceNo) {
        this.invoiceno = redInvoiceNo;
    }

    public String getRedInvoiceDate() {
        return redInvoiceDate;
    }

    public void setRedInvoiceDate(String redInvoiceDate) {
        this.redInvoiceDate = redInvoiceDate;
    }

    /**
     * Backed by specialtype, whereas getOriginalSpecialType reads originalspecialtype.
     */
    public String getSpecialType() {
        return specialtype;
    }

    public void setSpecialType(String specialType) {
        this.specialtype = specialType;
    }

    public String getOriginalSpecialType() {
        return originalspecialtype;
    }

    public void setOriginalSpecialType(String originalSpecialType) {
        this.originalspecialtype = originalSpecialType;
    }

    /**
     * The accessor keeps the spelling comfirmDate, the same as its field, so any reflective lookup
     * must use that exact spelling.
     */
    public String getComfirmDate() {
        return comfirmDate;
    }

    public void setComfirmDate(String comfirmDate) {
        this.comfirmDate = comfirmDate;
    }

    public String getPaperFlag() {
        return paperFlag;
    }

    public void setPaperFlag(String paperFlag) {
        this.paperFlag = paperFlag;
    }

    /**
     * This flag is Y/N text, not a boolean, so test it by comparing with "Y".
     */
    public String getGoodsNameIsSame() {
        return goodsNameIsSame;
    }

    public void setGoodsNameIsSame(String goodsNameIsSame) {
        this.goodsNameIsSame = goodsNameIsSame;
    }

    /**
     * Returns the held list reference, which is null when no items were set.
     */
    public List<AllEleRedConfirmItemDownLoadResponseDTO> getItems() {
        return items;
    }

    public void setItems(List<AllEleRedConfirmItemDownLoadResponseDTO> items) {
        this.items = items;
    }
}
