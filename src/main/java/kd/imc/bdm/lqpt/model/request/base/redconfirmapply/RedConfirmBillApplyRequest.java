package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;
import java.util.List;

/**
 * 红字确认单申请请求（字段由确认单同名属性填充）
 */
public class RedConfirmBillApplyRequest {

    /** 纳税人识别号 */
    private String nsrsbh;

    /** 录入方身份 0销方 1购方 */
    private String lrfsf;

    /** 销方税号 */
    private String xsfnsrsbh;

    /** 销方名称 */
    private String xsfmc;

    /** 购方税号 */
    private String gmfnsrsbh;

    /** 购方名称 */
    private String gmfmc;

    /** 蓝字发票代码 */
    private String lzfpdm;

    /** 蓝字发票号码 */
    private String lzfphm;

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
    private BigDecimal hzcxje;

    /** 红冲税额 */
    private BigDecimal hzcxse;

    /** 冲红原因代码 */
    private String chyyDm;

    /** 明细 */
    private List<RedConfirmBillItem> hzqrdmxList;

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

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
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

    public List<RedConfirmBillItem> getHzqrdmxList() {
        return hzqrdmxList;
    }

    public void setHzqrdmxList(List<RedConfirmBillItem> hzqrdmxList) {
        this.hzqrdmxList = hzqrdmxList;
    }
}
