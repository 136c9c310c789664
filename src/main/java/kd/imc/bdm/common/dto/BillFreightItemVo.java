/*
 * Holds one goods-transport service line: start place, end place, vehicle type, vehicle plate and
 * the goods carried. This class declares only setters, which store the five strings exactly as
 * given, with no checks.
 */
package kd.imc.bdm.common.dto;

/**
 * 货物运输服务明细
 */
public class BillFreightItemVo {
    /** 起运地 */
    private String startPlace;
    /** 到达地 */
    private String endPlace;
    /** 运输工具种类 */
    private String transportType;
    /** 运输工具牌号 */
    private String licensePlate;
    /** 运输货物名称 */
    private String transportGoods;

    public void setStartPlace(String startPlace) {
        this.startPlace = startPlace;
    }

    public void setEndPlace(String endPlace) {
        this.endPlace = endPlace;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public void setTransportGoods(String transportGoods) {
        this.transportGoods = transportGoods;
    }
}
