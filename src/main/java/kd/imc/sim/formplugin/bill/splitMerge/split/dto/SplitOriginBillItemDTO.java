/*
 * Holds one source-bill detail for amount-based splitting: its id, its row type, its tax-inclusive
 * total including any discount, and the tax-inclusive total still left to split. A discounted row
 * can point to its discount row through zkItem, so the pair can be handled together.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.dto;

import java.math.BigDecimal;

/**
 * 按金额拆分：原始单明细
 */
public class SplitOriginBillItemDTO {

    /** 原始单明细id */
    private Object id;
    /** 行性质：0-正常行，2-被折扣行 */
    private String rowType;
    /** 价税合计(含折扣行) */
    private BigDecimal totalAmount;
    /** 剩余可拆价税合计 */
    private BigDecimal surplusSplitTotalAmount;
    /** 折扣行 */
    private SplitOriginBillItemDTO zkItem;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getSurplusSplitTotalAmount() {
        return surplusSplitTotalAmount;
    }

    public void setSurplusSplitTotalAmount(BigDecimal surplusSplitTotalAmount) {
        this.surplusSplitTotalAmount = surplusSplitTotalAmount;
    }

    public SplitOriginBillItemDTO getZkItem() {
        return zkItem;
    }

    public void setZkItem(SplitOriginBillItemDTO zkItem) {
        this.zkItem = zkItem;
    }
}
