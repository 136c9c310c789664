/*
 * Prepares invoices for paper printing on the workbench. groupBy gives invoice ids grouped by
 * invoice type, and getDetailList gives one print row per invoice. Both sort with the shared
 * PRINT_ORDER comparator first, so ids inside a group and rows in the detail list follow the same
 * code-then-number order.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceDTO;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceGroupDTO;

/**
 * 工作台纸质发票打印：按发票类型分组、待打印明细（按发票代码、号码的打印顺序）
 */
public class WorkbenchPrintInvoiceHelper {

    /**
     * Compares invoice code, then invoice number, as strings. Both fields must be present on every
     * invoice, since natural String ordering does not accept null keys.
     */
    private static final Comparator<DynamicObject> PRINT_ORDER = Comparator
            .comparing((DynamicObject invoice) -> invoice.getString("invoicecode"))
            .thenComparing(invoice -> invoice.getString("invoiceno"));

    private WorkbenchPrintInvoiceHelper() {
    }

    /**
     * 按发票类型分组
     */
    public static List<WorkbenchPrintInvoiceGroupDTO> groupBy(List<DynamicObject> invoiceList) {
        // Sorting before grouping into a LinkedHashMap keeps each type's list in print order and
        // orders the types by their first invoice. For example, 001 (type A), 002 (type B) and 003
        // (type A) give group A [001, 003], then group B [002].
        Map<String, List<DynamicObject>> byType = invoiceList.stream().sorted(PRINT_ORDER)
                .collect(Collectors.groupingBy(invoice -> invoice.getString("invoicetype"), LinkedHashMap::new, Collectors.toList()));
        List<WorkbenchPrintInvoiceGroupDTO> groups = new ArrayList<>(byType.size());
        for (Map.Entry<String, List<DynamicObject>> entry : byType.entrySet()) {
            WorkbenchPrintInvoiceGroupDTO group = new WorkbenchPrintInvoiceGroupDTO();
            group.setInvoiceType(entry.getKey());
            group.setInvoiceCount(entry.getValue().size());
            // The count equals the size of the id list, and the ids keep print order.
            group.setInvoiceIds(entry.getValue().stream().map(invoice -> invoice.getLong("id")).collect(Collectors.toList()));
            groups.add(group);
        }
        return groups;
    }

    /**
     * 待打印的发票明细
     */
    public static List<WorkbenchPrintInvoiceDTO> getDetailList(List<DynamicObject> invoiceList) {
        // The sorted stream leaves the caller's list in its own order. Amounts are copied from the
        // invoice as they are.
        return invoiceList.stream().sorted(PRINT_ORDER).map(invoice -> {
            WorkbenchPrintInvoiceDTO detail = new WorkbenchPrintInvoiceDTO();
            detail.setId(invoice.getLong("id"));
            detail.setInvoiceType(invoice.getString("invoicetype"));
            detail.setInvoiceCode(invoice.getString("invoicecode"));
            detail.setInvoiceNo(invoice.getString("invoiceno"));
            detail.setBuyerName(invoice.getString("buyername"));
            detail.setInvoiceAmount(invoice.getBigDecimal("invoiceamount"));
            detail.setTotalTax(invoice.getBigDecimal("totaltax"));
            detail.setTotalAmount(invoice.getBigDecimal("totalamount"));
            return detail;
        }).collect(Collectors.toList());
    }
}
