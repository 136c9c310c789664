/*
 * Holds the issue-type codes that tell blue invoices from red ones, read through getTypeCode.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票类型 0蓝票 1红票
 */
public enum IssueType {
    BLUE_INVOICE("0"),
    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
