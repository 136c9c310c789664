/*
 * Validation type keyed by an int code, with a lookup that never returns null.
 */
package kd.imc.sim.common.constant;

/**
 * 校验类型：0-单据校验，1-开票校验(自动开票)
 */
public enum ValidTypeEnum {

    BILL(0),
    INVOICE(1);

    private final int code;

    ValidTypeEnum(int code) {
        this.code = code;
    }

    /**
     * An unknown code falls back to BILL, so 5 returns BILL.
     */
    public static ValidTypeEnum getValidTypeByCode(int code) {
        for (ValidTypeEnum type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return BILL;
    }
}
