/*
 * Mutable bean for one bill line in which every value, the numeric ones included, is kept as a
 * String, so quantity, price, amount and tax rate must be parsed by the caller.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 富士影像的账单明细
 */
public class FuShiImageDetailVO {

    /** 商品编码 */
    private String oid;
    /** 商品名称 */
    private String name;
    /** 数量 */
    private String quantity;
    /** 单价 */
    private String price;
    /** 金额 */
    private String amount;
    /** 税收分类编码 */
    private String taxcode;
    /** 税率 */
    private String taxrate;
    /** 是否含税：1-含税 */
    private String hastax;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Text as received; an unset field is null rather than zero, so parse only after a null check.
     */
    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * The amount is stored as given and is never derived here from quantity times price, so the
     * two may disagree.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTaxcode() {
        return taxcode;
    }

    public void setTaxcode(String taxcode) {
        this.taxcode = taxcode;
    }

    /**
     * The rate text has no declared scale, so whether it is a fraction or a percentage is not
     * settled here.
     */
    public String getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(String taxrate) {
        this.taxrate = taxrate;
    }

    /**
     * Only "1" is documented as tax-inclusive, and it has to be compared as a string.
     */
    public String getHastax() {
        return hastax;
    }

    public void setHastax(String hastax) {
        this.hastax = hastax;
    }
}
