/*
 * Holds the rules a negative bill uses to pick blue invoices to red-flush: amount or quantity
 * basis, blue invoice ordering, an issue date window, the extension fields to compare, price
 * handling, and whether one line may spread across several blue invoices. Values are read through
 * getters only, except unitPriceAffectType, which also has a setter. Booleans default to false and
 * ints to 0, so an unset config has amountStandard false, which the field comment calls quantity
 * matching.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 负数单据匹配蓝票的规则配置
 */
public class MinusBillMatchConfig {

    /** true-按金额匹配，false-按数量匹配 */
    private boolean amountStandard;
    /** 蓝票排序：timefar/timenear/amountsmall/amountbig */
    private String blueOrder;
    /** 销售折让时是否按单价匹配 */
    private boolean discountMatchPrice;
    /** 开票日期范围起 */
    private int start;
    /** 开票日期范围止 */
    private int end;
    /** 日期范围单位：day/month */
    private String timeType;
    /** 参与匹配的表头扩展字段 */
    private String headField;
    /** 参与匹配的明细扩展字段 */
    private String itemField;
    /** 是否忽略单价 */
    private boolean ignorePrice;
    /** 是否允许一行匹配多张蓝票 */
    private boolean matchMultiRow;
    /** 数电是否匹配税控蓝票 */
    private boolean matchSkp;
    /** 数量小数位数 */
    private int quantityLimit;
    /** 单价浮动值 */
    private BigDecimal unitPriceAffect;
    /** 单价浮动类型：none/percent/其他为金额 */
    private String unitPriceAffectType;

    public boolean getAmountStandard() {
        return amountStandard;
    }

    /**
     * Per the field comment, the order is one of the strings timefar, timenear, amountsmall or
     * amountbig; nothing here rejects any other value.
     */
    public String getBlueOrder() {
        return blueOrder;
    }

    public boolean getDiscountMatchPrice() {
        return discountMatchPrice;
    }

    /**
     * start and end bound the issue date range in units of timeType, day or month; both are plain
     * ints defaulting to 0.
     */
    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getTimeType() {
        return timeType;
    }

    public String getHeadField() {
        return headField;
    }

    public String getItemField() {
        return itemField;
    }

    public boolean getIgnorePrice() {
        return ignorePrice;
    }

    public boolean getMatchMultiRow() {
        return matchMultiRow;
    }

    public boolean getMatchSkp() {
        return matchSkp;
    }

    /**
     * Sets the number of decimal places for quantities; as an int it defaults to 0 when unset.
     */
    public int getQuantityLimit() {
        return quantityLimit;
    }

    /**
     * Read together with unitPriceAffectType: per the field comment, none turns the float off,
     * percent reads this value as a percentage, and any other type reads it as an amount. It can
     * be null when unset.
     */
    public BigDecimal getUnitPriceAffect() {
        return unitPriceAffect;
    }

    public String getUnitPriceAffectType() {
        return unitPriceAffectType;
    }

    public void setUnitPriceAffectType(String unitPriceAffectType) {
        this.unitPriceAffectType = unitPriceAffectType;
    }
}
