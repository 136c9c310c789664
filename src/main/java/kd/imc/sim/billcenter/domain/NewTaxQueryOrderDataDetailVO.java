/*
 * Mutable bean for one order item: name, type, quantity, unit price, amount, tax code, tax rate,
 * tax-inclusion flag and seller tax ID.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 新票务系统的订单商品
 */
public class NewTaxQueryOrderDataDetailVO {

    /** 商品名称 */
    private String name;
    /** 商品类型 */
    private String type;
    /** 数量 */
    private int qty;
    /** 单价 */
    private BigDecimal price;
    /** 金额 */
    private BigDecimal amount;
    /** 税收分类编码 */
    private String taxCode;
    /** 税率(百分数) */
    private BigDecimal taxRate;
    /** 是否含税：1-含税 */
    private int hasTax;
    /** 销方税号 */
    private String sellerTaxId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * qty is a primitive int, so a missing value reads as 0 rather than null.
     */
    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    /**
     * The rate is a percentage per the field comment, so 13 means 13% and corresponds to 0.13 as a
     * fraction.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Only 1 is documented as tax-inclusive; the int default of 0 makes an unset flag look
     * tax-exclusive.
     */
    public int getHasTax() {
        return hasTax;
    }

    public void setHasTax(int hasTax) {
        this.hasTax = hasTax;
    }

    public String getSellerTaxId() {
        return sellerTaxId;
    }

    public void setSellerTaxId(String sellerTaxId) {
        this.sellerTaxId = sellerTaxId;
    }
}
