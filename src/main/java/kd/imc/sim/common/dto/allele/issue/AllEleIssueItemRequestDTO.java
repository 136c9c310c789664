/*
 * One detail line of a digital invoice or red confirmation request, filled by callers through
 * setters. Quantity, price, amount and tax are BigDecimal, while the line number, codes and tax
 * rate are Strings. Each field sits next to its own getter and setter.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;

/**
 * 数电开票/红字确认单申请的明细
 */
public class AllEleIssueItemRequestDTO {

    /** 明细行号(原蓝票明细序号) */
    private String lineNumber;

    /**
     * The line number is a String, so an Integer index taken from the red-confirm item DTO must be
     * converted with String.valueOf before it is set.
     */
    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    /** 商品名称 */
    private String goodsName;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /** 税收分类编码 */
    private String goodsCode;

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    /** 规格型号 */
    private String specification;

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    /** 单位 */
    private String unit;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /** 数量 */
    private BigDecimal num;

    public BigDecimal getNum() {
        return num;
    }

    /**
     * Quantity, unit price and amount are set independently. With num 2 and unitPrice 50.00,
     * amount is 100.00 only if the caller sets it so.
     */
    public void setNum(BigDecimal num) {
        this.num = num;
    }

    /** 单价 */
    private BigDecimal unitPrice;

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    /** 金额 */
    private BigDecimal amount;

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Nothing here derives amount from num and unitPrice, or checks that it matches them.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /** 税率 */
    private String taxRate;

    public String getTaxRate() {
        return taxRate;
    }

    /**
     * The rate is text here, while the red-confirm item DTO holds a BigDecimal rate, so converting
     * between them takes toPlainString.
     */
    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    /** 税额 */
    private BigDecimal tax;

    public BigDecimal getTax() {
        return tax;
    }

    /**
     * Tax is not computed from amount and taxRate. An amount of 100.00 at a rate of 0.13 gives
     * 13.00 only if the caller calculates and sets it.
     */
    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    /** 行性质 */
    private String rowType;

    public String getRowType() {
        return rowType;
    }

    /**
     * The row type text is passed through unchecked.
     */
    public void setRowType(String rowType) {
        this.rowType = rowType;
    }
}
