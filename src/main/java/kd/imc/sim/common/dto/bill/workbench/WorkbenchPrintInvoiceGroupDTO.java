package kd.imc.sim.common.dto.bill.workbench;

/**
 * 工作台发票打印按发票类型的分组
 */
public class WorkbenchPrintInvoiceGroupDTO {

    /** 发票类型 */
    private String invoiceType;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }
}
