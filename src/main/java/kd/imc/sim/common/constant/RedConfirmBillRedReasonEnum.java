/*
 * Links each red-reversal reason's two-digit confirmation-bill code to its one-digit bill code,
 * and looks up the first from the second.
 */
package kd.imc.sim.common.constant;

/**
 * 红字确认单冲红原因：code 为红字确认单的编码，billCode 为单据上的编码
 */
public enum RedConfirmBillRedReasonEnum {

    /** 开票有误 */
    INVOICE_ERR("01", "1"),
    /** 销货退回 */
    SALES_RETURN("02", "2"),
    /** 服务中止 */
    SERVICE_STOP("03", "3"),
    /** 销售折让 */
    SALES_DISCOUNTS("04", "4");

    private final String code;
    private final String billCode;

    RedConfirmBillRedReasonEnum(String code, String billCode) {
        this.code = code;
        this.billCode = billCode;
    }

    public String getCode() {
        return code;
    }

    public String getBillCode() {
        return billCode;
    }

    /**
     * Scans the constants in declaration order and returns the first match, so "3" gives "03". An
     * unknown bill code, or null, matches nothing and yields null, so callers must handle a null
     * result.
     */
    public static String getCodeByBillCode(String billCode) {
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.billCode.equals(billCode)) {
                return reason.code;
            }
        }
        return null;
    }
}
