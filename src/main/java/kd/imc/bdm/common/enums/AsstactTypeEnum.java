/*
 * Maps the base-data entity identifier of a counterparty to its type. The identifier is used only
 * for lookup, since no getter exposes it.
 */
package kd.imc.bdm.common.enums;

/**
 * 往来类型：编码为往来单位的基础资料标识
 */
public enum AsstactTypeEnum {
    /** 客户 */
    CUSTOMERS("bd_customer"),
    /** 供应商 */
    SUPPLIER("bd_supplier");

    private final String code;

    AsstactTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Linear scan with an exact, case-sensitive match. A null or unknown code returns null without
     * throwing, because equals is called on the constant's own non-null code.
     */
    public static AsstactTypeEnum getByCode(String code) {
        for (AsstactTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
