/*
 * Lists bill status codes. notApproval is built from the AUDIT_SUCCESS and NO_APPROVAL_REQUIRED
 * codes, "C" and "D", so it changes when either code changes.
 */
package kd.imc.bdm.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    /** 暂存 */
    TEMP_SAVE("A"),
    /** 审核通过 */
    AUDIT_SUCCESS("C"),
    /** 无需审核 */
    NO_APPROVAL_REQUIRED("D");

    /** 不需再审批即可开票的状态 */
    public static final List<String> notApproval = Arrays.asList(AUDIT_SUCCESS.code, NO_APPROVAL_REQUIRED.code);

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
