/*
 * Carries the filters and paging for listing red confirmation bills: the caller's taxpayer number
 * and role, seller and buyer names and tax numbers, a status code, an entry-date window, the blue
 * invoice code and number, and a bill number. Through LqptService.send, its simple name minus
 * Request gives the interface RedConfirmDownloadHead. Data binds into
 * RedConfirmDownloadHeadResponse, which holds one page of RedConfirmDownloadHeadItem rows with a
 * total.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

import java.util.Date;

/**
 * 红字确认单列表查询请求
 */
public class RedConfirmDownloadHeadRequest {

    /** 纳税人识别号 */
    private String nsrsbh;

    /** 用户角色类型 0销方 1购方 */
    private String yhjslx;

    /** 销方名称 */
    private String xsfmc;

    /** 销方税号 */
    private String xsfnsrsbh;

    /** 购方名称 */
    private String gmfmc;

    /** 购方税号 */
    private String gmfnsrsbh;

    /** 红字确认信息状态代码 */
    private String hzqrxxztDm;

    /** 录入日期起 */
    private Date lrrqq;

    /** 录入日期止 */
    private Date lrrqz;

    /** 蓝字发票代码 */
    private String lzfpdm;

    /** 蓝字发票号码 */
    private String lzfphm;

    /** 红字确认单编号 */
    private String hzfpxxqrdbh;

    /** 页码 */
    private int pageNumber;

    /** 每页条数 */
    private int pageSize;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    /**
     * The role is a String, so the code from the field note must be passed as text, not as a
     * number.
     */
    public String getYhjslx() {
        return yhjslx;
    }

    public void setYhjslx(String yhjslx) {
        this.yhjslx = yhjslx;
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

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    /**
     * lrrqq and lrrqz are java.util.Date values bounding the entry-date window; how they appear on
     * the wire is left to the serializer.
     */
    public Date getLrrqq() {
        return lrrqq;
    }

    public void setLrrqq(Date lrrqq) {
        this.lrrqq = lrrqq;
    }

    public Date getLrrqz() {
        return lrrqz;
    }

    public void setLrrqz(Date lrrqz) {
        this.lrrqz = lrrqz;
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

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    /**
     * pageNumber and pageSize are primitive ints, so an unset page is sent as 0 rather than
     * omitted.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
