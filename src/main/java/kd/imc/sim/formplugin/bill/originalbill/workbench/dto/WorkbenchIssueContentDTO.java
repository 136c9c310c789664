/*
 * Plain bean for workbench issue state kept in the page cache: merged bill id, device number,
 * content text, a tail-difference flag, and two JSON maps keyed by merged bill id. Every field
 * starts null and is read and written only through the accessors, with no validation or copying.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.dto;

import com.alibaba.fastjson.JSONObject;

/**
 * 工作台开票的页面缓存内容
 */
public class WorkbenchIssueContentDTO {

    /** 合并单据id */
    private String mergeBillId;
    /** 设备编号 */
    private String jqbh;
    /** 开票内容 */
    private String invoiceContent;
    /** 是否将发票尾差调整到原始单据 */
    private Boolean taxFreeAdjust;
    /** 合并单据id-预览发票 */
    private JSONObject billIdInvoiceMap;
    /** 合并单据id-单据发票关系 */
    private JSONObject billInvoiceRelationMap;

    public String getMergeBillId() {
        return mergeBillId;
    }

    public void setMergeBillId(String mergeBillId) {
        this.mergeBillId = mergeBillId;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }

    public String getInvoiceContent() {
        return invoiceContent;
    }

    public void setInvoiceContent(String invoiceContent) {
        this.invoiceContent = invoiceContent;
    }

    /**
     * A boxed Boolean where null means unset; unboxing a null throws, so compare with
     * Boolean.TRUE.
     */
    public Boolean getTaxFreeAdjust() {
        return taxFreeAdjust;
    }

    public void setTaxFreeAdjust(Boolean taxFreeAdjust) {
        this.taxFreeAdjust = taxFreeAdjust;
    }

    /**
     * The JSONObject is stored and returned by reference, so edits made through the getter change
     * this bean's map.
     */
    public JSONObject getBillIdInvoiceMap() {
        return billIdInvoiceMap;
    }

    public void setBillIdInvoiceMap(JSONObject billIdInvoiceMap) {
        this.billIdInvoiceMap = billIdInvoiceMap;
    }

    public JSONObject getBillInvoiceRelationMap() {
        return billInvoiceRelationMap;
    }

    /**
     * Kept by reference like billIdInvoiceMap, with the same merged bill id keys.
     */
    public void setBillInvoiceRelationMap(JSONObject billInvoiceRelationMap) {
        this.billInvoiceRelationMap = billInvoiceRelationMap;
    }
}
