/*
 * Walks the split result map and updates it in place. For every invoice in each list under
 * treatmentInvoiceList, each item's zerotaxmark is recomputed with ZeroTaxMarkUtil.getZeroTaxMark
 * from the item's own fields read as strings. A missing or wrongly typed map or list level is
 * skipped without error.
 */
package kd.imc.sim.common.utils;

import java.util.List;
import java.util.Map;

/**
 * 开票工作台预览：按明细税率及优惠政策设置零税率标识，供前端展示零税率类型
 */
public class ZeroTaxRateShowHelper {

    /**
     * 处理拆分结果 treatmentInvoiceList（合并单据id -> 发票列表）中每张发票明细的零税率标识
     */
    @SuppressWarnings("unchecked")
    public static void dealProcessInvoiceAndItem(Map<String, Object> processMap) {
        Object invoiceList = processMap.get("treatmentInvoiceList");
        if (!(invoiceList instanceof Map)) {
            return;
        }
        for (Object invoices : ((Map<String, Object>) invoiceList).values()) {
            if (!(invoices instanceof List)) {
                continue;
            }
            for (Object invoice : (List<Object>) invoices) {
                // Each element of an invoice list is cast to a Map, and an element of any other
                // type throws ClassCastException.
                Object items = ((Map<String, Object>) invoice).get("items");
                if (!(items instanceof List)) {
                    continue;
                }
                for (Object itemObj : (List<Object>) items) {
                    Map<String, Object> item = (Map<String, Object>) itemObj;
                    // toStr turns a value such as BigDecimal 0.00 into "0.00", which still counts
                    // as a zero rate. A missing taxrate stays null and yields an empty mark.
                    item.put("zerotaxmark", ZeroTaxMarkUtil.getZeroTaxMark(toStr(item.get("taxrate")),
                            toStr(item.get("taxpremark")), toStr(item.get("zzstsgl")), toStr(item.get("zerotaxmark"))));
                }
            }
        }
    }

    private static String toStr(Object value) {
        return value == null ? null : value.toString();
    }
}
