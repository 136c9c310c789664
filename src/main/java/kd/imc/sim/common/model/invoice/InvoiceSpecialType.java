/*
 * Classifies special business types of all-electronic invoices and converts between code families.
 * Three private sets back the static predicates, which match exact strings, so null or unknown
 * input gives false. The nested enum pairs each type's all-electronic code with its lqCode, an
 * optional tax-control code and a description. Its static lookups scan all constants in
 * declaration order, and each has its own fallback when nothing matches.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 数电发票特定业务类型
 */
public class InvoiceSpecialType {

    /** 数电特定业务类型(含02收购) */
    private static final Set<String> ALL_ELE_SPECIAL_TYPES = new HashSet<>(Arrays.asList(
            "E01", "E03", "E04", "E05", "E06", "E07", "E09", "E12", "E14", "E18", "02"));

    /** 允许合并明细的特定业务类型 */
    private static final Set<String> ALL_ELE_SPECIAL_MERGE = new HashSet<>(Arrays.asList("E01", "E12", "E18"));

    /** 只有一行地址信息的特定业务类型(建筑服务、不动产销售、不动产经营租赁) */
    private static final Set<String> ALL_ELE_SPECIAL_ONE_ROW = new HashSet<>(Arrays.asList("E03", "E05", "E06"));

    private InvoiceSpecialType() {
    }

    /**
     * The set includes "02" as well as the E-codes, so "02" passes here although the enum has no
     * constant for it.
     */
    public static boolean allEleSpecialType(String specialType) {
        return ALL_ELE_SPECIAL_TYPES.contains(specialType);
    }

    public static boolean allEleSpecialMerge(String specialType) {
        return ALL_ELE_SPECIAL_MERGE.contains(specialType);
    }

    public static boolean allEleSpecialOneRow(String specialType) {
        return ALL_ELE_SPECIAL_ONE_ROW.contains(specialType);
    }

    /**
     * 特定业务类型：code 为数电编码，lqCode 为乐企特定要素类型代码
     */
    public enum InvoiceSpecialTypeEnum {
        OIL("E01", "01", "08", "成品油"),
        BUILD("E03", "03", null, "建筑服务"),
        FREIGHT("E04", "04", null, "货物运输"),
        ESTATE_SALE("E05", "05", null, "不动产销售"),
        ESTATE_LEASE("E06", "06", null, "不动产经营租赁"),
        VEHICLE_VESSEL_TAX("E07", "07", null, "代收车船税"),
        TRAVELER("E09", "09", null, "旅客运输"),
        AGRICULTURE("E12", "12", null, "自产农产品销售"),
        MOTOR_VEHICLE("E14", "14", null, "机动车"),
        TOBACCO("E18", "18", "11", "卷烟");

        private final String code;
        private final String lqCode;
        /** 税控发票的特殊票种编码 */
        private final String taxControlCode;
        private final String description;

        InvoiceSpecialTypeEnum(String code, String lqCode, String taxControlCode, String description) {
            this.code = code;
            this.lqCode = lqCode;
            this.taxControlCode = taxControlCode;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        /**
         * Returns "" rather than null when no constant has the code, so callers can test the
         * result with isEmpty.
         */
        public static String getDescriptionByCode(String code) {
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type.description;
                }
            }
            return "";
        }

        /** 发票上的特殊票种转为数电特定业务类型：税控票种(08成品油、11卷烟)转为数电编码，其余原样返回 */
        public static String getCodeBySpecialType(String specialType) {
            // A constant matches either by its own code or by its non-null taxControlCode. So "08"
            // returns "E01", "11" returns "E18", and an E-code returns itself. Anything else,
            // including "02" and null, comes back unchanged.
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.code.equals(specialType) || (type.taxControlCode != null && type.taxControlCode.equals(specialType))) {
                    return type.code;
                }
            }
            return specialType;
        }

        /** 乐企特定要素类型代码转本系统编码 */
        public static String getCodeByLqCode(String lqCode) {
            // Every constant has a non-null lqCode, so equals can be called on it. An unknown or
            // null argument yields "".
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.lqCode.equals(lqCode)) {
                    return type.code;
                }
            }
            return "";
        }

        /** 本系统编码转乐企特定要素类型代码 */
        public static String getLqCodeBySpecialType(String specialType) {
            // Unlike the lqCode-to-code lookup, an unmatched code here yields null. For example,
            // both "02" and "08" give null, because no constant's code equals them.
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.code.equals(specialType)) {
                    return type.lqCode;
                }
            }
            return null;
        }
    }
}
