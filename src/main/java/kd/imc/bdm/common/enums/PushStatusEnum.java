/*
 * Single-constant enum that exposes the code "1" for the underway push status.
 */
package kd.imc.bdm.common.enums;

/**
 * 发票交付（邮件、短信）推送状态
 */
public enum PushStatusEnum {
    /** 推送中 */
    underway("1");

    private final String code;

    PushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
