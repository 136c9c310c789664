/*
 * Two issue states, "0" for not issued and "1" for issued, each exposed as a string code through
 * getStatusCode.
 */
package kd.imc.sim.common.constant;

/**
 * 原始单关联单据的开票状态
 */
public enum BillIssueStatus {

    NOT_ISSUE("0"),
    ISSUE_SUCCESS("1");

    private final String statusCode;

    BillIssueStatus(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
