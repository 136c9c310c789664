/*
 * One line of a full invoice fetched from the digital-invoice platform. Every value, including
 * quantity, price, amount, rate and tax, is a String, so callers must parse the numbers (for
 * example with new BigDecimal) before doing arithmetic. Only getters are declared and nothing is
 * converted.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电平台获取的全量发票明细
 */
public class AllEleFullInvoiceItemDTO {

    /** 项目名称 */
    private String goodsName;
    /** 税收分类编码 */
    private String goodsCode;
    /** 规格型号 */
    private String specModel;
    /** 单位 */
    private String unit;
    /** 数量 */
    private String num;
    /** 单价 */
    private String unitPrice;
    /** 金额 */
    private String detailAmount;
    /** 税率 */
    private String taxRate;
    /** 税额 */
    private String taxAmount;
    /** 零税率标识 */
    private String zerotaxrateFlag;

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public String getUnit() {
        return unit;
    }

    public String getNum() {
        return num;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    /**
     * The amount is text, so a value like "100.00" needs new BigDecimal("100.00") before it can be
     * summed.
     */
    public String getDetailAmount() {
        return detailAmount;
    }

    /**
     * The rate is returned exactly as received, while the red-confirm item DTO keeps its rate as
     * BigDecimal.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    /**
     * The flag is raw text and this class does not interpret its values.
     */
    public String getZerotaxrateFlag() {
        return zerotaxrateFlag;
    }
}
