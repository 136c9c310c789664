/*
 * Carries invoice header values, named after the invoice entity's fields, together with detail
 * lines and special-invoice child lists, so validation can check an invoice without the entity
 * itself. Values are plain strings, BigDecimals and lists set one by one. Nothing is computed,
 * defaulted or validated here, and every field starts null except arIssue, which starts false.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;

/**
 * 发票校验用的发票头信息（字段名与发票实体字段一致）
 */
public class BaseInvoice {
    /** 单据编号 */
    private String billno;
    /** 发票类型 */
    private String invoicetype;
    /** 特殊票种 */
    private String specialtype;
    /** 是否数电纸票 */
    private String iselepaper;
    /** 销方税号 */
    private String salertaxno;
    /** 征税方式 */
    private String taxedtype;
    /** 扣除额 */
    private BigDecimal deduction;
    /** 合计金额 */
    private BigDecimal invoiceamount;
    /** 是否来自应收开票 */
    private boolean arIssue;
    /** 发生地（行政区划） */
    private String simpleaddress;
    /** 详细地址 */
    private String detailaddress;
    /** 跨地市标志 */
    private String crosscitysign;
    /** 建筑项目名称 */
    private String buildingname;
    /** 土地增值税项目编号 */
    private String landtaxno;
    /** 不动产权证号 */
    private String estateid;
    /** 面积单位 */
    private String areaunit;
    /** 租赁期起 */
    private String startleasedate;
    /** 租赁期止 */
    private String endleasedate;
    /** 是否有共同购买方 */
    private String coBuyerFlag;
    /** 明细 */
    private List<BaseInvoiceItem> invoiceItemList;
    /** 差额扣除凭证 */
    private List<BillDeductionItemVo> deductionItems;
    /** 货物运输明细 */
    private List<BillFreightItemVo> freightItems;
    /** 旅客运输明细 */
    private List<Map<String, Object>> travelerList;
    /** 车船税明细 */
    private List<Map<String, Object>> vehicheVesselShipList;
    /** 不动产销售发生地 */
    private List<BillEstateSaleItemVo> estateSaleItems;
    /** 共同购买方 */
    private List<BillCoBuyerItemVo> coBuyerItems;

    /**
     * The bill number is stored exactly as given, with no trimming.
     */
    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    /**
     * The invoice type and special type are code strings, and this class gives their values no
     * meaning.
     */
    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    /**
     * The flag is kept as a string rather than a boolean, so an unset null stays distinct from
     * either setting.
     */
    public String getIselepaper() {
        return iselepaper;
    }

    public void setSalertaxno(String salertaxno) {
        this.salertaxno = salertaxno;
    }

    /**
     * The taxation method is a string code. RemarkTemplateHelper treats a numeric value of 2 as
     * deduction-based taxation.
     */
    public void setTaxedtype(String taxedtype) {
        this.taxedtype = taxedtype;
    }

    /**
     * The deduction may be null. RemarkTemplateHelper treats null and zero alike as no deduction.
     */
    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    /**
     * A negative total is what RemarkTemplateHelper takes as a red invoice, even without a red
     * issue type.
     */
    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    /**
     * This is a primitive boolean, so it reads false when never set.
     */
    public void setArIssue(boolean arIssue) {
        this.arIssue = arIssue;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    /**
     * The region code of where the sale takes place; the free-text detail address is held
     * separately.
     */
    public void setSimpleaddress(String simpleaddress) {
        this.simpleaddress = simpleaddress;
    }

    public void setDetailaddress(String detailaddress) {
        this.detailaddress = detailaddress;
    }

    public void setCrosscitysign(String crosscitysign) {
        this.crosscitysign = crosscitysign;
    }

    public void setBuildingname(String buildingname) {
        this.buildingname = buildingname;
    }

    public void setLandtaxno(String landtaxno) {
        this.landtaxno = landtaxno;
    }

    public void setEstateid(String estateid) {
        this.estateid = estateid;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    /**
     * Lease start and end are strings. No date format is enforced or parsed here.
     */
    public void setStartleasedate(String startleasedate) {
        this.startleasedate = startleasedate;
    }

    public void setEndleasedate(String endleasedate) {
        this.endleasedate = endleasedate;
    }

    public void setCoBuyerFlag(String coBuyerFlag) {
        this.coBuyerFlag = coBuyerFlag;
    }

    /**
     * Stores the caller's list reference itself, not a copy, so later changes to that list show
     * here. Every list setter below does the same.
     */
    public void setInvoiceItemList(List<BaseInvoiceItem> invoiceItemList) {
        this.invoiceItemList = invoiceItemList;
    }

    public void setDeductionItems(List<BillDeductionItemVo> deductionItems) {
        this.deductionItems = deductionItems;
    }

    public void setFreightItems(List<BillFreightItemVo> freightItems) {
        this.freightItems = freightItems;
    }

    /**
     * Traveler and vehicle/vessel tax rows are untyped maps, unlike the other child lists, which
     * use dedicated item classes.
     */
    public void setTravelerList(List<Map<String, Object>> travelerList) {
        this.travelerList = travelerList;
    }

    public void setVehicheVesselShipList(List<Map<String, Object>> vehicheVesselShipList) {
        this.vehicheVesselShipList = vehicheVesselShipList;
    }

    /**
     * Sale-location and co-buyer rows use their own item types from the allelespecial package.
     */
    public void setEstateSaleItems(List<BillEstateSaleItemVo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }

    public void setCoBuyerItems(List<BillCoBuyerItemVo> coBuyerItems) {
        this.coBuyerItems = coBuyerItems;
    }

    public String getBillno() {
        return billno;
    }

    public String getTaxedtype() {
        return taxedtype;
    }

    /**
     * Returns null when never set; callers must allow for that before comparing.
     */
    public BigDecimal getDeduction() {
        return deduction;
    }

    public BigDecimal getInvoiceamount() {
        return invoiceamount;
    }

    public String getDetailaddress() {
        return detailaddress;
    }

    public String getCrosscitysign() {
        return crosscitysign;
    }

    public String getBuildingname() {
        return buildingname;
    }

    public String getAreaunit() {
        return areaunit;
    }

    public String getStartleasedate() {
        return startleasedate;
    }

    public String getEndleasedate() {
        return endleasedate;
    }

    /**
     * Returns the stored list itself, which is null if never set.
     */
    public List<BillDeductionItemVo> getDeductionItems() {
        return deductionItems;
    }

    public List<BillFreightItemVo> getFreightItems() {
        return freightItems;
    }
}
