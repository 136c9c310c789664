/*
 * Maps the time-unit code of a risk-control check scope, days or months, to its enum constant.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 风控配置（bdm_risk_control_config）常量
 */
public class RiskControlConfigConstant {

    /** 检查范围的时间单位 */
    public enum ScopeUnitEnum {
        /** 天 */
        SCOPE_UNIT_DAY("1"),
        /** 月 */
        SCOPE_UNIT_MONTH("2");

        private final String code;

        ScopeUnitEnum(String code) {
            this.code = code;
        }

        /**
         * Scans for an exact code match; null or an unknown code such as "3" returns null.
         */
        public static ScopeUnitEnum getScopeUnitEnumByCode(String code) {
            for (ScopeUnitEnum unit : values()) {
                if (unit.code.equals(code)) {
                    return unit;
                }
            }
            return null;
        }
    }
}
