/*
 * Defines the comma-separated field list for loading goods-code records, plus two lookup enums.
 * SourceTypeEnum names the source type of goods-code mapping rows. PushMatchRulesEnum names the
 * rules used to match bills at push time, and each rule carries the source type of the rows it
 * matches against.
 */
package kd.imc.bdm.common.constant.table;

import org.apache.commons.lang3.StringUtils;

/**
 * 商品编码（bdm_goods_info）常量
 */
public class GoodsInfoConstant {

    /** 加载商品编码时取的字段 */
    public static final String SELECT_PROPERTIES = "id,number,name,simplename,specifications,unit,taxrate,price,prices,"
            + "isinclusive,privilegeflag,privilegetype,taxcode,ctrlstrategy,priority,filter_tag,"
            + "bdm_goods_info_item,sourcetype,material_no,material_name,material_modelnum,materialtype,"
            + "modelnum_code,modelnum_rate,expenseitem,baseunit";

    /**
     * 商品编码映射行的来源类型
     */
    public enum SourceTypeEnum {
        /** 物料 */
        MATERIAL("0"),
        /** 物料分类 */
        MATERIAL_TYPE("1"),
        /** 商品名称 */
        GOODS_NAME("2"),
        /** 费用项目 */
        EXPENSE_ITEM("3");

        private final String code;

        SourceTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Scans for an exact code match; null or an unknown code returns null, so a caller gets no
         * type rather than an exception.
         */
        public static SourceTypeEnum getValueByCode(String code) {
            for (SourceTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 单据推送时的商品编码匹配规则，sourceType 为按此规则匹配的映射行来源类型
     */
    public enum PushMatchRulesEnum {
        /** 物料编码、物料名称（默认） */
        DEFAULT_MATERIAL("0", "0"),
        /** 物料分类 */
        MATERIAL_TYPE("1", "1"),
        /** 商品名称、规格型号 */
        GOODS_NAME("2", "2"),
        /** 费用项目 */
        EXPENSE_ITEM("3", "3"),
        /** 源单物料名称（按单号对应，不批量匹配） */
        SOURCE_MATERIAL_NAME("4", "0");

        private final String code;
        /**
         * Only in SOURCE_MATERIAL_NAME, rule "4", does the rule code differ from the source type:
         * it matches against material rows, source type "0", as the default rule does.
         */
        private final String sourceType;

        PushMatchRulesEnum(String code, String sourceType) {
            this.code = code;
            this.sourceType = sourceType;
        }

        public String getCode() {
            return code;
        }

        public String getSourceType() {
            return sourceType;
        }

        /** 未设置规则时按默认规则 */
        public static PushMatchRulesEnum getValueByCode(String code) {
            // A null, empty or whitespace-only code gives DEFAULT_MATERIAL, but a non-blank
            // unknown code such as "9" falls through to null.
            if (StringUtils.isBlank(code)) {
                return DEFAULT_MATERIAL;
            }
            for (PushMatchRulesEnum rule : values()) {
                if (rule.code.equals(code)) {
                    return rule;
                }
            }
            return null;
        }
    }
}
