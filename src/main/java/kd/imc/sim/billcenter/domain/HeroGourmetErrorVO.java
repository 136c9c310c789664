/*
 * Mutable pair of an error code and a message, both Strings and both null until set.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 餐饮系统的错误信息
 */
public class HeroGourmetErrorVO {

    /** 错误码 */
    private String code;
    /** 错误信息 */
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
