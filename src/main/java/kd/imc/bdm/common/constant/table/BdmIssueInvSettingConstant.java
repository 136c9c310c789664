/*
 * Holds the values of the issuing setting that decides what happens to an over-long field: it is
 * cut and split, or a hint is shown.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票设置常量
 */
public class BdmIssueInvSettingConstant {

    /** 字段超长时的处理方式 fieldtolong */
    public enum FieldToLongValueEnum {
        /** 超长截断拆分 */
        TO_LONG_SPLIT("1"),
        /** 超长提示 */
        TO_LONG_HINT("2");

        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
