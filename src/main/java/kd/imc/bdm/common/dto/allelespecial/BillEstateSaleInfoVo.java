/*
 * Mutable holder for one real-estate sale record on a bill: identifiers, address parts, cross-city
 * flag, land VAT project number, the two money amounts, certificate number and area unit. No field
 * is validated, and each one stays null until it is assigned.
 */
package kd.imc.bdm.common.dto.allelespecial;

import java.math.BigDecimal;

/**
 * 不动产销售信息
 */
public class BillEstateSaleInfoVo {
    /** 不动产信息编号 */
    private String specialIndustryNumber;
    /** 不动产地址（行政区划） */
    private String simpleAddress;
    /** 不动产单元代码 */
    private String estateCode;
    /** 详细地址 */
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
     * No method in this class assigns specialIndustryNumber, so through these accessors it can
     * only be read.
     */
    public String getSpecialIndustryNumber() {
        return specialIndustryNumber;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getEstateCode() {
        return estateCode;
    }

    public void setEstateCode(String estateCode) {
        this.estateCode = estateCode;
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
     * Both money fields are BigDecimal so that amounts keep their exact decimal scale. They are
     * null until set, so callers that compare or add them must handle null first.
     */
    public BigDecimal getApprovedPrice() {
        return approvedPrice;
    }

    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.approvedPrice = approvedPrice;
    }

    public BigDecimal getActualTurnover() {
        return actualTurnover;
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
