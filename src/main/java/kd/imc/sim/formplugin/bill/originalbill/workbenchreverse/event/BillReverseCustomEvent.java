/*
 * Builds the reverse workbench's starting state and adjusts reverse bills after partial edits.
 * init walks the pairs from the open parameters, and for each one creates or loads a reverse bill
 * and, for reopen keys, builds a reissue bill from it. It records three relation lists, writes
 * everything to the page cache as JSON strings, and sends the bills to the control under init.
 * handlePartRedFlush is a static helper that works on the cached reverse-bill JSON: it merges the
 * page-submitted line values by id, drops zero lines and rebuilds the totals in place.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;

/**
 * 逆向工作台初始化与冲红单据事件
 * <p>
 * init：按选择发票对话框返回的参数（operateKey；invoicePairList 每项 {左: 右}，红冲/作废为 {单据id: 发票id}，
 * 重开为 {冲红/作废单据id: 原单据id}）生成冲红/作废单据（reverseBillList）与重开单据（reIssueBillList）放入页面缓存，
 * 缓存单据关系（sim_bill_relation，relationtype 0 回推、1 重开）：billReverseBillRelation 单据→冲红/作废单据，
 * reverseBillReIssueBillRelation 冲红/作废单据→重开单据，billReIssueBillRelation 原单据→重开单据；
 * 冲红单据带红字信息表编号时金额由信息表确定，置 handle_red_bill 不再按页面改冲红金额。单据展示到工作台控件。
 */
