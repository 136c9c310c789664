/*
 * Applies two merge-rule options to invoice items: setting quantities to 1, and offsetting lines
 * whose sign opposes the invoice total against same-rate lines of a merged workbench invoice.
 * manualOffsetMerge groups each item with its following discount row, splits the groups by tax
 * rate and sign, and hands the opposite groups to offset, which removes them and folds their
 * totals into the largest same-sign group that can absorb them. Merged invoices are marked with
 * mergelable, and dealOriginalBillNumDifference later uses that mark to zero the quantity
 * deviation on the linked original bill items.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

/**
 * 合并规则中“数量置为1”“正负冲抵”的明细处理
 */
public class ItemMerge2OneHelper {

    /**
     * 合并规则是否开启负数行冲抵（negativeoffset为2）
     */
    public static boolean isNegativeRowMerge(DynamicObject rule) {
        // A null rule means no offsetting.
        return rule != null && "2".equals(rule.getString("negativeoffset"));
    }

    /**
     * 数量置为1：非折扣行的数量置为1（负数金额为-1），单价随后按金额反算
     */
    public static void dealNumOne(DynamicObject item) {
        // Rows with rowtype "1" are discount rows and keep their quantity.
        if ("1".equals(item.getString("rowtype"))) {
            return;
        }
        // A negative remaining amount gives -1, zero or positive gives 1; num and remainvalidnum
        // are set together so they stay equal.
        BigDecimal num = item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) < 0
                ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        item.set("num", num);
        item.set("remainvalidnum", num);
    }

    /**
     * 工作台手工合并后的正负冲抵：与发票合计方向相反的明细（连同其折扣行）按税率冲抵到同税率金额最大的明细上
     *
     * @param invoice         发票json
     * @param newInvoiceItems 合并后的明细
     * @param isNumOne        数量置为1
     * @param isPartApply     是否部分申请
     */
    public static void manualOffsetMerge(JSONObject invoice, JSONArray newInvoiceItems, boolean isNumOne, boolean isPartApply) {
        int invoiceSign = BigDecimalUtil.getJsonBigDecimalVal(invoice.get("invoiceamount")).signum();
        // A zero invoice total has no direction to offset against, so the items are left as they
        // are and no mergelable mark is set.
        if (invoiceSign == 0) {
            return;
        }
        // 按税率分组：明细行连同其后的折扣行为一组
        Map<String, List<List<JSONObject>>> rateGroups = new LinkedHashMap<>(4);
        for (int i = 0; i < newInvoiceItems.size(); i++) {
            JSONObject item = newInvoiceItems.getJSONObject(i);
            List<JSONObject> group = new ArrayList<>(2);
            group.add(item);
            // A discount row is taken with the row before it and the index skips past it, so a
            // discount is never split from its item or grouped alone.
            if (i + 1 < newInvoiceItems.size() && "1".equals(newInvoiceItems.getJSONObject(i + 1).getString("rowtype"))) {
                group.add(newInvoiceItems.getJSONObject(++i));
            }
            // A null tax rate groups under the empty string.
            rateGroups.computeIfAbsent(StringUtils.defaultString(item.getString("taxrate")), k -> new ArrayList<>()).add(group);
        }
        for (List<List<JSONObject>> groups : rateGroups.values()) {
            List<List<JSONObject>> opposites = new ArrayList<>(groups.size());
            List<List<JSONObject>> sames = new ArrayList<>(groups.size());
            for (List<JSONObject> group : groups) {
                // Groups summing to zero go into neither list and are left untouched.
                int sign = sum(group, "taxamount").signum();
                if (sign == -invoiceSign) {
                    opposites.add(group);
                } else if (sign == invoiceSign) {
                    sames.add(group);
                }
            }
            if (opposites.isEmpty()) {
                continue;
            }
            // Partial application is rejected only when this rate actually has opposite groups to
            // offset.
            if (isPartApply) {
                throw new KDBizException(ResManager.loadKDString("所选单据包含部分申请的单据不支持合并规则：正负合并时，明细合并剩余金额与同税率的行合并",
                        "ItemMerge2OneHelper_0", "imc-sim-service"));
            }
            offset(newInvoiceItems, opposites, sames, isNumOne);
        }
        // The mark is set for any non-zero invoice, whether or not any rate needed offsetting.
        invoice.put("mergelable", "2");
    }

    /**
     * Example with a positive invoice: an opposite group of -50 and same-sign groups of 40 and 30.
     * Sorted as 40, 30: 40 is not larger than 50, so it is absorbed and the running total becomes
     * -10; 30 is larger than 10, so its item row becomes 20 and the method returns.
     */
    private static void offset(JSONArray newInvoiceItems, List<List<JSONObject>> opposites, List<List<JSONObject>> sames, boolean isNumOne) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        StringBuilder ids = new StringBuilder();
        for (List<JSONObject> group : opposites) {
            amount = amount.add(sum(group, "amount"));
            tax = tax.add(sum(group, "tax"));
            taxAmount = taxAmount.add(sum(group, "taxamount"));
            appendIds(ids, group);
            removeGroup(newInvoiceItems, group);
        }
        // Largest magnitude first, so the biggest line is tried first as the target.
        sames.sort(Comparator.comparing((List<JSONObject> group) -> sum(group, "taxamount").abs()).reversed());
        for (List<JSONObject> group : sames) {
            BigDecimal groupTaxAmount = sum(group, "taxamount");
            // The comparison is strict: a group equal in size to the running total is absorbed,
            // and if no group is left after that the exception below is thrown even though the
            // sums cancel exactly.
            if (groupTaxAmount.abs().compareTo(taxAmount.abs()) > 0) {
                // Only the item row of the group takes the totals; its discount row keeps its own
                // values. The ids of all removed rows are appended to the target id, each after a
                // comma.
                JSONObject target = group.get(0);
                target.put("id", target.get("id") + ids.toString());
                target.put("amount", BigDecimalUtil.getJsonBigDecimalVal(target.get("amount")).add(amount));
                target.put("tax", BigDecimalUtil.getJsonBigDecimalVal(target.get("tax")).add(tax));
                target.put("taxamount", BigDecimalUtil.getJsonBigDecimalVal(target.get("taxamount")).add(taxAmount));
                calcNumAndPrice(target, isNumOne);
                return;
            }
            // 整组被冲抵掉
            amount = amount.add(sum(group, "amount"));
            tax = tax.add(sum(group, "tax"));
            taxAmount = taxAmount.add(groupTaxAmount);
            appendIds(ids, group);
            removeGroup(newInvoiceItems, group);
        }
        throw new KDBizException(ResManager.loadKDString("合并失败，同税率的正负数商品冲抵不了，请重新调整需要合并的单据！",
                "ItemMerge2OneHelper_1", "imc-sim-service"));
    }

    /**
     * With quantity 1 the unit prices become the absolute amount and taxamount, and num carries
     * the sign. Otherwise quantity is recomputed from the amount and the existing unit price
     * through UnitPriceHelper, and taxunitprice from taxamount and that quantity; a zero unit
     * price leaves the row as is, and a zero quantity leaves taxunitprice unchanged.
     */
    private static void calcNumAndPrice(JSONObject item, boolean isNumOne) {
        BigDecimal amount = BigDecimalUtil.getJsonBigDecimalVal(item.get("amount"));
        BigDecimal taxAmount = BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount"));
        if (isNumOne) {
            item.put("num", amount.signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE);
            item.put("unitprice", amount.abs());
            item.put("taxunitprice", taxAmount.abs());
            return;
        }
        BigDecimal unitPrice = BigDecimalUtil.getJsonBigDecimalVal(item.get("unitprice"));
        if (unitPrice.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal num = UnitPriceHelper.calcPriceOrNum(amount, unitPrice);
        item.put("num", num);
        if (num.compareTo(BigDecimal.ZERO) != 0) {
            item.put("taxunitprice", UnitPriceHelper.calcPriceOrNum(taxAmount, num));
        }
    }

    private static void removeGroup(JSONArray items, List<JSONObject> group) {
        for (JSONObject item : group) {
            for (int i = 0; i < items.size(); i++) {
                // Rows are matched by identity, so only that exact object is removed, and the
                // break stops after its first position.
                if (items.get(i) == item) {
                    items.remove(i);
                    break;
                }
            }
        }
    }

    private static void appendIds(StringBuilder ids, List<JSONObject> group) {
        for (JSONObject item : group) {
            ids.append(',').append(item.get("id"));
        }
    }

    private static BigDecimal sum(List<JSONObject> group, String key) {
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject item : group) {
            total = total.add(BigDecimalUtil.getJsonBigDecimalVal(item.get(key)));
        }
        return total;
    }

    /**
     * 取数不平处理：按“数量置为1”或正负冲抵合并开出的发票，其数量与原始单明细数量本就不同，
     * 关联原始单明细上因此产生的数量偏差清零
     */
    public static void dealOriginalBillNumDifference(DynamicObject[] invoices) {
        // Only invoices that have a non-blank mergelable field were merged by these rules; the
        // others are ignored.
        Set<Object> invoiceIds = new HashSet<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(invoice, "mergelable")
                    && StringUtils.isNotBlank(invoice.getString("mergelable"))) {
                invoiceIds.add(invoice.getPkValue());
            }
        }
        if (invoiceIds.isEmpty()) {
            return;
        }
        // The relation rows map invoices (tbillid) to source bills (sbillid).
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,tbillid",
                new QFilter("tbillid", "in", invoiceIds.toArray()).toArray());
        Set<Object> billIds = new HashSet<>(relations.length);
        for (DynamicObject relation : relations) {
            billIds.add(relation.get("sbillid"));
        }
        if (billIds.isEmpty()) {
            return;
        }
        // All properties are loaded so the update saves complete bills; every item of a linked
        // bill is zeroed, not only the items this invoice covered.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("id", "in", billIds.toArray()).toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                item.set("numdeviation", BigDecimal.ZERO);
            }
        }
        ImcSaveServiceHelper.update(bills);
    }
}
