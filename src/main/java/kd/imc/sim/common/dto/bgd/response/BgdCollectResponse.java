/*
 * Reports the outcome of a declaration collection run: a result code and message, plus counts of
 * declarations added, updated and failed. The counts are ints, so any count never set stays 0, and
 * only setters exist here.
 */
package kd.imc.sim.common.dto.bgd.response;

/**
 * 报关单采集结果
 */
public class BgdCollectResponse {

    /** 结果编码 */
    private String errorCode;
    /** 结果信息 */
    private String errorMsg;
    /** 新增条数 */
    private int newBgdNums;
    /** 更新条数 */
    private int updateNums;
    /** 失败条数 */
    private int failedBgdNums;

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setNewBgdNums(int newBgdNums) {
        this.newBgdNums = newBgdNums;
    }

    public void setUpdateNums(int updateNums) {
        this.updateNums = updateNums;
    }

    public void setFailedBgdNums(int failedBgdNums) {
        this.failedBgdNums = failedBgdNums;
    }
}
