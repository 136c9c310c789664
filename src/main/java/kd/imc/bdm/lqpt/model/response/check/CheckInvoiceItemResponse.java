/*
 * Holds one goods line of a verified invoice: name, specification, unit, amount and tax.
 */
package kd.imc.bdm.lqpt.model.response.check;

import java.math.BigDecimal;

/**
 * 查验结果中的发票明细
 */
public class CheckInvoiceItemResponse {

    /** 项目名称 */
    private String xmmc;

    /** 规格型号 */
    private String ggxh;

    /** 单位 */
    private String dw;

    /** 金额 */
    private BigDecimal je;

    /** 税额 */
    private BigDecimal se;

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
     * je and se are BigDecimal, so summing lines with add keeps exact cents when matching them
     * against hjje and hjse of CheckInvoiceResponse; for example, 10.10 + 20.20 stays 30.30 where
     * double would drift.
     */
    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }
}
