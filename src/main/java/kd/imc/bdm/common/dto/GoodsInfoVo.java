/*
 * Groups a goods code's applicability condition, priority and control strategy with the mapping
 * rows that use it.
 */
package kd.imc.bdm.common.dto;

import java.util.List;

/**
 * 商品编码（开票项）及其映射行
 */
public class GoodsInfoVo {
    /** 适用条件 */
    private String filterTag;
    /** 优先级 */
    private Integer priority;
    /** 控制策略 */
    private String ctrlstrategy;
    /** 映射行 */
    private List<GoodsInfoItemVo> usedItems;

    public String getFilterTag() {
        return filterTag;
    }

    public void setFilterTag(String filterTag) {
        this.filterTag = filterTag;
    }

    /**
     * Boxed Integer, so it can be null when unset; unboxing it for a comparison without a check
     * throws NullPointerException.
     */
    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    public List<GoodsInfoItemVo> getUsedItems() {
        return usedItems;
    }

    public void setUsedItems(List<GoodsInfoItemVo> usedItems) {
        this.usedItems = usedItems;
    }
}
