/*
 * Carries one tax rate's offset state from the count methods to the merge methods, and then to
 * dealBillItem and dealRelations. The count methods fill the totals and start the key set. The
 * merge methods add consumed rows and set the target row, and the final key set drives both row
 * removal and relation repointing.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper.offsetOld;

import java.math.BigDecimal;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;

@Deprecated
public class NeedMergeItemVo {

    //合并金额（含税）
    private BigDecimal needMergeTaxAmount;

    //合并金额的税额
    private BigDecimal needMergeTax;

    //需要被替换的行
    private HashSet<Object> needMergeItemPks = new HashSet<>();

    //替换的行
    private DynamicObject mergeResultTarget;

    public BigDecimal getNeedMergeTaxAmount() {
        return needMergeTaxAmount;
    }

    public void setNeedMergeTaxAmount(BigDecimal needMergeTaxAmount) {
        this.needMergeTaxAmount = needMergeTaxAmount;
    }


    public HashSet<Object> getNeedMergeItemPks() {
        return needMergeItemPks;
    }

    public void setNeedMergeItemPks(HashSet<Object> needMergeItemPks) {
        this.needMergeItemPks = needMergeItemPks;
    }

    /**
     * Only the amount starts at zero; needMergeTax stays null until a count method sets it.
     */
    public NeedMergeItemVo() {
        needMergeTaxAmount = BigDecimal.ZERO;
    }

    public DynamicObject getMergeResultTarget() {
        return mergeResultTarget;
    }

    public void setMergeResultTarget(DynamicObject mergeResultTarget) {
        this.mergeResultTarget = mergeResultTarget;
    }

    public BigDecimal getNeedMergeTax() {
        return needMergeTax;
    }

    public void setNeedMergeTax(BigDecimal needMergeTax) {
        this.needMergeTax = needMergeTax;
    }
}
