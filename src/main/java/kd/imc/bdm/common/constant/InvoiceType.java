/*
 * Relates each system invoice type code to its name and to the codes that other systems use for
 * the same type. Private helpers find a constant by system code or by base-data code through a
 * linear scan. The public lookups return one column of the match, or null when nothing matches;
 * getInvoiceDescription returns an empty string instead, for display. blueTypeToAllEType and
 * checkIsTaxInvoice sort a system code into the fully digital types or the tax-control types.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票类型：系统编码、名称、发票种类基础资料编码、税控(航信)编码、乐企票种代码、收票查验票种代码
 */
public enum InvoiceType {
    /**
     * typeCode and baseCode values differ from row to row, but the lqpt column repeats 01, 02 and
     * 03, so that column alone cannot identify a type.
     */
    PAPER_SPECIAL_INVOICE("004", "增值税专用发票", "01", "0", "01", "01"),
    PAPER_NOMAL_INVOICE("007", "增值税普通发票", "04", "2", "02", "04"),
    PAPER_VEHICLE_INVOICE("005", "机动车销售统一发票", "03", "12", "03", "03"),
    PAPER_VOLUME_INVOICE("025", "增值税普通发票（卷票）", "11", "41", "02", "11"),
    ELECTRICAL_NORMAL_INVOICE("026", "增值税电子普通发票", "10", "51", "02", "10"),
    ELECTRICAL_SPECIAL_INVOICE("028", "增值税电子专用发票", "08", "61", "01", "08"),
    ALL_E_SPECIAL("081", "电子发票（增值税专用发票）", "81", "81", "01", "81"),
    ALL_E_NORMAL("082", "电子发票（普通发票）", "82", "82", "02", "82"),
    ALL_E_VEHICLE_NORMAL("085", "机动车发票（数电纸票）", "85", "85", "03", "85");

    private final String typeCode;
    private final String description;
    private final String baseCode;
    private final String typeCodeHx;
    private final String lqptCode;
    private final String rimLqptCode;

    /**
     * The argument order is system code, name, base code, tax-control code, lqpt code, then rim
     * lqpt code; swapping two arguments changes what the lookups return.
     */
    InvoiceType(String typeCode, String description, String baseCode, String typeCodeHx, String lqptCode, String rimLqptCode) {
        this.typeCode = typeCode;
        this.description = description;
        this.baseCode = baseCode;
        this.typeCodeHx = typeCodeHx;
        this.lqptCode = lqptCode;
        this.rimLqptCode = rimLqptCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        return description;
    }

    public String getBaseCode() {
        return baseCode;
    }

    public String getTypeCodeHx() {
        return typeCodeHx;
    }

    public String getLqptCode() {
        return lqptCode;
    }

    /**
     * Returns the first constant whose typeCode equals the argument; equals is called on the
     * constant's field, so a null argument gives null rather than an exception.
     */
    private static InvoiceType byTypeCode(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The same scan by base-data code; for example "82" resolves to ALL_E_NORMAL and an unknown
     * code resolves to null.
     */
    private static InvoiceType byBaseCode(String baseCode) {
        for (InvoiceType type : values()) {
            if (type.baseCode.equals(baseCode)) {
                return type;
            }
        }
        return null;
    }

    /** 发票类型名称，未知类型返回null */
    public static String getDescription(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? null : type.description;
    }

    /** 发票类型名称，未知类型返回空串（界面显示用） */
    public static String getInvoiceDescription(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? "" : type.description;
    }

    /** 税控(航信)发票种类编码 */
    public static String getTypeCodeHx(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? null : type.typeCodeHx;
    }

    /** 发票种类基础资料编码转系统发票类型 */
    public static String getInvoiceTypeCodeByBaseCode(String baseCode) {
        InvoiceType type = byBaseCode(baseCode);
        return type == null ? null : type.typeCode;
    }

    /**
     * Gives the same result as getInvoiceTypeCodeByBaseCode; for example "01" gives "004".
     */
    public static String getTypeCodeByBase(String baseCode) {
        return getInvoiceTypeCodeByBaseCode(baseCode);
    }

    /** 收票(乐企)查验接口的发票类型代码 */
    public static String getRimLqptCodeByTypeCode(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? null : type.rimLqptCode;
    }

    /** 蓝票类型对应的数电红票类型：专票对应数电专票，其余对应数电普票 */
    public static String blueTypeToAllEType(String blueTypeCode) {
        // Only "004", "028" and "081" map to "081"; every other input, including unknown codes and
        // null, maps to "082". For example "026" gives "082".
        if (PAPER_SPECIAL_INVOICE.typeCode.equals(blueTypeCode) || ELECTRICAL_SPECIAL_INVOICE.typeCode.equals(blueTypeCode)
                || ALL_E_SPECIAL.typeCode.equals(blueTypeCode)) {
            return ALL_E_SPECIAL.typeCode;
        }
        return ALL_E_NORMAL.typeCode;
    }

    /** 是否税控发票（非数电票） */
    public static boolean checkIsTaxInvoice(String typeCode) {
        // Returns false for unknown codes and for 081, 082 and 085, and true for the six remaining
        // types, such as "004".
        InvoiceType type = byTypeCode(typeCode);
        return type != null && type != ALL_E_SPECIAL && type != ALL_E_NORMAL && type != ALL_E_VEHICLE_NORMAL;
    }
}
