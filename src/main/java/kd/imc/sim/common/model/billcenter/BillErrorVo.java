/*
 * Bill-center error data: BillVo plus a message and counts. The counts are primitive ints, so a
 * count that was never set reads as 0 rather than null.
 */
package kd.imc.sim.common.model.billcenter;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 单据中心返回给页面的错误信息
 */
public class BillErrorVo extends BillVo {

    /** 错误信息 */
    private String errorMsg;
    /** 失败条数 */
    private int failNum;
    /** 成功条数 */
    private int successNum;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }
}
