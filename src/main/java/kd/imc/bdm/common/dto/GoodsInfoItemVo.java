/*
 * Describes one mapping row of a goods code: the kind of source it matches on (the sourcetype
 * codes 0 to 3), the material and its name, and the base unit with a unit conversion rate.
 */
package kd.imc.bdm.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商品编码映射行
 */
public class GoodsInfoItemVo {
    /** 来源类型 0 物料 1 物料分类 2 商品名称 3 费用项目 */
    private String sourcetype;
    /** 物料 */
    private DynamicObject material;
    /** 物料名称 */
    private String materialName;
    /** 基本计量单位 */
    private DynamicObject baseUnit;
    /** 计量单位换算率 */
    private String modelnumRate;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public DynamicObject getMaterial() {
        return material;
    }

    public void setMaterial(DynamicObject material) {
        this.material = material;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public DynamicObject getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(DynamicObject baseUnit) {
        this.baseUnit = baseUnit;
    }

    /**
     * The rate is stored as a string, so any arithmetic needs a parse first; this class accepts an
     * empty or non-numeric value.
     */
    public String getModelnumRate() {
        return modelnumRate;
    }

    public void setModelnumRate(String modelnumRate) {
        this.modelnumRate = modelnumRate;
    }
}
