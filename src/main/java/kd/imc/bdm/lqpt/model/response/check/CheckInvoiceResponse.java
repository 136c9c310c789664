/*
 * Holds the invoice recovered from a verification reply: number, issue time, buyer, totals and
 * goods lines; CheckResponse keeps it in its invoice field next to the encoded cyjgxx string.
 */
package kd.imc.bdm.lqpt.model.response.check;

import java.math.BigDecimal;
import java.util.List;

/**
 * 查验结果中的发票
 */
public class CheckInvoiceResponse {

    /** 发票号码 */
    private String fphm;

    /** 开票日期 yyyy-MM-dd HH:mm:ss */
    private String kprq;

    /** 购买方名称 */
    private String gmfmc;

    /** 购买方税号 */
    private String gmfnsrsbh;

    /** 合计金额 */
    private BigDecimal hjje;

    /** 合计税额 */
    private BigDecimal hjse;

    /** 价税合计 */
    private BigDecimal jshj;

    /** 货物明细 */
    private List<CheckInvoiceItemResponse> hwxx;

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    /**
     * Unlike the yyyyMMdd date CheckRequest sends, this value includes the time with dashes and
     * colons, so reformat it before comparing with the requested date.
     */
    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public BigDecimal getHjje() {
        return hjje;
    }

    public void setHjje(BigDecimal hjje) {
        this.hjje = hjje;
    }

    public BigDecimal getHjse() {
        return hjse;
    }

    public void setHjse(BigDecimal hjse) {
        this.hjse = hjse;
    }

    /**
     * jshj is the price-tax total, the same figure the request's kpje is described as.
     */
    public BigDecimal getJshj() {
        return jshj;
    }

    public void setJshj(BigDecimal jshj) {
        this.jshj = jshj;
    }

    /**
     * hwxx stays null unless the decoded data supplies a goods list, so check before iterating.
     */
    public List<CheckInvoiceItemResponse> getHwxx() {
        return hwxx;
    }

    public void setHwxx(List<CheckInvoiceItemResponse> hwxx) {
        this.hwxx = hwxx;
    }
}
