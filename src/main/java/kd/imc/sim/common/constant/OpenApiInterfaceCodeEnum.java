/*
 * Interface codes for the open API.
 */
package kd.imc.sim.common.constant;

/**
 * 开放接口编码
 */
public enum OpenApiInterfaceCodeEnum {

    /** 单据推送 */
    BILL_PUSH("BILL_PUSH"),
    /** 数电开票 */
    ALLE_INVOICE_OPEN("ALLE_INVOICE_OPEN"),
    /** 数电红冲 */
    ALLE_INVOICE_RED("ALLE_INVOICE_RED");

    /**
     * Each constant's code string is identical to its own name, so getCode() returns the same text
     * as name().
     */
    private final String code;

    OpenApiInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
