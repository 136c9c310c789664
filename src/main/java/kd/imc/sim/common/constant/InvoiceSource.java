package kd.imc.sim.common.constant;

/**
 * 原始单关联单据的来源
 */
public enum InvoiceSource {
    /** 红字发票信息表 */
    RED_INFO,
    /** 红字发票确认单 */
    RED_CONFIRM
}
