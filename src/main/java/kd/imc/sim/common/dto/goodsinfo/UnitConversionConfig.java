/*
 * Holds unit conversion settings for goods info: a StringBuilder that gathers the conversion
 * explanation, a flag for converting by unit to goods, the match rule type, and two price
 * precisions. getBuilder returns the builder itself, so any caller's appends change this object,
 * and the ints default to 0.
 */
package kd.imc.sim.common.dto.goodsinfo;

/**
 * 物料单位换算配置
 */
public class UnitConversionConfig {

    /** 换算说明 */
    private StringBuilder builder;
    /** 是否按单位换算到商品 */
    private boolean unitToGoodsInfo;
    /** 匹配规则类型 */
    private String matchRulesType;
    /** 单价精度 */
    private int precision;
    /** 原单价精度 */
    private int fromPricePrecision;

    public StringBuilder getBuilder() {
        return builder;
    }

    public boolean getUnitToGoodsInfo() {
        return unitToGoodsInfo;
    }

    public String getMatchRulesType() {
        return matchRulesType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getFromPricePrecision() {
        return fromPricePrecision;
    }
}
