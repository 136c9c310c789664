/*
 * Mutable holder for one validation failure message, with a plain getter and setter.
 */
package kd.imc.sim.common.dto;

/**
 * 校验失败信息
 */
public class ErrorMsgDTO {

    /** 失败信息 */
    private String failmsg;

    public String getFailmsg() {
        return failmsg;
    }

    public void setFailmsg(String failmsg) {
        this.failmsg = failmsg;
    }
}
