package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.imc.sim.common.utils.MathUtils;

/**
 * 逆向工作台冲红单据事件
 */
public class BillReverseCustomEvent {

    private static final String ITEM = "sim_original_bill_item";

    /**
     * 部分冲红：用页面提交的冲红单据明细金额、税额、数量覆盖缓存的冲红单据明细，
     * 去掉冲红金额为 0 的明细行，重算剩余可开与单据合计
     *
     * @param cacheReverseBill      缓存的冲红单据（就地修改）
     * @param reverseBillRequestArr 页面提交的冲红单据
     */
    public static void handlePartRedFlush(JSONArray cacheReverseBill, JSONArray reverseBillRequestArr) {
        Map<String, JSONObject> requestBills = new HashMap<>(reverseBillRequestArr.size());
        for (int i = 0; i < reverseBillRequestArr.size(); i++) {
            JSONObject requestBill = reverseBillRequestArr.getJSONObject(i);
            requestBills.put(requestBill.getString("id"), requestBill);
        }
        for (int i = 0; i < cacheReverseBill.size(); i++) {
            JSONObject bill = cacheReverseBill.getJSONObject(i);
            JSONObject requestBill = requestBills.get(bill.getString("id"));
            JSONArray requestItems = requestBill == null ? null : requestBill.getJSONArray(ITEM);
            if (requestItems == null) {
                continue;
            }
            Map<String, JSONObject> requestItemMap = new HashMap<>(requestItems.size());
            for (int j = 0; j < requestItems.size(); j++) {
                JSONObject requestItem = requestItems.getJSONObject(j);
                requestItemMap.put(requestItem.getString("id"), requestItem);
            }
            boolean isTax = "1".equals(bill.getString("hsbz"));
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            Iterator<Object> iterator = bill.getJSONArray(ITEM).iterator();
            while (iterator.hasNext()) {
                JSONObject item = (JSONObject) iterator.next();
                JSONObject requestItem = requestItemMap.get(item.getString("id"));
                if (requestItem != null) {
                    for (String key : new String[]{"amount", "tax", "taxamount", "num"}) {
                        if (requestItem.containsKey(key)) {
                            item.put(key, requestItem.getBigDecimal(key));
                        }
                    }
                }
                BigDecimal amount = item.getBigDecimal("amount");
                // 不冲红的明细行
                if (MathUtils.isNullOrZero(amount)) {
                    iterator.remove();
                    continue;
                }
                BigDecimal tax = item.getBigDecimal("tax") == null ? BigDecimal.ZERO : item.getBigDecimal("tax");
                item.put("remainvalidnum", item.get("num"));
                item.put("remainvalidtax", tax);
                item.put("remainvalidamount", isTax ? item.get("taxamount") : amount);
                item.put("orinum", item.get("num"));
                item.put("oritaxamount", item.get("taxamount"));
                invoiceAmount = invoiceAmount.add(amount);
                totalTax = totalTax.add(tax);
            }
            BigDecimal totalAmount = invoiceAmount.add(totalTax);
            bill.put("invoiceamount", invoiceAmount);
            bill.put("totaltax", totalTax);
            bill.put("totalamount", totalAmount);
            bill.put("oldtotalamount", totalAmount);
            bill.put("surplusamount", invoiceAmount);
            bill.put("surplustax", totalTax);
        }
    }
}
