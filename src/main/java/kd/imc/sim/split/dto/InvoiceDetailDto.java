/*
 * Holds one line of an invoice produced by bill splitting: the goods description, quantity, prices
 * with and without tax, amount, tax, the tax-preference flags, and the set of source bill detail
 * ids the line was built from. It is a plain mutable holder. Each getter returns the field as
 * stored and each setter overwrites it, with no checks, rounding or derivation. Nothing here keeps
 * quantity, price, amount and tax consistent, so whoever fills the object must do that.
 * InvoiceSubjectDto carries lists of these as an invoice's lines.
 */
package kd.imc.sim.split.dto;

import java.math.BigDecimal;
import java.util.Set;

/**
 * 拆分后的发票明细
 */
public class InvoiceDetailDto {

    /** 来源单据明细 */
    private Set<BillDetailIdDto> detailIdSet;

    /** 商品名称 */
    private String goodsName;

    /** 税收分类编码 */
    private String goodsCode;

    /** 规格型号 */
    private String goodsModel;

    /** 单位 */
    private String goodsUnit;

    /** 数量 */
    private BigDecimal amts;

    /** 不含税单价 */
    private BigDecimal price;

    /** 含税单价 */
    private BigDecimal priceIncTax;

    /** 金额（不含税） */
    private BigDecimal amounts;

    /** 税额 */
    private BigDecimal taxAmt;

    /** 税率 */
    private String taxRate;

    /** 来源单据是否含税 1含税 0不含税 */
    private String includeTax;

    /** 行性质 0正常行 4折扣行 */
    private int lineProperty;

    /** 是否享受优惠政策 */
    private String taxPre;

    /** 优惠政策内容 */
    private String taxPreCon;

    /** 零税率标识 税率为0且不享受优惠政策时为3 */
    private String zeroTax;

    /** 来源单据明细标识 */
    private String by1;

    /**
     * The set is returned by reference, not copied, so adding or removing ids through it changes
     * this line's source links directly.
     */
    public Set<BillDetailIdDto> getDetailIdSet() {
        return detailIdSet;
    }

    public void setDetailIdSet(Set<BillDetailIdDto> detailIdSet) {
        this.detailIdSet = detailIdSet;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsModel() {
        return goodsModel;
    }

    public void setGoodsModel(String goodsModel) {
        this.goodsModel = goodsModel;
    }

    public String getGoodsUnit() {
        return goodsUnit;
    }

    public void setGoodsUnit(String goodsUnit) {
        this.goodsUnit = goodsUnit;
    }

    /**
     * Like every BigDecimal field here, this is null until set, so code doing arithmetic on
     * quantity, prices, amount or tax must set them first.
     */
    public BigDecimal getAmts() {
        return amts;
    }

    public void setAmts(BigDecimal amts) {
        this.amts = amts;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceIncTax() {
        return priceIncTax;
    }

    public void setPriceIncTax(BigDecimal priceIncTax) {
        this.priceIncTax = priceIncTax;
    }

    public BigDecimal getAmounts() {
        return amounts;
    }

    public void setAmounts(BigDecimal amounts) {
        this.amounts = amounts;
    }

    public BigDecimal getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(BigDecimal taxAmt) {
        this.taxAmt = taxAmt;
    }

    /**
     * The rate and the include-tax flag are kept as text, so they are compared as strings rather
     * than as numbers.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getIncludeTax() {
        return includeTax;
    }

    public void setIncludeTax(String includeTax) {
        this.includeTax = includeTax;
    }

    /**
     * This is an int, so it reads 0 when never set, which by the line-type codes is a normal line;
     * a discount line has to be marked with 4 explicitly.
     */
    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public String getTaxPre() {
        return taxPre;
    }

    public void setTaxPre(String taxPre) {
        this.taxPre = taxPre;
    }

    public String getTaxPreCon() {
        return taxPreCon;
    }

    public void setTaxPreCon(String taxPreCon) {
        this.taxPreCon = taxPreCon;
    }

    public String getZeroTax() {
        return zeroTax;
    }

    public void setZeroTax(String zeroTax) {
        this.zeroTax = zeroTax;
    }

    public String getBy1() {
        return by1;
    }

    public void setBy1(String by1) {
        this.by1 = by1;
    }
}
