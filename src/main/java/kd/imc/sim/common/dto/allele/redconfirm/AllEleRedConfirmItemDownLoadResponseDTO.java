/*
 * One detail line of a downloaded red confirmation bill. The fields carry the bill detail names
 * (originseq, goodscode, unitprice, amount, taxrate, tax). The accessors use other names such as
 * getBlueInvoiceItemIndex, getDetailAmount and getTaxAmount, so field-based and accessor-based
 * mapping see different property names.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;

/**
 * 下载的红字确认单明细（字段与红字确认单明细同名，按字段名写入单据）
 */
public class AllEleRedConfirmItemDownLoadResponseDTO {

    /** 序号 */
    private Integer index;
    /** 蓝字发票明细序号 */
    private Integer originseq;
    /** 税收分类编码 */
    private String goodscode;
    /** 项目名称 */
    private String goodsname;
    /** 规格型号 */
    private String specification;
    /** 单位 */
    private String unit;
    /** 单价 */
    private BigDecimal unitprice;
    /** 数量 */
    private BigDecimal num;
    /** 金额 */
    private BigDecimal amount;
    /** 税率 */
    private BigDecimal taxrate;
    /** 税额 */
    private BigDecimal tax;

    /**
     * The index numbers this line within the confirmation bill and is kept separate from the blue
     * line number held in originseq.
     */
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Backed by originseq. As an Integer it can be null, so unboxing it to int without a check
     * throws.
     */
    public Integer getBlueInvoiceItemIndex() {
        return originseq;
    }

    public void setBlueInvoiceItemIndex(Integer blueInvoiceItemIndex) {
        this.originseq = blueInvoiceItemIndex;
    }

    public String getGoodsCode() {
        return goodscode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodscode = goodsCode;
    }

    public String getGoodsName() {
        return goodsname;
    }

    public void setGoodsName(String goodsName) {
        this.goodsname = goodsName;
    }

    /**
     * getSpecModel reads the field specification.
     */
    public String getSpecModel() {
        return specification;
    }

    public void setSpecModel(String specModel) {
        this.specification = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getUnitPrice() {
        return unitprice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitprice = unitPrice;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    /**
     * getDetailAmount reads the field amount.
     */
    public BigDecimal getDetailAmount() {
        return amount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.amount = detailAmount;
    }

    /**
     * The rate is a BigDecimal here but a String in the issue item DTO, so copying it across takes
     * toPlainString (0.13 becomes "0.13").
     */
    public BigDecimal getTaxRate() {
        return taxrate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxrate = taxRate;
    }

    /**
     * getTaxAmount reads the field tax.
     */
    public BigDecimal getTaxAmount() {
        return tax;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.tax = taxAmount;
    }
}
