/*
 * Holds the flag value that marks a bill-to-invoice link as cancelled.
 */
package kd.imc.bdm.common.constant;

/**
 * 单据关联发票常量
 */
public class BillRelateInvoicesConstant {

    /** 是否取消关联 */
    public interface IsCancelEnum {
        String YES = "1";
    }
}