public class BillReverseCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /**
     * Key of the line-item array inside each bill's JSON, used for both the cached bills and the
     * page request.
     */
    private static final String ITEM = "sim_original_bill_item";

    /**
     * 部分冲红：用页面提交的冲红单据明细金额、税额、数量覆盖缓存的冲红单据明细，
     * 去掉冲红金额为 0 的明细行，重算剩余可开与单据合计
     *
     * @param cacheReverseBill      缓存的冲红单据（就地修改）
     * @param reverseBillRequestArr 页面提交的冲红单据
     */
    public static void handlePartRedFlush(JSONArray cacheReverseBill, JSONArray reverseBillRequestArr) {
        // Requests are indexed by bill id, and a duplicate id keeps the last one.
        Map<String, JSONObject> requestBills = new HashMap<>(reverseBillRequestArr.size());
        for (int i = 0; i < reverseBillRequestArr.size(); i++) {
            JSONObject requestBill = reverseBillRequestArr.getJSONObject(i);
            requestBills.put(requestBill.getString("id"), requestBill);
        }
        for (int i = 0; i < cacheReverseBill.size(); i++) {
            JSONObject bill = cacheReverseBill.getJSONObject(i);
            JSONObject requestBill = requestBills.get(bill.getString("id"));
            // A cached bill with no matching request, or a request without an item array, stays
            // exactly as cached, totals included.
            JSONArray requestItems = requestBill == null ? null : requestBill.getJSONArray(ITEM);
            if (requestItems == null) {
                continue;
            }
            // Items are indexed by id the same way; request items whose id is not in the cached
            // bill are ignored.
            Map<String, JSONObject> requestItemMap = new HashMap<>(requestItems.size());
            for (int j = 0; j < requestItems.size(); j++) {
                JSONObject requestItem = requestItems.getJSONObject(j);
                requestItemMap.put(requestItem.getString("id"), requestItem);
            }
            // With hsbz equal to "1" (isTax), remainvalidamount takes taxamount; otherwise it
            // takes amount.
            boolean isTax = "1".equals(bill.getString("hsbz"));
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            // An explicit iterator lets zero-amount lines be removed from the cached array while
            // walking it.
            Iterator<Object> iterator = bill.getJSONArray(ITEM).iterator();
            while (iterator.hasNext()) {
                JSONObject item = (JSONObject) iterator.next();
                JSONObject requestItem = requestItemMap.get(item.getString("id"));
                if (requestItem != null) {
                    // Only keys present in the request overwrite, so a request line carrying just
                    // num keeps the cached amount, tax and taxamount.
                    for (String key : new String[]{"amount", "tax", "taxamount", "num"}) {
                        if (requestItem.containsKey(key)) {
                            item.put(key, requestItem.getBigDecimal(key));
                        }
                    }
                }
                BigDecimal amount = item.getBigDecimal("amount");
                // 不冲红的明细行
                if (MathUtils.isNullOrZero(amount)) {
                    // Removal happens after merging, so a submitted amount of 0 or null drops the
                    // line, and that line adds nothing to the totals.
                    iterator.remove();
                    continue;
                }
                // A missing tax counts as zero, both for remainvalidtax and for the total.
                BigDecimal tax = item.getBigDecimal("tax") == null ? BigDecimal.ZERO : item.getBigDecimal("tax");
                // The remaining and original fields are overwritten with this line's merged
                // values.
                item.put("remainvalidnum", item.get("num"));
                item.put("remainvalidtax", tax);
                item.put("remainvalidamount", isTax ? item.get("taxamount") : amount);
                item.put("orinum", item.get("num"));
                item.put("oritaxamount", item.get("taxamount"));
                // Sums use amount and tax: lines with amount 100 and 50 and tax 13 and 6.5 give
                // invoiceamount 150, totaltax 19.5 and totalamount 169.5.
                invoiceAmount = invoiceAmount.add(amount);
                totalTax = totalTax.add(tax);
            }
            BigDecimal totalAmount = invoiceAmount.add(totalTax);
            bill.put("invoiceamount", invoiceAmount);
            bill.put("totaltax", totalTax);
            bill.put("totalamount", totalAmount);
            // oldtotalamount takes the new total, and the surplus fields take the new
            // tax-exclusive sum and tax, so the remainder equals the whole reduced bill.
            bill.put("oldtotalamount", totalAmount);
            bill.put("surplusamount", invoiceAmount);
            bill.put("surplustax", totalTax);
        }
    }

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs args) {
        // Only init is handled; other event names do nothing.
        if ("init".equals(args.getEventName())) {
            init(that);
        }
    }

    private void init(AbstractFormPlugin that) {
        FormShowParameter parameter = that.getView().getFormShowParameter();
        String operateKey = (String) parameter.getCustomParam(OriginSelectInvoiceControl.OPERATE_KEY);
        // Round-tripping through a JSON string turns whatever list type the parameter holds into a
        // JSONArray of JSONObjects.
        JSONArray pairArr = JSON.parseArray(JSON.toJSONString(parameter.getCustomParam("invoicePairList")));
        // bill_reopen reissues reverse bills that already exist. Keys ending in _reopen both
        // reverse and reissue, and every other key only reverses.
        boolean isOnlyReOpen = "bill_reopen".equals(operateKey);
        // operateKey must be present, since endsWith is called on it.
        boolean isReOpen = isOnlyReOpen || operateKey.endsWith("_reopen");
        List<DynamicObject> reverseBills = new ArrayList<>(pairArr.size());
        List<DynamicObject> reIssueBills = new ArrayList<>(pairArr.size());
        List<ReverseBillRelationDTO> billReverseRelations = new ArrayList<>(pairArr.size());
        List<ReverseBillRelationDTO> reverseReIssueRelations = new ArrayList<>(pairArr.size());
        List<ReverseBillRelationDTO> billReIssueRelations = new ArrayList<>(pairArr.size());
        // Stays empty unless some created reverse bill carries an infocode, and one such bill sets
        // the value for the whole page.
        String handleRedBill = "";
        for (int i = 0; i < pairArr.size(); i++) {
            // A pair object may hold several entries, and each entry is one pair. Both sides are
            // parsed as Long, so a non-numeric id throws NumberFormatException.
            for (Map.Entry<String, Object> pair : pairArr.getJSONObject(i).entrySet()) {
                Long left = Long.valueOf(pair.getKey());
                Long right = Long.valueOf(String.valueOf(pair.getValue()));
                DynamicObject reverseBill;
                Long billId;
                // For bill_reopen, the left id is loaded as the existing reverse bill and nothing
                // is created or added to reverseBills; the right id is taken as the original bill.
                if (isOnlyReOpen) {
                    reverseBill = BusinessDataServiceHelper.loadSingle(left, "sim_original_bill");
                    billId = right;
                } else {
                    // Otherwise left is the original bill and right is the invoice. The helper
                    // builds a new reverse bill, and its id is read at once for the type 0
                    // relation.
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(left, "sim_original_bill");
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle(right, "sim_vatinvoice");
                    reverseBill = WorkbenchReverseHelper.createReverseBill(bill, invoice, operateKey);
                    reverseBills.add(reverseBill);
                    billReverseRelations.add(relation(left, reverseBill.getLong("id"), "0"));
                    if (StringUtils.isNotBlank(reverseBill.getString("infocode"))) {
                        handleRedBill = "1";
                    }
                    // The original bill id becomes the source of the reissue relation below.
                    billId = left;
                }
                // Runs for bill_reopen and for *_reopen keys. The reverse bill is first turned
                // into a JSON map, because createReIssueBill takes a JSONObject.
                if (isReOpen) {
                    JSONObject reverseBillJson = new JSONObject(DynamicObjectUtil.dynamicObject2Map(reverseBill));
                    DynamicObject reIssueBill = WorkbenchReverseHelper.createReIssueBill(reverseBillJson,
                            "B".equals(reverseBill.getString("billsourcetype")));
                    reIssueBills.add(reIssueBill);
                    // Each reissue adds two type 1 relations. Example: pair {101: 202} under
                    // bill_red_reopen yields 101→R (0), R→N (1) and 101→N (1), where R and N are
                    // the new bills' ids.
                    reverseReIssueRelations.add(relation(reverseBill.getLong("id"), reIssueBill.getLong("id"), "1"));
                    billReIssueRelations.add(relation(billId, reIssueBill.getLong("id"), "1"));
                }
            }
        }
        List<Map<String, Object>> reverseBillMaps = DynamicObjectUtil.dynamicObjectslist2ListMap(reverseBills);
        List<Map<String, Object>> reIssueBillMaps = DynamicObjectUtil.dynamicObjectslist2ListMap(reIssueBills);
        // Empty bill lists are cached as "" rather than "[]", so readers must treat "" as no
        // bills; the relation lists below are serialised even when empty.
        that.getPageCache().put("reverseBillList", reverseBills.isEmpty() ? "" : JSON.toJSONString(reverseBillMaps));
        that.getPageCache().put("reIssueBillList", reIssueBills.isEmpty() ? "" : JSON.toJSONString(reIssueBillMaps));
        that.getPageCache().put("handle_red_bill", handleRedBill);
        that.getPageCache().put("billReverseBillRelation", JSON.toJSONString(billReverseRelations));
        that.getPageCache().put("reverseBillReIssueBillRelation", JSON.toJSONString(reverseReIssueRelations));
        that.getPageCache().put("billReIssueBillRelation", JSON.toJSONString(billReIssueRelations));

        // The control receives the operate key and both lists, which arrive as empty lists rather
        // than "" when there are no bills.
        Map<String, Object> showData = new HashMap<>(4);
        showData.put(OriginSelectInvoiceControl.OPERATE_KEY, operateKey);
        showData.put("reverseBill", reverseBillMaps);
        showData.put("reIssueBill", reIssueBillMaps);
        updateCustomControl(that, showData, "init");
    }

    /**
     * Fills one relation DTO with the given ids and the string type code.
     */
    private static ReverseBillRelationDTO relation(Long sBillId, Long tBillId, String relationType) {
        ReverseBillRelationDTO relation = new ReverseBillRelationDTO();
        relation.setSbillid(sBillId);
        relation.setTbillid(tBillId);
        relation.setRelationtype(relationType);
        return relation;
    }
}
