/*
 * Maps each transport type to the string code that seat-class lookups compare against.
 */
package kd.imc.sim.common.enums;

/**
 * 旅客运输的交通工具类型
 */
public enum TransportTypeEnum {
    /** 飞机 */
    FLIGHT("1"),
    /** 火车 */
    TRAIN("2"),
    /** 船舶 */
    SHIP("3");

    private final String code;

    TransportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
