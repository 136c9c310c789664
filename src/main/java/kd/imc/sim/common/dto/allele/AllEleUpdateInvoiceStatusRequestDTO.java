/*
 * Pairs an invoice number with an int issue status.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 按流水号查询的发票开具状态
 */
public class AllEleUpdateInvoiceStatusRequestDTO {

    /** 发票号码 */
    private String invoiceNo;
    /** 开票状态 */
    private int status;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Status is a primitive int, so an unset status reads 0, never null.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
