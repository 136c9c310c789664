/*
 * Flat record of nine String fields describing one order entry, filled and read through plain
 * getter and setter pairs. Dates and codes are held as raw text, so no format, range or null check
 * happens here, and any parsing is left to the caller. Instances are collected in the Datas list
 * of DaoKongResultVO.
 */
package kd.imc.sim.billcenter.domain;

public class DaoKongOrderInfo {

    /**
     * This is the only field declared above the accessors without a Javadoc line; like the others,
     * it starts as null.
     */
    private String location;

    /**
     * checkNumber
     */
    private String checkNumber;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    /**
     * businessDate and the other fields read by the accessors below are declared at the end of the
     * class. Java lets methods use fields declared later, so that order has no effect.
     */
    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getSysSource() {
        return sysSource;
    }

    public void setSysSource(String sysSource) {
        this.sysSource = sysSource;
    }

    public String getExtractedCode() {
        return extractedCode;
    }

    public void setExtractedCode(String extractedCode) {
        this.extractedCode = extractedCode;
    }

    /**
     * Returns the stored text rather than a parsed date, so any date arithmetic needs parsing by
     * the caller.
     */
    public String getExtractedDate() {
        return extractedDate;
    }

    public void setExtractedDate(String extractedDate) {
        this.extractedDate = extractedDate;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * The order number is a String, so leading zeros are kept and no numeric range applies.
     */
    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public String getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(String orderSource) {
        this.orderSource = orderSource;
    }

    /**
     * businessDate
     */
    private String businessDate;

    /**
     * sysSource
     */
    private String sysSource;

    /**
     * extractedCode
     */
    private String extractedCode;

    /**
     * extractedDate
     */
    private String extractedDate;

    /**
     * orderType
     */
    private String orderType;

    /**
     * orderNo
     */
    private String orderNo;

    /**
     * districtCode
     */
    private String districtCode;

    /**
     * orderSource
     */
    private String orderSource;

}
