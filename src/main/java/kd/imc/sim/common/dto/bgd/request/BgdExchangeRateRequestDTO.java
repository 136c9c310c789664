/*
 * Holds the currency code, year and month of an exchange rate query as plain strings;
 * BgdExchangeRateResponseDTO repeats the same three fields next to the returned rate.
 */
package kd.imc.sim.common.dto.bgd.request;

/**
 * 汇率查询请求
 */
public class BgdExchangeRateRequestDTO {

    /** 币制代码 */
    private String bzdm;
    /** 年份 */
    private String nf;
    /** 月份 */
    private String yf;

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
}
