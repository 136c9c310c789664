/*
 * Lists the red-reversal reasons by code and can return all of their codes at once.
 */
package kd.imc.bdm.common.constant.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据红冲原因
 */
public enum RedReasonEnum {
    /** 开票有误 */
    INVOICE_ERR("1"),
    /** 销货退回 */
    SALES_RETURN("2"),
    /** 服务中止 */
    SERVICE_STOP("3"),
    /** 销售折让 */
    SALES_DISCOUNTS("4");

    private final String typeCode;

    RedReasonEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Builds a new mutable list on each call, sized to the number of constants and in declaration
     * order: ["1", "2", "3", "4"].
     */
    public static List<String> getAllTypeCode() {
        List<String> codes = new ArrayList<>(values().length);
        for (RedReasonEnum reason : values()) {
            codes.add(reason.typeCode);
        }
        return codes;
    }
}
