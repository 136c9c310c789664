/*
 * Namespace for negative-bill matching constants; its nested enum holds a single status, match
 * success, coded "1".
 */
package kd.imc.sim.common.constant.table;

/**
 * 负数单据匹配常量
 */
public class MatchBillConstant {

    /**
     * The private constructor prevents instances.
     */
    private MatchBillConstant() {
    }

    /**
     * 匹配状态
     */
    public enum MatchStatusEnum {
        /** 匹配成功 */
        MATCH_SUCCESS("1");

        private final String code;

        MatchStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
