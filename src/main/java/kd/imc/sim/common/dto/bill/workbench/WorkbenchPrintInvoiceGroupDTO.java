/*
 * Groups the invoices waiting to print under one invoice type, holding their ids in invoice code
 * then number order along with a count. invoiceCount has its own setter, so nothing keeps it equal
 * to invoiceIds.size(); callers must set both together.
 */
package kd.imc.sim.common.dto.bill.workbench;

import java.util.List;

/**
 * 工作台发票打印按发票类型的分组
 */
public class WorkbenchPrintInvoiceGroupDTO {

    /** 发票类型 */
    private String invoiceType;
    /** 待打印张数 */
    private int invoiceCount;
    /** 待打印的发票id（按发票代码、号码排序） */
    private List<Long> invoiceIds;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getInvoiceCount() {
        return invoiceCount;
    }

    public void setInvoiceCount(int invoiceCount) {
        this.invoiceCount = invoiceCount;
    }

    public List<Long> getInvoiceIds() {
        return invoiceIds;
    }

    public void setInvoiceIds(List<Long> invoiceIds) {
        this.invoiceIds = invoiceIds;
    }
}
