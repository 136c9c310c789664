package kd.imc.sim.common.dto.allele.issue;

import java.util.List;

import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;

/**
 * 数电开票/红字确认单申请请求
 */
public class AllEleIssueRequestDTO extends AllEleRequestDTO {

    /** 原蓝票代码 */
    private String originalInvoiceCode;
    /** 原蓝票号码 */
    private String originalInvoiceNo;
    /** 明细 */
    private List<AllEleIssueItemRequestDTO> items;

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public List<AllEleIssueItemRequestDTO> getItems() {
        return items;
    }

    public void setItems(List<AllEleIssueItemRequestDTO> items) {
        this.items = items;
    }
}
