package kd.imc.sim.common.dto.bgd.response;

/**
 * 报关单详情查询结果
 */
public class BgdDetailResponseDTO {

    /** 结果编码 */
    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
