/*
 * Mutable holder for a single error message string, null until set.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 直销中台的错误信息
 */
public class CenterElectronicsErrorVO {

    /** 错误信息 */
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
