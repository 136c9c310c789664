/*
 * Models one line of a red confirmation bill application whose stored fields and public accessors
 * use different names. For example, originseq sits behind getLzmxxh/setLzmxxh, goodsname behind
 * getHwhyslwfwmc and goodscode behind getSphfwssflhbbm. Under getter-based serialization such as
 * fastjson's JSON.toJSON, which LqptService.send applies to requests, renaming an accessor changes
 * the key sent to the platform, while renaming a field changes nothing on the wire.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;

/**
 * 红字确认单申请明细（字段由确认单明细同名属性填充，按乐企字段名的 getter 送出）
 */
public class RedConfirmBillItem {

    /** 序号 */
    private int xh;

    /** 蓝字明细序号 */
    private int originseq;

    /** 项目名称 */
    private String xmmc;

    /** 货物或应税劳务服务名称 */
    private String goodsname;

    /** 商品服务简称 */
    private String spfwjc;

    /** 税收分类编码 */
    private String goodscode;

    /** 规格型号 */
    private String specification;

    /** 单位 */
    private String unit;

    /** 单价 */
    private String unitprice;

    /** 数量 */
    private String num;

    /** 金额 */
    private BigDecimal amount;

    /** 税率 */
    private BigDecimal taxrate;

    /** 税额 */
    private BigDecimal tax;

    /**
     * xh is a primitive int, so a line whose sequence was never set carries 0 instead of being
     * left out.
     */
    public int getXh() {
        return xh;
    }

    public void setXh(int xh) {
        this.xh = xh;
    }

    public int getLzmxxh() {
        return originseq;
    }

    public void setLzmxxh(int lzmxxh) {
        this.originseq = lzmxxh;
    }

    public String getXmmc() {
        return xmmc;
    }

    public void setXmmc(String xmmc) {
        this.xmmc = xmmc;
    }

    public String getHwhyslwfwmc() {
        return goodsname;
    }

    public void setHwhyslwfwmc(String hwhyslwfwmc) {
        this.goodsname = hwhyslwfwmc;
    }

    public String getSpfwjc() {
        return spfwjc;
    }

    public void setSpfwjc(String spfwjc) {
        this.spfwjc = spfwjc;
    }

    public String getSphfwssflhbbm() {
        return goodscode;
    }

    public void setSphfwssflhbbm(String sphfwssflhbbm) {
        this.goodscode = sphfwssflhbbm;
    }

    public String getGgxh() {
        return specification;
    }

    public void setGgxh(String ggxh) {
        this.specification = ggxh;
    }

    public String getDw() {
        return unit;
    }

    public void setDw(String dw) {
        this.unit = dw;
    }

    /**
     * Unit price and quantity are strings here, while amount, rate and tax are BigDecimal, so the
     * formatting of these two is up to whoever fills them.
     */
    public String getFpspdj() {
        return unitprice;
    }

    public void setFpspdj(String fpspdj) {
        this.unitprice = fpspdj;
    }

    public String getFpspsl() {
        return num;
    }

    public void setFpspsl(String fpspsl) {
        this.num = fpspsl;
    }

    public BigDecimal getJe() {
        return amount;
    }

    public void setJe(BigDecimal je) {
        this.amount = je;
    }

    public BigDecimal getSl1() {
        return taxrate;
    }

    public void setSl1(BigDecimal sl1) {
        this.taxrate = sl1;
    }

    public BigDecimal getSe() {
        return tax;
    }

    public void setSe(BigDecimal se) {
        this.tax = se;
    }
}
