/*
 * Holds one detail line of a bill status result: goods, quantity, prices, amounts, tax and
 * sequence, each set and read on its own. It carries no logic, so BigDecimal and String fields
 * stay null until set, while the int fields read 0.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

public class BillStatusResultDetailVO {
    /**
     * amount, includeTaxAmount and taxAmount are separate BigDecimals; nothing here keeps them
     * consistent with price, quantity or taxRate.
     */
    private BigDecimal amount;
    private String billSourceId;
    private String goodsName;
    private BigDecimal includeTaxAmount;
    /**
     * Unlike price, which is a BigDecimal, the tax-inclusive price is kept as a String, so it has
     * to be parsed before any arithmetic, and parsing fails on text that is not a number.
     */
    private String includeTaxPrice;
    /**
     * lineProperty, privilegeFlag and seq are primitive ints, so an unset value reads as 0 and
     * cannot be told apart from a real 0.
     */
    private int lineProperty;
    private BigDecimal price;
    private String privilegeContent;
    private int privilegeFlag;
    private BigDecimal quantity;
    private String revenueCode;
    private String revenueName;
    private int seq;
    private String specification;
    private BigDecimal taxAmount;
    private BigDecimal taxRate;
    private String units;
    /**
     * Kept as a String rather than a boolean, so it is compared as text, and null means it was
     * never set.
     */
    private String zeroTaxRateFlag;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBillSourceId() {
        return billSourceId;
    }

    public void setBillSourceId(String billSourceId) {
        this.billSourceId = billSourceId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public String getIncludeTaxPrice() {
        return includeTaxPrice;
    }

    public void setIncludeTaxPrice(String includeTaxPrice) {
        this.includeTaxPrice = includeTaxPrice;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getPrivilegeContent() {
        return privilegeContent;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.privilegeContent = privilegeContent;
    }

    public int getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(int privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getRevenueName() {
        return revenueName;
    }

    public void setRevenueName(String revenueName) {
        this.revenueName = revenueName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
