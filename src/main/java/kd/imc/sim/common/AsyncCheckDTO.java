/*
 * Holds one pass/fail flag, which stays false until setSuccess(true) is called.
 */
package kd.imc.sim.common;

/**
 * 异步导入校验结果
 */
public class AsyncCheckDTO {

    /** 校验是否通过 */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
