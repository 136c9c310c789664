/*
 * Unchecked exception carrying an error code and a message. It can be built from explicit values,
 * from a message alone with the FAIL code 9999, or from an ErrorType whose localized description
 * becomes the message.
 */
package kd.imc.bdm.common.message.exception;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 业务处理异常：错误码 + 错误信息
 */
public class MsgException extends RuntimeException {

    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorMsg) {
        this(ErrorType.FAIL.getCode(), errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        // Passing the message to super makes getMessage match getErrorMsg.
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public MsgException(ErrorType errorType) {
        this(errorType.getErrcode(), errorType.getDescription());
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
