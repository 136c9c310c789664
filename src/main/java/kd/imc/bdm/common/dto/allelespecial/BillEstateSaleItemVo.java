/*
 * Detail line for one location of a real-estate sale. The address is split into province, city and
 * detail parts, and the line carries an online-signed contract filing number plus the same tax,
 * amount and certificate fields as the sale-info record. Accessors are not symmetric: some fields
 * have only a getter and some only a setter.
 */
package kd.imc.bdm.common.dto.allelespecial;

import java.math.BigDecimal;

/**
 * 不动产销售：发生地明细
 */
public class BillEstateSaleItemVo {
    /** 不动产信息编号 */
    private String specialIndustryNumber;
    /** 不动产单元代码 */
    private String estateCode;
    /** 网签合同备案编号 */
    private String onLineContracteNo;
    /** 不动产地址（省） */
    private String provinceAdress;
    /** 不动产地址（市） */
    private String cityAdreess;
    /** 不动产详细地址 */
    private String detailAddress;
    /** 跨地市标志 */
    private String crossCitySign;
    /** 土地增值税项目编号 */
    private String landTaxNo;
    /** 核定计税价格 */
    private BigDecimal approvedPrice;
    /** 实际成交含税金额 */
    private BigDecimal actualTurnover;
    /** 房屋产权证书/不动产权证号 */
    private String estateId;
    /** 面积单位 */
    private String areaunit;

    /**
     * Only a getter is declared for this field and nothing here assigns it, so it stays null
     * unless it is filled without a setter.
     */
    public String getSpecialIndustryNumber() {
        return specialIndustryNumber;
    }

    public String getEstateCode() {
        return estateCode;
    }

    public void setEstateCode(String estateCode) {
        this.estateCode = estateCode;
    }

    /**
     * This setter has no matching getter in the class. Under the JavaBeans naming convention, the
     * property names come from accessor names as spelled (onLineContracteNo, provinceAdress,
     * cityAdreess), so renaming an accessor changes the property name.
     */
    public void setOnLineContracteNo(String onLineContracteNo) {
        this.onLineContracteNo = onLineContracteNo;
    }

    public String getProvinceAdress() {
        return provinceAdress;
    }

    public void setProvinceAdress(String provinceAdress) {
        this.provinceAdress = provinceAdress;
    }

    /**
     * cityAdreess can be written but not read through this class.
     */
    public void setCityAdreess(String cityAdreess) {
        this.cityAdreess = cityAdreess;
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

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    /**
     * approvedPrice and actualTurnover are write-only here. No getter is declared for either one.
     */
    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.approvedPrice = approvedPrice;
    }

    public void setActualTurnover(BigDecimal actualTurnover) {
        this.actualTurnover = actualTurnover;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }
}
