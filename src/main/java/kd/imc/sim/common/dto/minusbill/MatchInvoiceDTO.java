/*
 * Records one blue invoice line that a negative bill line was matched to: the invoice identity
 * (id, code, number, serial number), the line identity (id and sequence), the goods description,
 * and the matched amount, quantity and tax. Instances collect in MinusBillItemDTO.invoiceList, one
 * per blue line used, so a negative line matched across several blue lines holds several entries.
 * Most descriptive fields repeat those of QueryInvoiceDTO, the candidate line found by the query,
 * while the item amount, quantity and tax hold only this match's share.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 负数明细匹配到的蓝票明细
 */
public class MatchInvoiceDTO {

    /** 发票id */
    private Long invoiceid;
    /** 发票代码 */
    private String invoicecode;
    /** 发票号码 */
    private String invoiceno;
    /** 发票流水号 */
    private String orderno;
    /** 明细id */
    private Long itemid;
    /** 明细序号 */
    private Long itemseq;
    /** 商品名称 */
    private String goodsName;
    /** 规格型号 */
    private String specification;
    /** 单位 */
    private String unit;
    /** 税收分类编码 */
    private String spbm;
    /** 单价 */
    private BigDecimal itemUnitprice;
    /** 含税单价 */
    private BigDecimal itemTaxUnitprice;
    /** 匹配金额 */
    private BigDecimal itemAmount;
    /** 匹配数量 */
    private BigDecimal itemNum;
    /** 匹配税额 */
    private BigDecimal itemTax;

    public Long getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(Long invoiceid) {
        this.invoiceid = invoiceid;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    /**
     * Together with invoiceid, this line id picks out one blue line;
     * MinusBillDTO.matchInvoiceItems keeps keys built from these same two ids to record which
     * lines a bill has used.
     */
    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    /**
     * The sequence is the line's position on the invoice, kept apart from itemid, which is the
     * line's own id.
     */
    public Long getItemseq() {
        return itemseq;
    }

    public void setItemseq(Long itemseq) {
        this.itemseq = itemseq;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    /**
     * The unit price and the tax-inclusive unit price are both kept, so a reader can compare
     * prices on either basis without recomputing.
     */
    public BigDecimal getItemUnitprice() {
        return itemUnitprice;
    }

    public void setItemUnitprice(BigDecimal itemUnitprice) {
        this.itemUnitprice = itemUnitprice;
    }

    public BigDecimal getItemTaxUnitprice() {
        return itemTaxUnitprice;
    }

    public void setItemTaxUnitprice(BigDecimal itemTaxUnitprice) {
        this.itemTaxUnitprice = itemTaxUnitprice;
    }

    /**
     * This is the portion of the blue line taken by this match, not the line's full amount; for
     * example, a line with 100 still open that covers 30 of a negative line records 30 here.
     */
    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    public void setItemAmount(BigDecimal itemAmount) {
        this.itemAmount = itemAmount;
    }

    /**
     * The matched quantity follows the same rule as the amount: only the share used by this match,
     * not the blue line's whole quantity.
     */
    public BigDecimal getItemNum() {
        return itemNum;
    }

    public void setItemNum(BigDecimal itemNum) {
        this.itemNum = itemNum;
    }

    /**
     * The matched tax is stored as given; nothing here derives it from itemAmount and a tax rate.
     */
    public BigDecimal getItemTax() {
        return itemTax;
    }

    public void setItemTax(BigDecimal itemTax) {
        this.itemTax = itemTax;
    }
}
