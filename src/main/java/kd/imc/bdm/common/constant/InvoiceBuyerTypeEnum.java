/*
 * Holds the buyer-type code that marks an invoice title as belonging to an individual person.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票抬头的购方类型
 */
public enum InvoiceBuyerTypeEnum {
    /** 个人 */
    person("2");

    private final String typeCode;

    InvoiceBuyerTypeEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
