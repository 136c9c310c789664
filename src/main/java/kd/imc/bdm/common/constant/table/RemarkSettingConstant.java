/*
 * Holds two coded value sets for remark settings. RemarkType says whether a remark applies to the
 * whole invoice or to one line; SplitType says how an over-long remark is cut. Both values are
 * read through getValue.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 备注设置常量
 */
public class RemarkSettingConstant {

    /** 备注类型 remarktype */
    public enum RemarkType {
        /** 发票备注 */
        INVOICE_REMARK("1"),
        /** 行备注 */
        LINE_REMARK("2");

        private final String value;

        RemarkType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** 超长处理方式 */
    public enum SplitType {
        /** 按长度截取 */
        SPLIT_BY_LENGTH("1");

        private final String value;

        SplitType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
