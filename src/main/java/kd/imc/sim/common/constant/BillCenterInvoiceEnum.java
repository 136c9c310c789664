/*
 * A single constant mapping a processing type to the stored string code "1", read through
 * getValue.
 */
package kd.imc.sim.common.constant;

/**
 * 单据中心发票日志相关枚举
 */
public enum BillCenterInvoiceEnum {

    /** 处理类型：有效数据 */
    ACTIVE_DATA_TYPE("1");

    private final String value;

    BillCenterInvoiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
