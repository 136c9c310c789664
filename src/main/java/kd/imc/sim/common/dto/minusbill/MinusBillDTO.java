/*
 * Holds a negative bill waiting to be matched against blue invoices: the seller and buyer
 * identity, invoice type and red reason in the header, the lines as MinusBillItemDTO, and the
 * MinusBillMatchConfig that rules the matching. Only getters are declared, so collections change
 * through the references they return. headExtJson and matchInvoiceItems start empty, while items,
 * matchInvoiceIds and config start null.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

/**
 * 待匹配蓝票的负数单据
 */
public class MinusBillDTO {

    /** 单据编号 */
    private String billNo;
    /** 销方税号 */
    private String salerTaxNo;
    /** 购方税号 */
    private String buyerTaxNo;
    /** 购方名称 */
    private String buyerName;
    /** 发票类型 */
    private String invoiceType;
    /** 冲红原因 */
    private String redreason;
    /** 匹配规则 */
    private MinusBillMatchConfig config;
    /** 表头扩展字段 */
    private JSONObject headExtJson = new JSONObject();
    /** 明细 */
    private List<MinusBillItemDTO> items;
    /** 已匹配的蓝票id */
    private Set<Long> matchInvoiceIds;
    /** 已匹配的蓝票明细(发票id●◆■明细id) */
    private Set<String> matchInvoiceItems = new HashSet<>();

    public String getBillNo() {
        return billNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getRedreason() {
        return redreason;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    /**
     * Returns the live JSONObject, so header extension values put here are seen by every later
     * reader of this bill.
     */
    public JSONObject getHeadExtJson() {
        return headExtJson;
    }

    public List<MinusBillItemDTO> getItems() {
        return items;
    }

    /**
     * Unlike matchInvoiceItems, this set has no initializer, so it is null until assigned; guard
     * against null before adding to it.
     */
    public Set<Long> getMatchInvoiceIds() {
        return matchInvoiceIds;
    }

    /**
     * Returns the live HashSet, so adding a key here records that blue line as used for this bill,
     * and a second add of the same key changes nothing.
     */
    public Set<String> getMatchInvoiceItems() {
        return matchInvoiceItems;
    }
}
