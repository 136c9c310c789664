/*
 * Mutable bean for one parking order: company and park, order ID, plate number, entry and end
 * times as unparsed text, tax-inclusive and tax-exclusive amounts, tax rate, tax code, taxpayer
 * number and an invoiced flag.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 捷顺停车的订单
 */
public class JieShunOrderVO {

    /** 公司ID */
    private String companyId;
    /** 公司名称 */
    private String companyName;
    /** 停车园区名称 */
    private String parkName;
    /** 订单编号 */
    private String orderId;
    /** 车牌号 */
    private String voucherNo;
    /** 停车结束时间 */
    private String chargeTime;
    /** 停车进场时间 */
    private String inTime;
    /** 应收金额（含税） */
    private BigDecimal actualMoney;
    /** 应收金额（不含税） */
    private BigDecimal afterTaxMoney;
    /** 税率 */
    private BigDecimal taxRate;
    /** 分类编码 */
    private String taxCode;
    /** 纳税人识别号 */
    private String taxNum;
    /** 开票状态，0-否，1-是 */
    private String invoiced;

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getParkName() {
        return parkName;
    }

    public void setParkName(String parkName) {
        this.parkName = parkName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * voucherNo holds the plate number, as its field comment states.
     */
    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    /**
     * chargeTime is when parking ends and inTime when it starts; both are raw strings, so a
     * duration can only be worked out after both are parsed.
     */
    public String getChargeTime() {
        return chargeTime;
    }

    public void setChargeTime(String chargeTime) {
        this.chargeTime = chargeTime;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    /**
     * The tax-inclusive amount; nothing here checks it against afterTaxMoney and taxRate.
     */
    public BigDecimal getActualMoney() {
        return actualMoney;
    }

    public void setActualMoney(BigDecimal actualMoney) {
        this.actualMoney = actualMoney;
    }

    /**
     * Stores the tax-exclusive amount as given, without deriving it from actualMoney and taxRate.
     */
    public void setAfterTaxMoney(BigDecimal afterTaxMoney) {
        this.afterTaxMoney = afterTaxMoney;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    /**
     * The invoiced flag is text: "1" means invoiced and "0" means not, per the field comment.
     */
    public String getInvoiced() {
        return invoiced;
    }

    public void setInvoiced(String invoiced) {
        this.invoiced = invoiced;
    }
}
