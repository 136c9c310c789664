/*
 * Mutable bean for one invoice line: order and sub-order IDs, seller tax ID, product, unit,
 * quantity, nested amount and unit-price objects, tax code, tax rate and a tax-inclusion flag.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 直销中台返回的开票明细
 */
public class CenterElectronicsDetailVO {

    /** 订单编号 */
    private String orderId;
    /** 子订单编号 */
    private String subOrderId;
    /** 销方税号 */
    private String sellerTaxId;
    /** 产品名称 */
    private String productName;
    /** 单位 */
    private String unit;
    /** 数量 */
    private int quantity;
    /** 金额 */
    private CenterElectronicsAmountVO amount;
    /** 单价 */
    private CenterElectronicsPriceVO price;
    /** 税收分类编码 */
    private String taxNo;
    /** 税率 */
    private BigDecimal taxRate;
    /** 是否含税：1-含税，0-不含税 */
    private int withTax;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSubOrderId() {
        return subOrderId;
    }

    public void setSubOrderId(String subOrderId) {
        this.subOrderId = subOrderId;
    }

    public String getSellerTaxId() {
        return sellerTaxId;
    }

    public void setSellerTaxId(String sellerTaxId) {
        this.sellerTaxId = sellerTaxId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * quantity is a primitive int, so an unset or absent value reads as 0, never null.
     */
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns the wrapper object, so the number itself is getAmount().getValue(), and either level
     * may be null.
     */
    public CenterElectronicsAmountVO getAmount() {
        return amount;
    }

    public void setAmount(CenterElectronicsAmountVO amount) {
        this.amount = amount;
    }

    /**
     * The unit price is nested the same way, getPrice().getValue(), with a null possible at either
     * level.
     */
    public CenterElectronicsPriceVO getPrice() {
        return price;
    }

    public void setPrice(CenterElectronicsPriceVO price) {
        this.price = price;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Primitive int that defaults to 0, which the field comment defines as tax-exclusive, so an
     * unset flag cannot be told apart from an explicit 0.
     */
    public int getWithTax() {
        return withTax;
    }

    public void setWithTax(int withTax) {
        this.withTax = withTax;
    }
}
