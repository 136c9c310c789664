/*
 * Lists the invoice issue kinds. Each carries an int from 0 to 4 that equals its declaration
 * position and is read through getValue.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 开票类型
 */
public enum IssueTypeEnum {
    /** 蓝票 */
    blue(0),
    /** 红票(负数发票) */
    red(1),
    /** 空白红票 */
    blankRed(2),
    /** 差额开票 */
    deduction(3),
    /** 红字信息表 */
    RED_INFO(4);

    private final int value;

    IssueTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
