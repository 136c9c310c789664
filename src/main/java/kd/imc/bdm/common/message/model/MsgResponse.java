/*
 * Mutable holder for a message-service reply: an error code where 0000 means success, an error
 * text, and response data as a JSON string.
 */
package kd.imc.bdm.common.message.model;

/**
 * 开票服务消息响应：错误码（0000 成功）、错误信息、响应数据（JSON串）
 */
public class MsgResponse {
    /** 错误码 */
    private String errorCode;
    /** 错误信息 */
    private String errorMsg;
    /** 响应数据 */
    private String respData;

    /**
     * No default is set, so a new response has a null code rather than 0000.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }
}
