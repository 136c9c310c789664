/*
 * Models the full content of one red confirmation bill returned by a detail lookup. It covers
 * identity and status, who entered it, seller and buyer, the blue invoice being reversed with its
 * totals, the reversal amount and tax with a reason code, the red invoice, and the detail lines.
 * Dates are kept as the platform's raw strings and money as BigDecimal, and the lines bind from
 * hzqrxxmxList into RedConfirmDetailItemResponse objects. Through LqptService.send it is the data
 * type for a RedConfirmDetailRequest.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;
import java.util.List;

/**
 * 红字确认单明细
 */
public class RedConfirmDetailResponse {

    /** 确认单UUID */
    private String uuid;

    /** 红字确认单编号 */
    private String hzfpxxqrdbh;

    /** 录入方身份 */
    private String lrfsf;

    /** 销方税号 */
    private String xsfnsrsbh;

    /** 销方名称 */
    private String xsfmc;

    /** 购方名称 */
    private String gmfmc;

    /** 购方税号 */
    private String gmfnsrsbh;

    /** 蓝字发票代码 */
    private String lzfpdm;

    /** 蓝字发票号码 */
    private String lzfphm;

    /** 蓝字开票日期 */
    private String lzkprq;

    /** 蓝字合计金额 */
    private BigDecimal lzhjje;

    /** 蓝字合计税额 */
    private BigDecimal lzhjse;

    /** 红冲金额 */
    private BigDecimal hzcxje;

    /** 红冲税额 */
    private BigDecimal hzcxse;

    /** 冲红原因代码 */
    private String chyyDm;

    /** 确认单状态代码 */
    private String hzqrxxztDm;

    /** 录入日期 */
    private String lrrq;

    /** 红字发票号码 */
    private String hzfphm;

    /** 红字开票日期 */
    private String hzkprq;

    /** 蓝字发票特定要素类型代码 */
    private String lzfpTdyslxDm;

    /** 确认日期 */
    private String qrrq;

    /** 已开具红字发票标志 */
    private String ykjhzfpbz;

    /** 蓝字发票票种代码 */
    private String lzfppzDm;

    /** 是否纸质发票标志 */
    private String sfzzfpbz;

    /** 明细 */
    private List<RedConfirmDetailItemResponse> hzqrxxmxList;

    /**
     * The uuid is the same bill identifier that RedConfirmDetailRequest is sent with and that
     * RedConfirmBillApplyResponse and RedConfirmDownloadHeadItem return, so it links this reply to
     * those objects.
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

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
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

    public String getLzfpdm() {
        return lzfpdm;
    }

    public void setLzfpdm(String lzfpdm) {
        this.lzfpdm = lzfpdm;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    /**
     * lzkprq stays a raw string, unlike the Date bounds of RedConfirmDownloadHeadRequest, so it
     * must be parsed before any date comparison.
     */
    public String getLzkprq() {
        return lzkprq;
    }

    public void setLzkprq(String lzkprq) {
        this.lzkprq = lzkprq;
    }

    public BigDecimal getLzhjje() {
        return lzhjje;
    }

    public void setLzhjje(BigDecimal lzhjje) {
        this.lzhjje = lzhjje;
    }

    public BigDecimal getLzhjse() {
        return lzhjse;
    }

    public void setLzhjse(BigDecimal lzhjse) {
        this.lzhjse = lzhjse;
    }

    /**
     * hzcxje and hzcxse hold the reversal figures alongside the blue totals lzhjje and lzhjse. All
     * four are BigDecimal, so comparisons should use compareTo, because equals also compares scale
     * (1.0 and 1.00 differ).
     */
    public BigDecimal getHzcxje() {
        return hzcxje;
    }

    public void setHzcxje(BigDecimal hzcxje) {
        this.hzcxje = hzcxje;
    }

    public BigDecimal getHzcxse() {
        return hzcxse;
    }

    public void setHzcxse(BigDecimal hzcxse) {
        this.hzcxse = hzcxse;
    }

    public String getChyyDm() {
        return chyyDm;
    }

    public void setChyyDm(String chyyDm) {
        this.chyyDm = chyyDm;
    }

    /**
     * The status code is a String; compare it with equals against the expected code text, since
     * the list item and the apply response carry the same field.
     */
    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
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

    public String getLzfpTdyslxDm() {
        return lzfpTdyslxDm;
    }

    public void setLzfpTdyslxDm(String lzfpTdyslxDm) {
        this.lzfpTdyslxDm = lzfpTdyslxDm;
    }

    public String getQrrq() {
        return qrrq;
    }

    public void setQrrq(String qrrq) {
        this.qrrq = qrrq;
    }

    /**
     * ykjhzfpbz and sfzzfpbz are flag codes kept as text, and a missing key leaves them null, so
     * call equals on the expected constant rather than on these values.
     */
    public String getYkjhzfpbz() {
        return ykjhzfpbz;
    }

    public void setYkjhzfpbz(String ykjhzfpbz) {
        this.ykjhzfpbz = ykjhzfpbz;
    }

    public String getLzfppzDm() {
        return lzfppzDm;
    }

    public void setLzfppzDm(String lzfppzDm) {
        this.lzfppzDm = lzfppzDm;
    }

    public String getSfzzfpbz() {
        return sfzzfpbz;
    }

    public void setSfzzfpbz(String sfzzfpbz) {
        this.sfzzfpbz = sfzzfpbz;
    }

    /**
     * If data lacks hzqrxxmxList, the list stays null rather than empty, so check for null before
     * iterating.
     */
    public List<RedConfirmDetailItemResponse> getHzqrxxmxList() {
        return hzqrxxmxList;
    }

    public void setHzqrxxmxList(List<RedConfirmDetailItemResponse> hzqrxxmxList) {
        this.hzqrxxmxList = hzqrxxmxList;
    }
}
