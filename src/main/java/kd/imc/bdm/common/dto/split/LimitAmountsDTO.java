/*
 * Per-invoice-type limits on the amount excluding tax, with three ways to build them. The no-arg
 * constructor gives zero for six types and MAX_LIMIT for volume tickets. The boolean constructor
 * can lift every limit to MAX_LIMIT. The device constructor copies four limits from a device
 * record.
 */
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开票限额（单张发票最大不含税金额），按发票种类。
 * 经页面缓存（JSON）往返，故每个限额有取值与赋值方法。
 */
public class LimitAmountsDTO {

    /** 不受设备限额约束时的限额（卷票、数电票） */
    public static final BigDecimal MAX_LIMIT = new BigDecimal("9999999999.99");

    /** 纸质普通发票 */
    private BigDecimal paperCommonLimitAmount = BigDecimal.ZERO;
    /** 纸质专用发票 */
    private BigDecimal paperSpecialLimitAmount = BigDecimal.ZERO;
    /** 电子普通发票 */
    private BigDecimal eleCommonLimitAmount = BigDecimal.ZERO;
    /** 电子专用发票 */
    private BigDecimal eleSpecialLimitAmount = BigDecimal.ZERO;
    /** 卷票 */
    private BigDecimal paperVolumeLimitAmount = MAX_LIMIT;
    /** 数电普通发票 */
    private BigDecimal allEleCommonLimitAmount = BigDecimal.ZERO;
    /** 数电专用发票 */
    private BigDecimal allEleSpecialLimitAmount = BigDecimal.ZERO;

    /**
     * Needed so the cached JSON can be turned back into an object. Defaults: six limits are zero
     * and the volume-ticket limit is MAX_LIMIT.
     */
    public LimitAmountsDTO() {
    }

    /**
     * @param allEle 数电票（含数电纸票，其票种仍为纸质代码）：不受设备限额约束
     */
    public LimitAmountsDTO(boolean allEle) {
        // When allEle is false, the result equals the no-arg default. When it is true, all seven
        // limits end up at MAX_LIMIT, because the volume limit already starts there.
        if (allEle) {
            this.paperCommonLimitAmount = MAX_LIMIT;
            this.paperSpecialLimitAmount = MAX_LIMIT;
            this.eleCommonLimitAmount = MAX_LIMIT;
            this.eleSpecialLimitAmount = MAX_LIMIT;
            this.allEleCommonLimitAmount = MAX_LIMIT;
            this.allEleSpecialLimitAmount = MAX_LIMIT;
        }
    }

    /**
     * @param devObj 开票设备（bdm_tax_equipment），取设备上维护的各票种限额
     */
    public LimitAmountsDTO(DynamicObject devObj) {
        // A null device keeps the defaults: zero everywhere except the volume limit at MAX_LIMIT.
        if (devObj == null) {
            return;
        }
        // Only the four paper and electronic limits come from the device. The volume limit keeps
        // MAX_LIMIT, and both all-electronic limits stay zero.
        this.paperCommonLimitAmount = devObj.getBigDecimal("papercommonlimitamount");
        this.paperSpecialLimitAmount = devObj.getBigDecimal("paperspeciallimitamount");
        this.eleCommonLimitAmount = devObj.getBigDecimal("elecommonlimitamount");
        this.eleSpecialLimitAmount = devObj.getBigDecimal("elespeciallimitamount");
    }

    /**
     * BigDecimal is immutable, so sharing the MAX_LIMIT instance across objects cannot let one
     * object change another object's limit.
     */
    public BigDecimal getPaperCommonLimitAmount() {
        return paperCommonLimitAmount;
    }

    public void setPaperCommonLimitAmount(BigDecimal paperCommonLimitAmount) {
        this.paperCommonLimitAmount = paperCommonLimitAmount;
    }

    public BigDecimal getPaperSpecialLimitAmount() {
        return paperSpecialLimitAmount;
    }

    public void setPaperSpecialLimitAmount(BigDecimal paperSpecialLimitAmount) {
        this.paperSpecialLimitAmount = paperSpecialLimitAmount;
    }

    public BigDecimal getEleCommonLimitAmount() {
        return eleCommonLimitAmount;
    }

    public void setEleCommonLimitAmount(BigDecimal eleCommonLimitAmount) {
        this.eleCommonLimitAmount = eleCommonLimitAmount;
    }

    public BigDecimal getEleSpecialLimitAmount() {
        return eleSpecialLimitAmount;
    }

    public void setEleSpecialLimitAmount(BigDecimal eleSpecialLimitAmount) {
        this.eleSpecialLimitAmount = eleSpecialLimitAmount;
    }

    public BigDecimal getPaperVolumeLimitAmount() {
        return paperVolumeLimitAmount;
    }

    public void setPaperVolumeLimitAmount(BigDecimal paperVolumeLimitAmount) {
        this.paperVolumeLimitAmount = paperVolumeLimitAmount;
    }

    public BigDecimal getAllEleCommonLimitAmount() {
        return allEleCommonLimitAmount;
    }

    public void setAllEleCommonLimitAmount(BigDecimal allEleCommonLimitAmount) {
        this.allEleCommonLimitAmount = allEleCommonLimitAmount;
    }

    public BigDecimal getAllEleSpecialLimitAmount() {
        return allEleSpecialLimitAmount;
    }

    public void setAllEleSpecialLimitAmount(BigDecimal allEleSpecialLimitAmount) {
        this.allEleSpecialLimitAmount = allEleSpecialLimitAmount;
    }
}
