/*
 * Holds one blue invoice line found as a candidate for red-flushing: the invoice identity and
 * issue time, the line identity, the goods description, the tax rate, prices, and how much of the
 * line can still be reversed. The reversible amount, tax and quantity are kept apart from
 * itemCanRedAmountOrNum, which holds whichever of amount or quantity the matching uses.
 * remainMatchAmountOrNum holds what is left open for further matches. Once a line is matched,
 * MatchInvoiceDTO repeats its identity and goods fields.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 查询出的可红冲蓝票明细
 */
public class QueryInvoiceDTO {

    /** 发票id */
    private Long invoiceid;
    /** 发票流水号 */
    private String orderno;
    /** 发票代码 */
    private String invoicecode;
    /** 发票号码 */
    private String invoiceno;
    /** 开票日期 */
    private Date issueTime;
    /** 发票金额 */
    private BigDecimal invoiceAmount;
    /** 明细id */
    private Long itemid;
    /** 明细序号 */
    private Long itemseq;
    /** 商品编码 */
    private String goodscode;
    /** 商品名称 */
    private String goodsname;
    /** 税率 */
    private String taxrate;
    /** 规格型号 */
    private String specification;
    /** 单位 */
    private String unit;
    /** 税收分类编码 */
    private String spbm;
    /** 可红冲金额 */
    private BigDecimal itemCanRedAmount;
    /** 可红冲税额 */
    private BigDecimal itemCanRedTax;
    /** 可红冲数量 */
    private BigDecimal itemCanRedNum;
    /** 单价 */
    private BigDecimal unitprice;
    /** 含税单价 */
    private BigDecimal taxunitprice;
    /** 可红冲金额或数量 */
    private BigDecimal itemCanRedAmountOrNum;
    /** 剩余可匹配金额或数量 */
    private BigDecimal remainMatchAmountOrNum;

    public Long getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(Long invoiceid) {
        this.invoiceid = invoiceid;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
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

    /**
     * Date is mutable and held by reference, so changing the passed Date later also changes this
     * field.
     */
    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }

    /**
     * This is the whole invoice's amount, not the line's; the reversible values below are per
     * line.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    public Long getItemseq() {
        return itemseq;
    }

    public void setItemseq(Long itemseq) {
        this.itemseq = itemseq;
    }

    public String getGoodscode() {
        return goodscode;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    /**
     * The tax rate is a String here, as in MinusBillItemDTO, so any comparison between the two is
     * textual: "0.13" and "0.130" differ.
     */
    public String getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(String taxrate) {
        this.taxrate = taxrate;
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
     * The reversible amount, tax and quantity are separate values; nothing here keeps them in
     * proportion to one another.
     */
    public BigDecimal getItemCanRedAmount() {
        return itemCanRedAmount;
    }

    public void setItemCanRedAmount(BigDecimal itemCanRedAmount) {
        this.itemCanRedAmount = itemCanRedAmount;
    }

    public BigDecimal getItemCanRedTax() {
        return itemCanRedTax;
    }

    public void setItemCanRedTax(BigDecimal itemCanRedTax) {
        this.itemCanRedTax = itemCanRedTax;
    }

    public BigDecimal getItemCanRedNum() {
        return itemCanRedNum;
    }

    public void setItemCanRedNum(BigDecimal itemCanRedNum) {
        this.itemCanRedNum = itemCanRedNum;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    public void setTaxunitprice(BigDecimal taxunitprice) {
        this.taxunitprice = taxunitprice;
    }

    /**
     * Holds one of the reversible amount or quantity, chosen by the caller, so matching can
     * compare a single value without checking the mode again.
     */
    public BigDecimal getItemCanRedAmountOrNum() {
        return itemCanRedAmountOrNum;
    }

    public void setItemCanRedAmountOrNum(BigDecimal itemCanRedAmountOrNum) {
        this.itemCanRedAmountOrNum = itemCanRedAmountOrNum;
    }

    /**
     * Per its field comment, this is the part still open for matching; nothing here keeps it
     * within itemCanRedAmountOrNum, so callers maintain it, for example 100 open less 30 matched
     * leaves 70.
     */
    public BigDecimal getRemainMatchAmountOrNum() {
        return remainMatchAmountOrNum;
    }

    public void setRemainMatchAmountOrNum(BigDecimal remainMatchAmountOrNum) {
        this.remainMatchAmountOrNum = remainMatchAmountOrNum;
    }
}
