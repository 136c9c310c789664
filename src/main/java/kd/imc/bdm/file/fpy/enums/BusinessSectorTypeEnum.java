/*
 * Maps enterprise industry-nature names to their code strings. getValue returns the code, e.g.
 * "05", for comparison with a stored qyhyxzdm value.
 */
package kd.imc.bdm.file.fpy.enums;

/**
 * 企业行业性质代码（qyhyxzdm）
 */
public enum BusinessSectorTypeEnum {
    /** 住房租赁企业 */
    HOUSING_LEASING_COMPANIES("05");

    private final String value;

    BusinessSectorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
