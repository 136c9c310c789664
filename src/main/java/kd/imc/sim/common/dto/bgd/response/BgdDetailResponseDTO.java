/*
 * Holds the result of a customs declaration detail query: a result code and message, the export
 * date, the transaction mode and currency, the freight, insurance and miscellaneous charges, and
 * the goods lines. Each charge comes as a mark, a value and a currency code, and the mark says how
 * the value is read. Fields start null, and nothing here ties errorCode to which other fields are
 * filled, so read the charges and items defensively.
 */
package kd.imc.sim.common.dto.bgd.response;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 报关单详情查询结果，字段名与报关单（sim_declaration_bill）字段对应
 */
public class BgdDetailResponseDTO {

    /** 结果编码 */
    private String errorCode;
    /** 结果信息 */
    private String errorMsg;
    /** 出口日期 */
    private Date ieDate;
    /** 成交方式名称(FOB/C&F/CIF) */
    private String transModeName;
    /** 成交币制代码 */
    private String tradeCurrCode;
    /** 运费标记(1-率 2-单价 3-总价) */
    private String feeMark;
    /** 运费/率 */
    private BigDecimal feeRate;
    /** 运费币制代码 */
    private String feeCurrCode;
    /** 保费标记(1-率 3-总价) */
    private String insurMark;
    /** 保费/率 */
    private BigDecimal insurRate;
    /** 保费币制代码 */
    private String insurCurrCode;
    /** 杂费标记(1-率 3-总价) */
    private String otherMark;
    /** 杂费/率 */
    private BigDecimal otherRate;
    /** 杂费币制代码 */
    private String otherCurrCode;
    /** 商品明细 */
    private List<BgdDetailItemDTO> items;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Date is mutable and held by reference, so a caller that later changes the Date it passed
     * also changes this field.
     */
    public Date getIeDate() {
        return ieDate;
    }

    public void setIeDate(Date ieDate) {
        this.ieDate = ieDate;
    }

    public String getTransModeName() {
        return transModeName;
    }

    public void setTransModeName(String transModeName) {
        this.transModeName = transModeName;
    }

    public String getTradeCurrCode() {
        return tradeCurrCode;
    }

    public void setTradeCurrCode(String tradeCurrCode) {
        this.tradeCurrCode = tradeCurrCode;
    }

    /**
     * Per the field comment, feeMark "1" reads feeRate as a rate, "2" as a unit price and "3" as a
     * total; for example, feeMark "3" with feeRate 500 means 500 in feeCurrCode. Marks are
     * strings, so compare them with equals.
     */
    public String getFeeMark() {
        return feeMark;
    }

    public void setFeeMark(String feeMark) {
        this.feeMark = feeMark;
    }

    public BigDecimal getFeeRate() {
        return feeRate;
    }

    public void setFeeRate(BigDecimal feeRate) {
        this.feeRate = feeRate;
    }

    public String getFeeCurrCode() {
        return feeCurrCode;
    }

    public void setFeeCurrCode(String feeCurrCode) {
        this.feeCurrCode = feeCurrCode;
    }

    /**
     * The insurance and miscellaneous marks list only 1 and 3, rate or total, with no unit price
     * option of the kind freight has.
     */
    public String getInsurMark() {
        return insurMark;
    }

    public void setInsurMark(String insurMark) {
        this.insurMark = insurMark;
    }

    public BigDecimal getInsurRate() {
        return insurRate;
    }

    public void setInsurRate(BigDecimal insurRate) {
        this.insurRate = insurRate;
    }

    public String getInsurCurrCode() {
        return insurCurrCode;
    }

    public void setInsurCurrCode(String insurCurrCode) {
        this.insurCurrCode = insurCurrCode;
    }

    public String getOtherMark() {
        return otherMark;
    }

    public void setOtherMark(String otherMark) {
        this.otherMark = otherMark;
    }

    public BigDecimal getOtherRate() {
        return otherRate;
    }

    public void setOtherRate(BigDecimal otherRate) {
        this.otherRate = otherRate;
    }

    public String getOtherCurrCode() {
        return otherCurrCode;
    }

    public void setOtherCurrCode(String otherCurrCode) {
        this.otherCurrCode = otherCurrCode;
    }

    /**
     * Null until set; otherwise each entry is a BgdDetailItemDTO for one goods line.
     */
    public List<BgdDetailItemDTO> getItems() {
        return items;
    }

    public void setItems(List<BgdDetailItemDTO> items) {
        this.items = items;
    }
}
