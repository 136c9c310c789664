package kd.imc.sim.common.dto.allele.issue;

/**
 * 数电开票/红字确认单申请的明细
 */
public class AllEleIssueItemRequestDTO {

    /** 明细行号(原蓝票明细序号) */
    private String lineNumber;

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }
}
