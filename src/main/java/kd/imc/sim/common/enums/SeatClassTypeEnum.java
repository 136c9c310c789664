/*
 * Lists passenger-transport seat classes, each tied to one transport type and a display name, and
 * filters them by the transport type's code.
 */
package kd.imc.sim.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 旅客运输的座位等级，按交通工具类型划分
 */
public enum SeatClassTypeEnum {
    FLIGHT_FIRST(TransportTypeEnum.FLIGHT, "头等舱"),
    FLIGHT_BUSINESS(TransportTypeEnum.FLIGHT, "商务舱"),
    FLIGHT_ECONOMY(TransportTypeEnum.FLIGHT, "经济舱"),
    TRAIN_BUSINESS(TransportTypeEnum.TRAIN, "商务座"),
    TRAIN_FIRST(TransportTypeEnum.TRAIN, "一等座"),
    TRAIN_SECOND(TransportTypeEnum.TRAIN, "二等座"),
    TRAIN_HARD_SEAT(TransportTypeEnum.TRAIN, "硬座"),
    TRAIN_SOFT_SEAT(TransportTypeEnum.TRAIN, "软座"),
    TRAIN_HARD_SLEEPER(TransportTypeEnum.TRAIN, "硬卧"),
    TRAIN_SOFT_SLEEPER(TransportTypeEnum.TRAIN, "软卧"),
    TRAIN_NO_SEAT(TransportTypeEnum.TRAIN, "无座"),
    SHIP_FIRST(TransportTypeEnum.SHIP, "一等舱"),
    SHIP_SECOND(TransportTypeEnum.SHIP, "二等舱"),
    SHIP_THIRD(TransportTypeEnum.SHIP, "三等舱");

    private final TransportTypeEnum transportType;
    private final String seatClassName;

    SeatClassTypeEnum(TransportTypeEnum transportType, String seatClassName) {
        this.transportType = transportType;
        this.seatClassName = seatClassName;
    }

    /**
     * 按交通工具类型编码取可用的座位等级名称
     */
    public static List<String> getSeatClassNameByCode(String transportTypeCode) {
        // Scans every constant in declaration order and keeps the names whose transport type code
        // equals the argument; code "2" yields the eight train names, while an unknown or null
        // code yields an empty list rather than null.
        List<String> names = new ArrayList<>();
        for (SeatClassTypeEnum seatClass : values()) {
            if (seatClass.transportType.getCode().equals(transportTypeCode)) {
                names.add(seatClass.seatClassName);
            }
        }
        return names;
    }
}
