/*
 * Holds one exchange rate query result: the currency code, year and month sent in
 * BgdExchangeRateRequestDTO, together with the rate as a BigDecimal. The rate stays null until it
 * is set.
 */
package kd.imc.sim.common.dto.bgd.response;

import java.math.BigDecimal;

/**
 * 汇率查询结果
 */
public class BgdExchangeRateResponseDTO {

    /** 币制代码 */
    private String bzdm;
    /** 年份 */
    private String nf;
    /** 月份 */
    private String yf;
    /** 汇率 */
    private BigDecimal hl;

    public String getBzdm() {
        return bzdm;
    }

    public void setBzdm(String bzdm) {
        this.bzdm = bzdm;
    }

    public String getNf() {
        return nf;
    }

    public void setNf(String nf) {
        this.nf = nf;
    }

    public String getYf() {
        return yf;
    }

    public void setYf(String yf) {
        this.yf = yf;
    }

    public BigDecimal getHl() {
        return hl;
    }

    public void setHl(BigDecimal hl) {
        this.hl = hl;
    }
}
