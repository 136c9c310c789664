/*
 * Mutable bean for one order item with capitalised field names: name, spec, tax-inclusive unit
 * price, quantity, amount, tax rate, tax-inclusion flag, tax code and seller tax ID.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 石基环企的订单商品
 */
public class GalaSysQueryOrderDataDetailVO {

    /** 商品名称 */
    private String Name;
    /** 规格 */
    private String Type;
    /** 含税单价 */
    private BigDecimal Price;
    /** 数量 */
    private int Qty;
    /** 金额 */
    private BigDecimal Amount;
    /** 税率 */
    private BigDecimal TaxRate;
    /** 是否含税：1-含税 */
    private int HasTax;
    /** 税收分类编码 */
    private String TaxCode;
    /** 销方税号 */
    private String SellerTaxId;

    /**
     * The accessors use standard bean casing while the fields are capitalised, so bean
     * introspection sees lowercase property names such as name, not Name.
     */
    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }

    public BigDecimal getPrice() {
        return Price;
    }

    public void setPrice(BigDecimal Price) {
        this.Price = Price;
    }

    /**
     * Qty is a primitive int, so a missing value reads as 0 rather than null.
     */
    public int getQty() {
        return Qty;
    }

    public void setQty(int Qty) {
        this.Qty = Qty;
    }

    public BigDecimal getAmount() {
        return Amount;
    }

    public void setAmount(BigDecimal Amount) {
        this.Amount = Amount;
    }

    public BigDecimal getTaxRate() {
        return TaxRate;
    }

    public void setTaxRate(BigDecimal TaxRate) {
        this.TaxRate = TaxRate;
    }

    /**
     * Only 1 is documented as tax-inclusive; because the int defaults to 0, an unset flag looks
     * the same as a tax-exclusive item.
     */
    public int getHasTax() {
        return HasTax;
    }

    public void setHasTax(int HasTax) {
        this.HasTax = HasTax;
    }

    public String getTaxCode() {
        return TaxCode;
    }

    public void setTaxCode(String TaxCode) {
        this.TaxCode = TaxCode;
    }

    public String getSellerTaxId() {
        return SellerTaxId;
    }

    public void setSellerTaxId(String SellerTaxId) {
        this.SellerTaxId = SellerTaxId;
    }
}
