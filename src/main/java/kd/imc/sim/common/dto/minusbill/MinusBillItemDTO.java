/*
 * Holds one negative bill line with its goods, tax rate, quantity, unit price and amount, plus its
 * running match state: a status, the amount or quantity matched so far, and the blue lines
 * matched. matchAmountOrNum counts amount or quantity, the same choice
 * MinusBillMatchConfig.amountStandard names. itemExtJson and invoiceList start empty, and
 * matchAmountOrNum starts at zero.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.ArrayList;
import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 负数单据明细
 */
public class MinusBillItemDTO {

    /** 匹配(或合并后)明细id */
    private Long matchOrMergeItemId;
    /** 商品编码 */
    private String goodscode;
    /** 商品名称 */
    private String goodsname;
    /** 税收分类编码 */
    private String spbm;
    /** 税率 */
    private String taxRate;
    /** 数量 */
    private BigDecimal num;
    /** 单价 */
    private BigDecimal unitprice;
    /** 金额 */
    private BigDecimal amount;
    /** 明细扩展字段 */
    private JSONObject itemExtJson = new JSONObject();
    /** 匹配状态 */
    private String matchStatus;
    /** 已匹配金额或数量 */
    private BigDecimal matchAmountOrNum = BigDecimal.ZERO;
    /** 匹配到的蓝票明细 */
    private List<MatchInvoiceDTO> invoiceList = new ArrayList<>();

    public Long getMatchOrMergeItemId() {
        return matchOrMergeItemId;
    }

    public String getGoodscode() {
        return goodscode;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public String getSpbm() {
        return spbm;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public BigDecimal getNum() {
        return num;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public JSONObject getItemExtJson() {
        return itemExtJson;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    /**
     * The status is a free string; nothing here limits it to a set of values.
     */
    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }

    /**
     * Starts at BigDecimal.ZERO rather than null, so callers can add to it straight away. The
     * setter replaces the value and does not add to it, so after matches of 30 and then 20 the
     * caller must pass 50.
     */
    public BigDecimal getMatchAmountOrNum() {
        return matchAmountOrNum;
    }

    public void setMatchAmountOrNum(BigDecimal matchAmountOrNum) {
        this.matchAmountOrNum = matchAmountOrNum;
    }

    /**
     * Returns the live list, which starts empty, so callers append each MatchInvoiceDTO straight
     * into it, and a line with no match keeps an empty list.
     */
    public List<MatchInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }
}
