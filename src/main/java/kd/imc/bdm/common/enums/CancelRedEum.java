package kd.imc.bdm.common.enums;

/**
 * 应收发票的作废/红冲动作
 */
public enum CancelRedEum {
    /** 作废发票 */
    CANCEL_INVOICE
}
