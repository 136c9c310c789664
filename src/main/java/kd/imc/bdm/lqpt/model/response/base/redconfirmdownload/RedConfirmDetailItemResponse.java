/*
 * Models one detail line of a red confirmation bill as returned by the platform, with fields named
 * after the wire keys so fastjson binding fills them directly. It parallels the application item
 * RedConfirmBillItem but differs in types. Sequences are nullable Integer instead of int, and unit
 * price and quantity are BigDecimal instead of String. It also has no short goods-service name.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;

/**
 * 红字确认单明细行
 */
public class RedConfirmDetailItemResponse {

    /** 序号 */
    private Integer xh;

    /** 蓝字明细序号 */
    private Integer lzmxxh;

    /** 商品和服务税收分类合并编码 */
    private String sphfwssflhbbm;

    /** 货物或应税劳务服务名称 */
    private String hwhyslwfwmc;

    /** 项目名称 */
    private String xmmc;

    /** 规格型号 */
    private String ggxh;

    /** 单位 */
    private String dw;

    /** 单价 */
    private BigDecimal fpspdj;

    /** 数量 */
    private BigDecimal fpspsl;

    /** 金额 */
    private BigDecimal je;

    /** 税率 */
    private BigDecimal sl1;

    /** 税额 */
    private BigDecimal se;

    /**
     * xh may be null when the key is absent; passing it straight to RedConfirmBillItem.setXh(int)
     * would unbox it and throw NullPointerException.
     */
    public Integer getXh() {
        return xh;
    }

    public void setXh(Integer xh) {
        this.xh = xh;
    }

    public Integer getLzmxxh() {
        return lzmxxh;
    }

    public void setLzmxxh(Integer lzmxxh) {
        this.lzmxxh = lzmxxh;
    }

    public String getSphfwssflhbbm() {
        return sphfwssflhbbm;
    }

    public void setSphfwssflhbbm(String sphfwssflhbbm) {
        this.sphfwssflhbbm = sphfwssflhbbm;
    }

    public String getHwhyslwfwmc() {
        return hwhyslwfwmc;
    }

    public void setHwhyslwfwmc(String hwhyslwfwmc) {
        this.hwhyslwfwmc = hwhyslwfwmc;
    }

    public String getXmmc() {
        return xmmc;
    }

    public void setXmmc(String xmmc) {
        this.xmmc = xmmc;
    }

    public String getGgxh() {
        return ggxh;
    }

    public void setGgxh(String ggxh) {
        this.ggxh = ggxh;
    }

    public String getDw() {
        return dw;
    }

    public void setDw(String dw) {
        this.dw = dw;
    }

    /**
     * Going the other way, these BigDecimal values need converting, for example with
     * toPlainString, before they fit the string setters of RedConfirmBillItem.
     */
    public BigDecimal getFpspdj() {
        return fpspdj;
    }

    public void setFpspdj(BigDecimal fpspdj) {
        this.fpspdj = fpspdj;
    }

    public BigDecimal getFpspsl() {
        return fpspsl;
    }

    public void setFpspsl(BigDecimal fpspsl) {
        this.fpspsl = fpspsl;
    }

    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public BigDecimal getSl1() {
        return sl1;
    }

    public void setSl1(BigDecimal sl1) {
        this.sl1 = sl1;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }
}
