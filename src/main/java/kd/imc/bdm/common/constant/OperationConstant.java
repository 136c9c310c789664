/*
 * Reads the message of an operation result, for use as the failure prompt.
 */
package kd.imc.bdm.common.constant;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作相关常量
 */
public class OperationConstant {

    /** 操作失败的提示信息 */
    public static String getErrorMsg(OperationResult operationResult) {
        return operationResult.getMessage();
    }
}
