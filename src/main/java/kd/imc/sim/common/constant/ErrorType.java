/*
 * Fixed error entries for the bill interface, each pairing a four-digit code string with a
 * description text.
 */
package kd.imc.sim.common.constant;

/**
 * 单据中心接口错误类型
 */
public enum ErrorType {

    FAIL("9999", "处理失败"),
    /**
     * The description carries one %s placeholder, so it is meant to be filled through
     * String.format with one argument, such as the system code.
     */
    PARAM_IS_NULL("1001", "参数不能为空，系统编码：%s"),
    SYSTEM_TYPE_IS_ENDINFUN("1002", "系统来源未配置实现类");

    private final String errcode;
    private final String description;

    ErrorType(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }
}
