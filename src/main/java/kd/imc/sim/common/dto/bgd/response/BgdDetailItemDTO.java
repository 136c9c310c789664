/*
 * Holds one goods line of a customs declaration: item number, commodity code, name and model, the
 * transaction unit and quantity, the first legal unit and quantity, and the declared unit and
 * total price in the original currency. These lines arrive in BgdDetailResponseDTO.items, and
 * every field is mutable and starts null.
 */
package kd.imc.sim.common.dto.bgd.response;

import java.math.BigDecimal;

/**
 * 报关单商品明细，字段名与报关单明细（items）字段对应
 */
public class BgdDetailItemDTO {

    /** 项号 */
    private String gno;
    /** 商品编号 */
    private String codets;
    /** 商品名称 */
    private String gname;
    /** 规格型号 */
    private String gmodel;
    /** 成交单位 */
    private String gunit;
    /** 成交数量 */
    private BigDecimal gqty;
    /** 法定第一单位 */
    private String unit1;
    /** 法定第一数量 */
    private BigDecimal qty1;
    /** 申报单价(原币) */
    private BigDecimal declprice;
    /** 申报总价(原币) */
    private BigDecimal decltotal;

    public String getGno() {
        return gno;
    }

    public void setGno(String gno) {
        this.gno = gno;
    }

    public String getCodets() {
        return codets;
    }

    public void setCodets(String codets) {
        this.codets = codets;
    }

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public String getGmodel() {
        return gmodel;
    }

    public void setGmodel(String gmodel) {
        this.gmodel = gmodel;
    }

    public String getGunit() {
        return gunit;
    }

    public void setGunit(String gunit) {
        this.gunit = gunit;
    }

    /**
     * The transaction quantity is counted in gunit, while qty1 is counted in unit1; the two units
     * can differ, so the quantities are not interchangeable.
     */
    public BigDecimal getGqty() {
        return gqty;
    }

    public void setGqty(BigDecimal gqty) {
        this.gqty = gqty;
    }

    public String getUnit1() {
        return unit1;
    }

    public void setUnit1(String unit1) {
        this.unit1 = unit1;
    }

    public BigDecimal getQty1() {
        return qty1;
    }

    public void setQty1(BigDecimal qty1) {
        this.qty1 = qty1;
    }

    /**
     * declprice and decltotal are both stored as given; nothing here checks that decltotal equals
     * declprice times gqty.
     */
    public BigDecimal getDeclprice() {
        return declprice;
    }

    public void setDeclprice(BigDecimal declprice) {
        this.declprice = declprice;
    }

    public BigDecimal getDecltotal() {
        return decltotal;
    }

    public void setDecltotal(BigDecimal decltotal) {
        this.decltotal = decltotal;
    }
}
