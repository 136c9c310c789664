package kd.imc.bdm.common.constant.table;

/**
 * 原始单据（sim_original_bill）常量
 */
public class OriginalBillConstant {

    /**
     * 单据来源类型 billsourcetype：A 原始单据，B 冲红单据，C 红冲反向单据，D 重开单据。
     * 非A的来源为特殊来源。
     */
    public static boolean isSpecialSourcType(String billSourceType) {
        return "B".equals(billSourceType) || "C".equals(billSourceType) || "D".equals(billSourceType);
    }
}
