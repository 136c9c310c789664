/*
 * Carries construction-service details for an invoice: an information number, the location as
 * region plus detailed address, a cross-city flag, the project name and the land appreciation tax
 * project number.
 */
package kd.imc.bdm.common.dto.allelespecial;

/**
 * 建筑服务信息
 */
public class BillBuildInfoVo {
    /** 建筑服务信息编号 */
    private String specialIndustryNumber;
    /** 建筑服务发生地（行政区划） */
    private String simpleAddress;
    /** 详细地址 */
    private String detailAddress;
    /** 跨地市标志 */
    private String crossCitySign;
    /** 建筑项目名称 */
    private String buildingName;
    /** 土地增值税项目编号 */
    private String landTaxNo;

    public String getSpecialIndustryNumber() {
        return specialIndustryNumber;
    }

    /**
     * simpleAddress holds only the administrative region and detailAddress the rest, so a full
     * location needs both.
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

    /**
     * The flag is a String rather than a boolean; an unset value is null, not false.
     */
    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }
}
