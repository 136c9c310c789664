/*
 * Carries the values used to verify one invoice; through LqptService.send the name CheckRequest
 * yields the interface Check and binds data into model.response.check.CheckResponse.
 */
package kd.imc.bdm.lqpt.model.request.check;

import java.math.BigDecimal;

/**
 * 乐企查验请求（数电票查验）
 */
public class CheckRequest {

    /** 纳税人识别号 */
    private String nsrsbh;

    /** 发票类型 */
    private String fplx;

    /** 发票号码 */
    private String fphm;

    /** 开票日期 yyyyMMdd */
    private String kprq;

    /** 开票金额（价税合计） */
    private BigDecimal kpje;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getFplx() {
        return fplx;
    }

    public void setFplx(String fplx) {
        this.fplx = fplx;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    /**
     * This yyyyMMdd string differs from the yyyy-MM-dd HH:mm:ss kprq the verified invoice returns,
     * so the two cannot be compared as plain text.
     */
    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

    public BigDecimal getKpje() {
        return kpje;
    }

    public void setKpje(BigDecimal kpje) {
        this.kpje = kpje;
    }
}
