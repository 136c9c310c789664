/*
 * Holds the business codes that tag open-API callbacks; getCode reads the stored field, whose text
 * is the same as the constant name.
 */
package kd.imc.bdm.common.constant;

/**
 * 开放接口回调的业务编码
 */
public enum OpenApiCallbackInterfaceCodeEnum {
    /** 开票结果回调 */
    INVOICE_OPEN("INVOICE_OPEN"),
    /** 发票补录回调 */
    INVOICE_FILL_IN("INVOICE_FILL_IN");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
