/*
 * Carries one split request: the bills to split, plus the per-invoice amount limit, line cap and
 * remark rule. It is a mutable holder that performs no checks.
 */
package kd.imc.sim.split.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * 拆票请求：待拆单据及拆分参数（由拆分规则、开票限额得出）
 */
public class SmsRequestDto {

    /** 待拆单据 */
    private List<BillSubjectDto> billSList;

    /** 单张发票不含税金额限额，为空或不大于0时不限 */
    private BigDecimal limitAmount;

    /** 单张发票最大明细行数，0 时按发票种类取默认（电票100行，其余2000行） */
    private int maxLines;

    /** 发票备注规则（拆合规则 invoiceremarkrule），1 时发票备注取本张发票明细备注 */
    private int remarkRule;

    public List<BillSubjectDto> getBillSList() {
        return billSList;
    }

    public void setBillSList(List<BillSubjectDto> billSList) {
        this.billSList = billSList;
    }

    public BigDecimal getLimitAmount() {
        return limitAmount;
    }

    public void setLimitAmount(BigDecimal limitAmount) {
        this.limitAmount = limitAmount;
    }

    public int getMaxLines() {
        return maxLines;
    }

    /**
     * This is an int, so it reads 0 when never set; the per-invoice detail-remark behaviour
     * applies only once it is set to 1.
     */
    public int getRemarkRule() {
        return remarkRule;
    }

    public void setRemarkRule(int remarkRule) {
        this.remarkRule = remarkRule;
    }
}
