/*
 * Holds one summary row of a red confirmation bill list: identifier, number, status, who entered
 * it, the seller, the entry date, the blue issue date, and the red invoice number and date. It has
 * no amounts, buyer or detail lines; those come from a RedConfirmDetailRequest built from this
 * row's uuid and the taxpayer number.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

/**
 * 红字确认单列表项
 */
public class RedConfirmDownloadHeadItem {

    /** 确认单UUID */
    private String uuid;

    /** 红字确认单编号 */
    private String hzfpxxqrdbh;

    /** 确认单状态代码 */
    private String hzqrxxztDm;

    /** 录入方身份 */
    private String lrfsf;

    /** 销方名称 */
    private String xsfmc;

    /** 销方税号 */
    private String xsfnsrsbh;

    /** 录入日期 */
    private String lrrq;

    /** 蓝字开票日期 */
    private String lzkprq;

    /** 红字发票号码 */
    private String hzfphm;

    /** 红字开票日期 */
    private String hzkprq;

    /**
     * uuid is the key for the follow-up detail lookup, and xsfnsrsbh from the same row fits that
     * request's seller tax number field.
     */
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    /**
     * All dates in this row are raw strings from the platform, not parsed values.
     */
    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
    }

    public String getLzkprq() {
        return lzkprq;
    }

    public void setLzkprq(String lzkprq) {
        this.lzkprq = lzkprq;
    }

    public String getHzfphm() {
        return hzfphm;
    }

    public void setHzfphm(String hzfphm) {
        this.hzfphm = hzfphm;
    }

    public String getHzkprq() {
        return hzkprq;
    }

    public void setHzkprq(String hzkprq) {
        this.hzkprq = hzkprq;
    }
}
