package kd.imc.sim.common.dto.minusbill;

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
    private JSONObject headExtJson;
    /** 明细 */
    private List<MinusBillItemDTO> items;
    /** 已匹配的蓝票id */
    private Set<Long> matchInvoiceIds;
    /** 已匹配的蓝票明细(发票id●◆■明细id) */
    private Set<String> matchInvoiceItems;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getRedreason() {
        return redreason;
    }

    public void setRedreason(String redreason) {
        this.redreason = redreason;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }

    public JSONObject getHeadExtJson() {
        return headExtJson;
    }

    public void setHeadExtJson(JSONObject headExtJson) {
        this.headExtJson = headExtJson;
    }

    public List<MinusBillItemDTO> getItems() {
        return items;
    }

    public void setItems(List<MinusBillItemDTO> items) {
        this.items = items;
    }

    public Set<Long> getMatchInvoiceIds() {
        return matchInvoiceIds;
    }

    public void setMatchInvoiceIds(Set<Long> matchInvoiceIds) {
        this.matchInvoiceIds = matchInvoiceIds;
    }

    public Set<String> getMatchInvoiceItems() {
        return matchInvoiceItems;
    }

    public void setMatchInvoiceItems(Set<String> matchInvoiceItems) {
        this.matchInvoiceItems = matchInvoiceItems;
    }
}
