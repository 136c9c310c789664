/*
 * Carries real estate operating-lease details: an information number, the location as region plus
 * detailed address, a cross-city flag, the property certificate number, the area unit, and the
 * lease start and end.
 */
package kd.imc.bdm.common.dto.allelespecial;

/**
 * 不动产经营租赁信息
 */
public class BillEstateLeaseInfoVo {
    /** 不动产信息编号 */
    private String specialIndustryNumber;
    /** 不动产地址（行政区划） */
    private String simpleAddress;
    /** 详细地址 */
    private String detailAddress;
    /** 跨地市标志 */
    private String crossCitySign;
    /** 房屋产权证书/不动产权证号 */
    private String estateId;
    /** 面积单位 */
    private String areaunit;
    /** 租赁期起 */
    private String startLeaseDate;
    /** 租赁期止 */
    private String endLeaseDate;

    public String getSpecialIndustryNumber() {
        return specialIndustryNumber;
    }

    /**
     * As with building info, the region and the detailed address are separate fields that together
     * give the full location.
     */
    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    /**
     * The area unit is free text; this class does not check it against any code list.
     */
    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    /**
     * Lease start and end are plain strings; nothing here parses them or checks that the start is
     * not after the end.
     */
    public String getStartLeaseDate() {
        return startLeaseDate;
    }

    public String getEndLeaseDate() {
        return endLeaseDate;
    }
}
