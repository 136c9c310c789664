/*
 * One enum holds two code sets: operation types "1" and "3" to "9", and processing states "0" to
 * "2". Codes repeat across the sets, for example "1", so a code alone does not identify a constant
 * unless it is known which set it belongs to.
 */
package kd.imc.sim.common.constant;

/**
 * 单据中心交互日志(sim_bill_log)的操作类型与处理状态
 * 操作类型(0:上行手工,1:业务系统拉取数据,2:数据消息推送,3:开票结果响应,4:红冲结果响应)
 */
public enum BillCenterLogEnum {

    /** 操作类型：业务系统拉取数据 */
    GET_ORDER_OP_TYPE("1"),
    /** 操作类型：开票结果响应 */
    BLUE_INV_RESULT_OP_TYPE("3"),
    /** 操作类型：红冲结果响应 */
    RED_INV_RESULT_OP_TYPE("4"),
    /** 操作类型：审批驳回 */
    APPROVAL_RESULT_OP_TYPE("5"),
    /** 操作类型：审批中 */
    PROCESS_RESULT_OP_TYPE("6"),
    /** 操作类型：审批通过 */
    SUCCESS_RESULT_OP_TYPE("7"),
    /** 操作类型：发票作废回传 */
    INVOICE_CANCEL_IN_OP_TYPE("8"),
    /** 操作类型：发票补录回传 */
    INVOICE_FILL_IN_OP_TYPE("9"),
    /** 处理状态：已接收 */
    RECEIVE_DEAL_TYPE("0"),
    /** 处理状态：处理成功 */
    SUCCESS_DEAL_TYPE("1"),
    /** 处理状态：处理失败 */
    FAIL_DEAL_TYPE("2");

    private final String billStatus;

    BillCenterLogEnum(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
