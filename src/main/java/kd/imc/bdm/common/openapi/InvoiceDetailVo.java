/*
 * One detail line of an open-API invoice result, holding the line amount and its tax amount as
 * BigDecimals. Both stay null until set.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;

/**
 * 开放接口：发票明细
 */
public class InvoiceDetailVo {
    /** 金额 */
    private BigDecimal amount;
    /** 税额 */
    private BigDecimal taxAmount;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
