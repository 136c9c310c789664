package kd.imc.sim.common.enums;

/**
 * 税额尾差处理方式
 */
public enum TaxDiffEnum {
    /** 单行尾差0.06以内 */
    DIFF_006,
    /** 单行尾差0.01以内，整票尾差按明细行数平均控制 */
    DIFF_AVG_001,
    /** 数电(非乐企渠道)：明细行尾差0.01以内 */
    DIFF_RPA_001
}
