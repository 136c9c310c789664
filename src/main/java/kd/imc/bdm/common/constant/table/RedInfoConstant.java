/*
 * Recognises the approved status of a red information sheet and lists the codes for who applied
 * for it.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 红字信息表（sim_red_info）常量
 */
public class RedInfoConstant {

    /** 信息表状态：审核通过 */
    private static final String INFO_STATUS_AUDIT_SUCCESS = "TZD0000";

    /**
     * Compares against the approved status code exactly; null or any other status returns false.
     */
    public static boolean isAuditSuccess(String infoStatus) {
        return INFO_STATUS_AUDIT_SUCCESS.equals(infoStatus);
    }

    /**
     * 申请方
     */
    public enum ApplicantEnum {
        /** 购方已抵扣 */
        BUYERDEDUCTED("0"),
        /** 购方未抵扣 */
        BUYERNODEDUCTED("1"),
        /** 销方 */
        SALER("2");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
