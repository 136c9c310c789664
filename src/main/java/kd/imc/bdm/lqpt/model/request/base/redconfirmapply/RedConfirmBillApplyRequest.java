/*
 * Carries a red-letter confirmation application. Fields keep the confirmation bill's own names,
 * while most getter and setter pairs use the external field names. Bean-style tools therefore see
 * properties such as xsfnsrsbh, hzcxje and hzqrdmxList, where field-based access sees salertaxno,
 * invoiceamount and items. When adding a field, name the accessor pair after the external key and
 * point it at the internal field.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;
import java.util.List;

/**
 * 红字确认单申请请求（字段由确认单同名属性填充，按乐企字段名的 getter 送出）
 */
public class RedConfirmBillApplyRequest {

    /** 纳税人识别号 */
    private String nsrsbh;

    /** 录入方身份 0销方 1购方 */
    private String lrfsf;

    /** 销方税号 */
    private String salertaxno;

    /** 销方名称 */
    private String salername;

    /** 购方税号 */
    private String buyertaxno;

    /** 购方名称 */
    private String buyername;

    /** 蓝字发票代码 */
    private String originalinvoicecode;

    /** 蓝字发票号码 */
    private String originalinvoiceno;

    /** 是否纸质发票标志 */
    private String sfzzfpbz;

    /** 蓝字发票票种代码 */
    private String lzfppzDm;

    /** 蓝字发票特定要素类型代码 */
    private String lzfpTdyslxDm;

    /** 蓝字合计金额 */
    private BigDecimal lzhjje;

    /** 蓝字合计税额 */
    private BigDecimal lzhjse;

    /** 红冲金额 */
    private BigDecimal invoiceamount;

    /** 红冲税额 */
    private BigDecimal totaltax;

    /** 冲红原因代码 */
    private String redreason;

    /** 明细 */
    private List<RedConfirmBillItem> items;

    /**
     * The nsrsbh, lrfsf, sfzzfpbz, lzfppzDm, lzfpTdyslxDm, lzhjje and lzhjse accessors match their
     * field names. The remaining accessor pairs rename their fields.
     */
    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    /**
     * The seller tax number is exposed as xsfnsrsbh and stored in salertaxno.
     */
    public String getXsfnsrsbh() {
        return salertaxno;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.salertaxno = xsfnsrsbh;
    }

    public String getXsfmc() {
        return salername;
    }

    public void setXsfmc(String xsfmc) {
        this.salername = xsfmc;
    }

    /**
     * The buyer tax number is exposed as gmfnsrsbh and stored in buyertaxno.
     */
    public String getGmfnsrsbh() {
        return buyertaxno;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.buyertaxno = gmfnsrsbh;
    }

    public String getGmfmc() {
        return buyername;
    }

    public void setGmfmc(String gmfmc) {
        this.buyername = gmfmc;
    }

    /**
     * The blue invoice code and number are exposed as lzfpdm and lzfphm and stored in the
     * original-invoice fields.
     */
    public String getLzfpdm() {
        return originalinvoicecode;
    }

    public void setLzfpdm(String lzfpdm) {
        this.originalinvoicecode = lzfpdm;
    }

    public String getLzfphm() {
        return originalinvoiceno;
    }

    public void setLzfphm(String lzfphm) {
        this.originalinvoiceno = lzfphm;
    }

    public String getSfzzfpbz() {
        return sfzzfpbz;
    }

    public void setSfzzfpbz(String sfzzfpbz) {
        this.sfzzfpbz = sfzzfpbz;
    }

    public String getLzfppzDm() {
        return lzfppzDm;
    }

    public void setLzfppzDm(String lzfppzDm) {
        this.lzfppzDm = lzfppzDm;
    }

    public String getLzfpTdyslxDm() {
        return lzfpTdyslxDm;
    }

    public void setLzfpTdyslxDm(String lzfpTdyslxDm) {
        this.lzfpTdyslxDm = lzfpTdyslxDm;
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
     * The red-offset amount is exposed as hzcxje and stored in invoiceamount. The tax below pairs
     * hzcxse with totaltax in the same way.
     */
    public BigDecimal getHzcxje() {
        return invoiceamount;
    }

    public void setHzcxje(BigDecimal hzcxje) {
        this.invoiceamount = hzcxje;
    }

    public BigDecimal getHzcxse() {
        return totaltax;
    }

    public void setHzcxse(BigDecimal hzcxse) {
        this.totaltax = hzcxse;
    }

    /**
     * The red-offset reason code is exposed as chyyDm and stored in redreason.
     */
    public String getChyyDm() {
        return redreason;
    }

    public void setChyyDm(String chyyDm) {
        this.redreason = chyyDm;
    }

    /**
     * The stored list itself is returned, so callers that modify it modify this request's item
     * list.
     */
    public List<RedConfirmBillItem> getHzqrdmxList() {
        return items;
    }

    public void setHzqrdmxList(List<RedConfirmBillItem> hzqrdmxList) {
        this.items = hzqrdmxList;
    }
}
