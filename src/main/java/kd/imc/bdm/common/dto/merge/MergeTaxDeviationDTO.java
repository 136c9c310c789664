/*
 * Immutable pair of a row type and that row's tax deviation for a merged detail line. Both values
 * are fixed by the constructor and are not checked for null.
 */
package kd.imc.bdm.common.dto.merge;

import java.math.BigDecimal;

/**
 * 合并明细的尾差：行性质及该行税额尾差
 */
public class MergeTaxDeviationDTO {
    private final String rowType;
    private final BigDecimal taxDeviation;

    public MergeTaxDeviationDTO(String rowType, BigDecimal taxDeviation) {
        this.rowType = rowType;
        this.taxDeviation = taxDeviation;
    }

    public String getRowType() {
        return rowType;
    }

    public BigDecimal getTaxDeviation() {
        return taxDeviation;
    }
}
