/*
 * Holds one amount the user entered for amount-based splitting, together with its input position
 * and, once the split is done, the invoice created for it. Sorting a list of these puts the
 * largest amount first.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按金额拆分：用户输入的一张发票金额
 */
public class SplitAmountDTO implements Comparable<SplitAmountDTO> {

    /** 拆出的发票 */
    private DynamicObject invoiceDynamicObject;

    /** 输入顺序 */
    private final int index;
    /** 价税合计 */
    private final BigDecimal amount;

    /**
     * index records the input position, which sorting by amount does not preserve.
     */
    public SplitAmountDTO(int index, BigDecimal amount) {
        this.index = index;
        this.amount = amount;
    }

    public int getIndex() {
        return index;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public DynamicObject getInvoiceDynamicObject() {
        return invoiceDynamicObject;
    }

    public void setInvoiceDynamicObject(DynamicObject invoiceDynamicObject) {
        this.invoiceDynamicObject = invoiceDynamicObject;
    }

    /**
     * 按金额从大到小拆分
     */
    @Override
    public int compareTo(SplitAmountDTO other) {
        // The comparison is reversed: with this = 300 and other = 100 it returns
        // 100.compareTo(300) = -1, so 300 sorts first. 100 and 100.00 compare as 0, and a stable
        // sort such as List.sort then keeps their input order.
        return other.amount.compareTo(amount);
    }
}
