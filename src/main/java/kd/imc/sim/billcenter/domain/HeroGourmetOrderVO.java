/*
 * Models one restaurant bill: table and check identifiers, the opening employee, open, close and
 * void times, service charges, taxes, the bill total, line items, payments and an error object.
 * Values are set and read through plain accessors with no derived fields, so nothing here keeps
 * the total consistent with the item, charge, tax or payment lists. Only checkTotal is a
 * BigDecimal; the service charge total and all times are strings.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;
import java.util.List;

public class HeroGourmetOrderVO {

    // 台次号
    private String tableNumber;

    // 桌号描述
    private String tableName;

    // 帐单号
    private String checkNumber;

    // 开台员工编号
    private String openEmployeeCode;

    // 开台员工名字
    private String openEmployeeName;

    // 开台时间
    private String openTime;

    // 关台时间
    private String closeTime;

    // 作废时间
    private String voidTime;

    // 服务费总额
    private String serviceChargeTotal;

    // 服务费名目和金额
    private List<HeroGourmetServiceChargeVO> serviceCharge;

    // 营销税名目和金额(已抽成)
    private List<HeroGourmetTaxesVO> taxes;

    // 账单总金额
    private BigDecimal checkTotal;

    // 消费明细
    private List<HeroGourmetItemsVO> items;

    // 付款信息
    private List<HeroGourmetPaymentVO> payments;

    // 错误码+描述
    private HeroGourmetErrorVO error;

    /**
     * The error object sits beside the bill data rather than replacing it. Setting it clears no
     * other field, so a holder can carry both an error and bill values.
     */
    public HeroGourmetErrorVO getError() {
        return error;
    }

    public void setError(HeroGourmetErrorVO error) {
        this.error = error;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getOpenEmployeeCode() {
        return openEmployeeCode;
    }

    public void setOpenEmployeeCode(String openEmployeeCode) {
        this.openEmployeeCode = openEmployeeCode;
    }

    public String getOpenEmployeeName() {
        return openEmployeeName;
    }

    public void setOpenEmployeeName(String openEmployeeName) {
        this.openEmployeeName = openEmployeeName;
    }

    public String getOpenTime() {
        return openTime;
    }

    public void setOpenTime(String openTime) {
        this.openTime = openTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    /**
     * voidTime is plain text, and the class draws no conclusion from whether it is set.
     */
    public String getVoidTime() {
        return voidTime;
    }

    public void setVoidTime(String voidTime) {
        this.voidTime = voidTime;
    }

    /**
     * Unlike checkTotal, this returns text, so adding it to BigDecimal amounts needs parsing by
     * the caller.
     */
    public String getServiceChargeTotal() {
        return serviceChargeTotal;
    }

    public void setServiceChargeTotal(String serviceChargeTotal) {
        this.serviceChargeTotal = serviceChargeTotal;
    }

    /**
     * The list reference is stored and returned as is, so edits made through either side are seen
     * by the other, and a null list stays null.
     */
    public List<HeroGourmetServiceChargeVO> getServiceCharge() {
        return serviceCharge;
    }

    public void setServiceCharge(List<HeroGourmetServiceChargeVO> serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    /**
     * BigDecimal keeps decimal amounts exact, so a total such as 10.10 does not pick up binary
     * rounding error.
     */
    public BigDecimal getCheckTotal() {
        return checkTotal;
    }

    public void setCheckTotal(BigDecimal checkTotal) {
        this.checkTotal = checkTotal;
    }

    /**
     * Tax entries are kept apart from checkTotal; nothing here sums them into it.
     */
    public List<HeroGourmetTaxesVO> getTaxes() {
        return taxes;
    }

    public void setTaxes(List<HeroGourmetTaxesVO> taxes) {
        this.taxes = taxes;
    }

    public List<HeroGourmetItemsVO> getItems() {
        return items;
    }

    public void setItems(List<HeroGourmetItemsVO> items) {
        this.items = items;
    }

    public List<HeroGourmetPaymentVO> getPayments() {
        return payments;
    }

    public void setPayments(List<HeroGourmetPaymentVO> payments) {
        this.payments = payments;
    }
}
