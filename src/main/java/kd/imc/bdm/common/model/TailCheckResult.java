/*
 * Reports the outcome of a rounding-difference check: whether it passed, the failure reason, the
 * failing row and the summed row differences. A new result reads as failed with row index 0 until
 * it is set, because primitive defaults are false and 0.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;

/**
 * 尾差校验结果
 */
public class TailCheckResult {
    /** 是否校验通过 */
    private boolean checkSuccess;
    /** 不通过原因 */
    private String failDescription;
    /** 出错行号 */
    private int rowIndex;
    /** 行尾差合计 */
    private BigDecimal rowTailDifferenceTotal;

    public boolean isCheckSuccess() {
        return checkSuccess;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        this.checkSuccess = checkSuccess;
    }

    public String getFailDescription() {
        return failDescription;
    }

    public void setFailDescription(String failDescription) {
        this.failDescription = failDescription;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public BigDecimal getRowTailDifferenceTotal() {
        return rowTailDifferenceTotal;
    }

    /**
     * The total stays null if the check never sets it, so callers should test before adding to it.
     */
    public void setRowTailDifferenceTotal(BigDecimal rowTailDifferenceTotal) {
        this.rowTailDifferenceTotal = rowTailDifferenceTotal;
    }
}
