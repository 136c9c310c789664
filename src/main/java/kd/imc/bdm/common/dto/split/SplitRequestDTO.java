/*
 * Mutable carrier for everything one split needs: the bill, the rule code and rule object, the
 * bill-number-to-batch map, device limits, parameters for splitting by count or by amount, the
 * bill's total quantity and the invoice content. Until set, object fields are null, num is 0 and
 * fixedNumber is false.
 */
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 拆分请求：待拆分的（合并后）单据及拆分规则、限额
 */
public class SplitRequestDTO {
    /** 待拆分单据 */
    private DynamicObject bill;
    /** 拆合规则编码 */
    private String ruleCode;
    /** 拆合规则 */
    private DynamicObject ruleObj;
    /** 单据编号 -> 发票批次号 */
    private Map<String, String> billNoMap;
    /** 设备开票限额 */
    private LimitAmountsDTO limitAmounts;
    /** 按张数拆分：张数 */
    private int num;
    /** 按张数拆分：是否固定张数 */
    private boolean fixedNumber;
    /** 按金额拆分：每张发票的金额 */
    private List<BigDecimal> amounts;
    /** 单据的合计数量 */
    private BigDecimal totalBillNum;
    /** 开票内容 */
    private String invoiceContent;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    public DynamicObject getRuleObj() {
        return ruleObj;
    }

    public void setRuleObj(DynamicObject ruleObj) {
        this.ruleObj = ruleObj;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public LimitAmountsDTO getLimitAmounts() {
        return limitAmounts;
    }

    public void setLimitAmounts(LimitAmountsDTO limitAmounts) {
        this.limitAmounts = limitAmounts;
    }

    /**
     * num and fixedNumber only matter for a split by count. With defaults they read 0 and false.
     */
    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public boolean getFixedNumber() {
        return fixedNumber;
    }

    public void setFixedNumber(boolean fixedNumber) {
        this.fixedNumber = fixedNumber;
    }

    /**
     * amounts has a getter but no setter in this class, and nothing here assigns it, so it stays
     * null unless it is filled some other way.
     */
    public List<BigDecimal> getAmounts() {
        return amounts;
    }

    public BigDecimal getTotalBillNum() {
        return totalBillNum;
    }

    public void setTotalBillNum(BigDecimal totalBillNum) {
        this.totalBillNum = totalBillNum;
    }

    public String getInvoiceContent() {
        return invoiceContent;
    }

    public void setInvoiceContent(String invoiceContent) {
        this.invoiceContent = invoiceContent;
    }
}
