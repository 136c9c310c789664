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

    public int getNewBgdNums() {
        return newBgdNums;
    }

    public void setNewBgdNums(int newBgdNums) {
        this.newBgdNums = newBgdNums;
    }

    public int getUpdateNums() {
        return updateNums;
    }

    public void setUpdateNums(int updateNums) {
        this.updateNums = updateNums;
    }

    public int getFailedBgdNums() {
        return failedBgdNums;
    }

    public void setFailedBgdNums(int failedBgdNums) {
        this.failedBgdNums = failedBgdNums;
    }
}
