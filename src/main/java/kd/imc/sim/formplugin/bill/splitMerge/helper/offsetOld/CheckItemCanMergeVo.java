/*
 * Holds the result of checkItemCanMerge for reMerge: the item rows grouped by tax rate, and the
 * rates that contain an opposite-sign row. Each inner list is one row, plus the next row when that
 * row has rowtype "1"; groups keep the bill's row order.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper.offsetOld;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

@Deprecated
public class CheckItemCanMergeVo {
    //需要处理的税目集合
    private HashSet<Object> needDealTaxRate;
    //以税目为键储存所有行的map
    private HashMap<Object, List<List<DynamicObject>>> itemMap;

    //以税目为键储存金额的map
    HashMap<Object, BigDecimal> rateNeedDealAmount;

    public HashSet<Object> getNeedDealTaxRate() {
        return needDealTaxRate;
    }

    public void setNeedDealTaxRate(HashSet<Object> needDealTaxRate) {
        this.needDealTaxRate = needDealTaxRate;
    }

    public HashMap<Object, List<List<DynamicObject>>> getItemMap() {
        return itemMap;
    }

    public void setItemMap(HashMap<Object, List<List<DynamicObject>>> itemMap) {
        this.itemMap = itemMap;
    }

    public HashMap<Object, BigDecimal> getRateNeedDealAmount() {
        return rateNeedDealAmount;
    }

    public void setRateNeedDealAmount(HashMap<Object, BigDecimal> rateNeedDealAmount) {
        this.rateNeedDealAmount = rateNeedDealAmount;
    }
}
