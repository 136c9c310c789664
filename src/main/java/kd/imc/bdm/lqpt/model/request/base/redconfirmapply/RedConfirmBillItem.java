package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;

/**
 * 红字确认单申请明细
 */
public class RedConfirmBillItem {

    /** 序号 */
    private int xh;

    /** 蓝字明细序号 */
    private int lzmxxh;

    /** 项目名称 */
    private String xmmc;

    /** 货物或应税劳务服务名称 */
    private String hwhyslwfwmc;

    /** 商品服务简称 */
    private String spfwjc;

    /** 税收分类编码 */
    private String sphfwssflhbbm;

    /** 规格型号 */
    private String ggxh;

    /** 单位 */
    private String dw;

    /** 单价 */
    private String fpspdj;

    /** 数量 */
    private String fpspsl;

    /** 金额 */
    private BigDecimal je;

    /** 税率 */
    private BigDecimal sl1;

    /** 税额 */
    private BigDecimal se;

    public int getXh() {
        return xh;
    }

    public void setXh(int xh) {
        this.xh = xh;
    }

    public int getLzmxxh() {
        return lzmxxh;
    }

    public void setLzmxxh(int lzmxxh) {
        this.lzmxxh = lzmxxh;
    }

    public String getXmmc() {
        return xmmc;
    }

    public void setXmmc(String xmmc) {
        this.xmmc = xmmc;
    }

    public String getHwhyslwfwmc() {
        return hwhyslwfwmc;
    }

    public void setHwhyslwfwmc(String hwhyslwfwmc) {
        this.hwhyslwfwmc = hwhyslwfwmc;
    }

    public String getSpfwjc() {
        return spfwjc;
    }

    public void setSpfwjc(String spfwjc) {
        this.spfwjc = spfwjc;
    }

    public String getSphfwssflhbbm() {
        return sphfwssflhbbm;
    }

    public void setSphfwssflhbbm(String sphfwssflhbbm) {
        this.sphfwssflhbbm = sphfwssflhbbm;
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

    public String getFpspdj() {
        return fpspdj;
    }

    public void setFpspdj(String fpspdj) {
        this.fpspdj = fpspdj;
    }

    public String getFpspsl() {
        return fpspsl;
    }

    public void setFpspsl(String fpspsl) {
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
