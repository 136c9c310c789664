/*
 * One source line to be split. SMSERN only reads it, never sets it: each Line copies its values,
 * and every invoice detail cut from it repeats its identifiers, names, rate, tax-inclusive flag
 * and policy fields. Only quantity, amount and tax are shared out across the pieces.
 */
package kd.imc.sim.split.dto;

import java.math.BigDecimal;

/**
 * 待拆单据明细
 */
public class BillDetailDto {

    /** 单据ID */
    private String billNO;

    /** 单据明细ID */
    private String billDetailNO;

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

    /** 单价（含税时为含税单价） */
    private BigDecimal price;

    /** 金额（含税时为价税合计） */
    private BigDecimal amounts;

    /** 税额 */
    private BigDecimal taxAmt;

    /** 税率 */
    private BigDecimal taxRate;

    /** 是否含税 1含税 0不含税 */
    private int includeTax;

    /** 行性质 0正常行 4折扣行 */
    private int lineProperty;

    /** 折扣行对应的被折扣行数 */
    private int disRows;

    /** 是否享受优惠政策 */
    private int taxPre;

    /** 优惠政策内容 */
    private String taxPreCon;

    /** 明细备注 */
    private String lineNote;

    /** 来源单据明细标识 */
    private String by1;

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public String getBillDetailNO() {
        return billDetailNO;
    }

    public void setBillDetailNO(String billDetailNO) {
        this.billDetailNO = billDetailNO;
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
     * A null quantity is read as zero, and a zero quantity leaves the derived unit price null.
     */
    public BigDecimal getAmts() {
        return amts;
    }

    public void setAmts(BigDecimal amts) {
        this.amts = amts;
    }

    /**
     * Copied to the tax-inclusive or tax-exclusive price of each piece according to includeTax;
     * the other price is derived.
     */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * Read as zero when null; when includeTax is 1, tax is taken off it to get the amount that is
     * split and limited.
     */
    public BigDecimal getAmounts() {
        return amounts;
    }

    public void setAmounts(BigDecimal amounts) {
        this.amounts = amounts;
    }

    /**
     * Read as zero when null; prorated to cents on each cut.
     */
    public BigDecimal getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(BigDecimal taxAmt) {
        this.taxAmt = taxAmt;
    }

    /**
     * Negative lines are offset only against groups of the same rate, and null matches only null.
     * A zero rate also drives zeroTax.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public int getIncludeTax() {
        return includeTax;
    }

    public void setIncludeTax(int includeTax) {
        this.includeTax = includeTax;
    }

    /**
     * The value 4 marks a discount line, which stays on the same invoice as the lines it
     * discounts.
     */
    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    /**
     * For a discount line, a value n above 1 merges the last n groups into one.
     */
    public int getDisRows() {
        return disRows;
    }

    public void setDisRows(int disRows) {
        this.disRows = disRows;
    }

    /**
     * On a zero-rate line, any value other than 1 sets zeroTax to 3.
     */
    public int getTaxPre() {
        return taxPre;
    }

    public void setTaxPre(int taxPre) {
        this.taxPre = taxPre;
    }

    public String getTaxPreCon() {
        return taxPreCon;
    }

    public void setTaxPreCon(String taxPreCon) {
        this.taxPreCon = taxPreCon;
    }

    /**
     * Blank notes are ignored; the others are joined once each into the invoice note.
     */
    public String getLineNote() {
        return lineNote;
    }

    public void setLineNote(String lineNote) {
        this.lineNote = lineNote;
    }

    /**
     * Copied unchanged onto every invoice detail cut from this line.
     */
    public String getBy1() {
        return by1;
    }

    public void setBy1(String by1) {
        this.by1 = by1;
    }
}
