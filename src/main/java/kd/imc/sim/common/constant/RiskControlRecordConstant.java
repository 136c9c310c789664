/*
 * Namespace for risk-control record constants; its nested enum gives each execute action a numeric
 * code string from "1" to "4".
 */
package kd.imc.sim.common.constant;

/**
 * 风控记录常量
 */
public class RiskControlRecordConstant {

    /**
     * The private constructor keeps the outer class a pure namespace.
     */
    private RiskControlRecordConstant() {
    }

    /**
     * 执行动作
     */
    public enum ExecuteActionEnum {
        /** 录入 */
        EXECUTE_ACTION_ENTRY("1"),
        /** 确认 */
        EXECUTE_ACTION_CONFIRM("2"),
        /** 开票 */
        EXECUTE_ACTION_ISSUE("3"),
        /** 冲红 */
        EXECUTE_ACTION_REVERSAL("4");

        /**
         * Codes are strings, so compare them with equals, not as numbers.
         */
        private final String code;

        ExecuteActionEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
