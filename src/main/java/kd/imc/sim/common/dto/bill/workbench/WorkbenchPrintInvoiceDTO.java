package kd.imc.sim.common.dto.bill.workbench;

/**
 * 工作台待打印的发票明细
 */
public class WorkbenchPrintInvoiceDTO {

}
