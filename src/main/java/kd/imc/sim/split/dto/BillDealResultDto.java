/*
 * Outcome for one bill of a split request: success stays false unless set, and errorMsg holds the
 * reason for a failure. SMSERN adds one per input bill, in input order.
 */
package kd.imc.sim.split.dto;

/**
 * 单张单据的拆分结果
 */
public class BillDealResultDto {

    /** 是否拆分成功 */
    private boolean success;

    /** 失败原因 */
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
