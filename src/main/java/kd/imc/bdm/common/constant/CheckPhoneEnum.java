/*
 * Holds the code of the default receiver-contact check setting, read through getCode.
 */
package kd.imc.bdm.common.constant;

/**
 * 收票人联系方式校验配置
 */
public enum CheckPhoneEnum {
    /** 默认：邮箱或手机号必填 */
    DEFAULT("0");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
