/*
 * Enumerates message-processing outcomes, each pairing a fixed code with a Chinese description.
 * getDescription localizes that description through ResManager under the key ErrorType_ plus the
 * constant name.
 */
package kd.imc.bdm.common.message.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 消息处理的错误类型：错误码与描述
 */
public enum ErrorType {
    SUCCESS("0000", "成功"),
    /** 已提交（异步处理中） */
    SUBMITED("0001", "已提交"),
    FAIL("9999", "失败"),
    PARAM_IS_NULL("1001", "参数为空"),
    EMPTY_PARAM("1002", "参数不能为空"),
    SYSTEM_TYPE_IS_ENDINFUN("1003", "系统来源类型未配置或未启用");

    private final String errcode;
    private final String description;

    ErrorType(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    /**
     * getCode and getErrcode return the same field.
     */
    public String getCode() {
        return errcode;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        // Renaming a constant changes this resource key, so translations stored under the old key
        // no longer match.
        return ResManager.loadKDString(description, "ErrorType_" + name(), "imc-bdm-common");
    }
}
