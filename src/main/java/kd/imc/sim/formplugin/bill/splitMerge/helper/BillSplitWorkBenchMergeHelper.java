/*
 * Merges the invoice lines of the split workbench's invoices according to a merge rule. The rule
 * is loaded from the first selected bill, or a default is used. Each invoice's items are grouped
 * by a key built from the rule, and each group is folded into merged rows in a shared output
 * array. When the rule asks for it, original rows whose tax deviation is too large are split back
 * out of merged rows. Tail differences are then adjusted, the configured fields are cleared, and
 * the header totals are recomputed. Merged rows carry the comma-joined ids of their source rows,
 * and the split, subtract and deviation checks all depend on that id list.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeTaxDeviationDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 拆票工作台合并规则工具类
 */
public class BillSplitWorkBenchMergeHelper {


    /**
     * Row types "0" and "2" count as interchangeable non-discount rows when looking for a merge
     * target or a nearest-deviation candidate. Discount rows ("1") only ever match other "1" rows.
     */
    private static final Set<String> ROWTYPE_NOT_DISCOUNT = new ImmutableSet.Builder<String>().add("2").add("0").build();
    
    /**
     * 工作台合并规则处理单据
     *
     * @param that           插件入口
     * @param invoicesJson   单据详细
     * @param jqbh           机器编号
     * @param request        请求
     * @param allBillsAmount 所选单据总金额
     * @return {@link JSONObject}
     */
    public static JSONObject dynamicObjectCount(AbstractFormPlugin that, JSONObject invoicesJson, String jqbh, JSONObject request, BigDecimal allBillsAmount) {
        // Only the first selected bill is loaded, and its merge rule drives the whole batch. A
        // missing bill aborts with a business exception before any invoice is touched.
        String billId = request.getJSONArray("billIds").getString(0);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                String.join(",", "mergerule", "invoicetype", "salertaxno"),
                new QFilter("id", "=", Long.parseLong(billId)).toArray());
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("所选开票申请单不存在", "BillSplitWorkBenchMergeHelper_0", "imc-sim-service"));
        }
        // The bill holds only a reference to the rule, so the full strategy record is reloaded by
        // its primary key. A bill with no rule falls back to the default merge configuration.
        DynamicObject mergeRule = bill.getDynamicObject("mergerule");
        if (mergeRule != null) {
            mergeRule = BusinessDataServiceHelper.loadSingle(mergeRule.getPkValue(), "bdm_merge_rule_strategy");
        } else {
            mergeRule = BillMergeMethod.createDefaultMergeConfig();
        }
        // Multi-line merging, where rows are split back out when their deviation is too large,
        // needs deviationrule "1" together with nodeviationmergerule "2". Quantity-one mode needs
        // samerowtypemerge "2", and negative offset needs negativeoffset "2", compared without
        // regard to case.
        boolean isMerge2Multiline = "1".equals(mergeRule.getString("deviationrule"))
                && "2".equals(mergeRule.getString("nodeviationmergerule"));
        boolean isNumOne = "2".equals(mergeRule.getString("samerowtypemerge"));
        boolean isOffset = "2".equalsIgnoreCase(mergeRule.getString("negativeoffset"));
        JSONObject newInvoicesJson = new JSONObject();
        // The tax-difference mode comes from the bill and the machine number. It decides whether
        // the sum-based check (DIFF_AVG_001) and the discount-row check (DIFF_RPA_001) take part
        // in every deviation test below.
        TaxDiffEnum taxDiffEnum = new BillMergeHelper().getTaxDiff(bill, jqbh);
        for (String key : invoicesJson.keySet()) {
            JSONArray invoiceArr = invoicesJson.getJSONArray(key);
            JSONArray newInvoiceArr = new JSONArray();
            for (Object invoiceObj : invoiceArr) {
                JSONObject invoice = (JSONObject) invoiceObj;
                BigDecimal amount = invoice.getBigDecimal("invoiceamount");
                // In quantity-one mode each invoice must carry the full amount of all selected
                // bills. For example, a total of 1000 with an invoice of 600 throws, because a
                // partly applied bill cannot have its quantity forced to 1.
                if (isNumOne &&  allBillsAmount.compareTo(amount) != 0) {
                    throw new KDBizException(ResManager.loadKDString("所选单据手工处理与“合并规则数量置为1”不符，请调整合并规则",
                            "BillSplitWorkBenchMergeHelper_1", "imc-sim-service"));
                }
                //  返回合并key，并分组
                LinkedHashMap<String, List<JSONObject>> billDetailMaps = countItemsFormJson(invoice, mergeRule);
                // The groups come back in first-seen order, so merged rows keep the relative order
                // of the original lines.
                Collection<List<JSONObject>> detailLists = billDetailMaps.values();
                JSONArray newInvoiceItems = new JSONArray();
                // Groups are appended one after another into the same array. In quantity-one mode,
                // manualMerge rewrites every row accumulated so far after each group, not only the
                // rows of the current group.
                for (List<JSONObject> itemList : detailLists) {
                    mergeItems(invoice, newInvoiceItems, itemList, isMerge2Multiline, taxDiffEnum);
                    if (isNumOne) {
                        manualMerge(invoice, newInvoiceItems);
                    }
                }
                if (isOffset) {
                    // Offset merging is told it is a partial application whenever the invoice
                    // amount differs from the selected total, as in the 1000/600 example.
                    boolean isPartApply = allBillsAmount.compareTo(amount) != 0;
                    ItemMerge2OneHelper.manualOffsetMerge(invoice, newInvoiceItems, isNumOne, isPartApply);
                }
                // 尾差调整，提示
                List<String> taxDeviationMsg = adjustmentTailDifference(invoice, newInvoiceItems, taxDiffEnum);
                if (!CollectionUtils.isEmpty(taxDeviationMsg)) {
                    // With deviationrule "1" any tail difference is fatal: a MsgException lists
                    // the bill number of every selected bill, one per line. Under any other rule
                    // the messages are only shown as a tip for five seconds, and merging goes on.
                    if ("1".equals(mergeRule.getString("deviationrule"))) {
                        List<Long> pks = request.getJSONArray("billIds").toJavaList(Long.class);
                        DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill", "billno",
                                new QFilter("id", "in", pks).toArray());
                        throw new MsgException(
                                bills.stream()
                                        .map(originalbill -> String.format(
                                                ResManager.loadKDString("单据编号：%s", "BillSplitWorkBenchMergeHelper_4",
                                                        "imc-sim-service"),
                                                originalbill.getString("billno")))
                                        .collect(Collectors.joining(System.lineSeparator())));
                    }
                    that.getView().showTipNotification(String.join(System.lineSeparator(), taxDeviationMsg), 5000);
                }

                // 合并后单据重新赋值
                invoice.put("items", newInvoiceItems);
                // 清楚商品发票行字段
                clearItemInfo(mergeRule, invoice);
                // 重新计算票面字段
                // 重算票面 合计金额等金额
                calcBillHeadAmount(invoice, newInvoiceItems);
                // 合并后重新放入新的结果中
                newInvoiceArr.add(invoice);
            }
            // 合并后重新放入新的结果中
            newInvoicesJson.put(key, newInvoiceArr);
        }
        return newInvoicesJson;
    }

    /**
     * Folds one group into newInvoiceItems. Each source row either starts a new merged row, as a
     * copy, or is added into the last compatible row that this group appended. For example, rows
     * 2(id 3), 1(id 4), 2(id 5), 1(id 6) become "3,5" and "4,6". A "2" row could also absorb a "0"
     * row.
     */
    public static void mergeItems(JSONObject invoice, JSONArray newInvoiceItems, List<JSONObject> itemList, boolean isMerge2Multiline, TaxDiffEnum taxDiffEnum) {
        List<JSONObject> splitList = itemList;
        //记录原行下标
        Map<Integer, MergeTaxDeviationDTO> taxDeviationMap = new HashMap<>(itemList.size());
        // Rows before this index belong to earlier groups. Both the merge search and the later
        // split pass start here, so rows from different groups are never combined.
        int itemsNowIndex = newInvoiceItems.size();
        for (int i = 0; i < splitList.size(); i++) {
            JSONObject nowItem = splitList.get(i);
            taxDeviationMap.put(i, new MergeTaxDeviationDTO(nowItem.getString("rowtype"), getTaxDeviation(invoice, nowItem)));
            // 从新动态对象中找最后一项相同行类型的明细
            JSONObject tItem = findLastSameItem(newInvoiceItems, itemsNowIndex, nowItem);
            if (tItem == null) {
                JSONObject newItem = cloneJSONObject(nowItem);
                newInvoiceItems.add(newItem);
            } else {
                doMergeItem(tItem, nowItem);
            }
        }
        // Splitting runs only after the whole group is merged, because a row's deviation is known
        // only once all its sources have been added.
        if (isMerge2Multiline) {
            // 多行合并
            dealMergeTax(itemList, invoice, itemsNowIndex, taxDeviationMap, newInvoiceItems, taxDiffEnum);
        }
    }

    private static void dealMergeTax(List<JSONObject> itemList, JSONObject invoice, int itemsNowIndex, Map<Integer, MergeTaxDeviationDTO> taxDeviationMap, JSONArray newInvoiceItems, TaxDiffEnum taxDiffEnum) {
        // The loop bound is re-read on every pass, because splitting can append or remove rows
        // while the loop runs.
        for (int nowIndex = itemsNowIndex; nowIndex < newInvoiceItems.size(); nowIndex++) {
            JSONObject tItem = newInvoiceItems.getJSONObject(nowIndex);
            // A row without a comma in its id came from a single source row, so there is nothing
            // to split out of it.
            if (tItem.getString("id").contains(",")) {
                BigDecimal taxDeviation = getTaxDeviation(invoice, tItem);
                // 合并行税差超限时，拆出税差最接近的原始行
                if (BigDecimalUtil.compare(taxDeviation, BigDecimal.ZERO, InvoiceConstant.DIFFF_06)
                        || !checkBwTaxDeviation(invoice, newInvoiceItems, taxDiffEnum)
                        || !checkRpaTaxDeviation(invoice, tItem, taxDeviation, taxDiffEnum)) {
                    // Only source rows that actually sit inside this merged row are candidates.
                    // They are found by matching each remaining map position's id against the
                    // merged row's id list.
                    Set<String> rowIds = Stream.of(tItem.getString("id").split(",")).collect(Collectors.toSet());
                    Map<Integer, MergeTaxDeviationDTO> rowDeviationMap = taxDeviationMap.entrySet().stream()
                            .filter(e -> rowIds.contains(itemList.get(e.getKey()).getString("id")))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    Integer taxDeviationNearIndex = getTaxDeviationNear(rowDeviationMap, tItem.getString("rowtype"),
                            taxDeviation);
                    // A null result means no candidate of a compatible type is left, so the row
                    // stays as it is.
                    if (taxDeviationNearIndex != null) {
                        JSONObject sSubItem = itemList.get(taxDeviationNearIndex);
                        subItem(tItem, sSubItem);
                        // A plain row is taken out and then either merged into a later compatible
                        // row after this one or appended at the end.
                        if ("0".equals(sSubItem.getString("rowtype"))) {
                            // 再拆分
                            addOrMergeItem(sSubItem, invoice, newInvoiceItems, nowIndex, taxDiffEnum);
                            taxDeviationMap.remove(taxDeviationNearIndex);
                        } else if ("1".equals(sSubItem.getString("rowtype"))) {
                            // 折扣行的时候则进入特殊分支
                            // 原始明细，和该明细下标向前偏移1的行类型为折扣行，
                            // 连同前面存在折扣行 拆分出来，和原始单一起计算
                            JSONObject tBeDiscountItem = newInvoiceItems.getJSONObject(nowIndex - 1);
                            JSONObject sSubBeDiscountIem = itemList.get(taxDeviationNearIndex - 1);
                            subItem(tBeDiscountItem, sSubBeDiscountIem);
                            addOrMergeItem(sSubBeDiscountIem, sSubItem, invoice, newInvoiceItems, nowIndex, taxDiffEnum);
                            taxDeviationMap.remove(taxDeviationNearIndex);
                            taxDeviationMap.remove(taxDeviationNearIndex - 1);
                            // 索引回退,退回折扣行
                            nowIndex--;
                        } else {
                            // 原始明细，
                            // 则连同后面存在折扣行 拆分出来，和原始单一起计算
                            JSONObject tDiscountRow = newInvoiceItems.getJSONObject(nowIndex + 1);
                            JSONObject sDiscountRow = itemList.get(taxDeviationNearIndex + 1);
                            subItem(tDiscountRow, sDiscountRow);
                            // 如果折扣行金额归0了,则把这个折扣行删掉
                            if (tDiscountRow.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                                newInvoiceItems.remove(tDiscountRow);
                            }
                            // The pair is placed starting after the merged discount row's
                            // position, so it is never merged back into the row it just left.
                            addOrMergeItem(sSubItem, sDiscountRow, invoice, newInvoiceItems, nowIndex + 1, taxDiffEnum);
                            taxDeviationMap.remove(taxDeviationNearIndex);
                            taxDeviationMap.remove(taxDeviationNearIndex + 1);
                        }
                        // After the loop increments, the same merged row is tested again.
                        // Splitting repeats until its deviation passes or only one id remains.
                        nowIndex--;
                        // 退回原始明细
                    }
                }
            }
        }
    }

    /**
     * Applies only in DIFF_AVG_001 mode. The per-row deviations of all rows are summed, rounded to
     * two places and made absolute. The result may be at most DIFF_01 times the row count; with 3
     * rows, for example, the limit is 3 × DIFF_01.
     */
    private static boolean checkBwTaxDeviation(JSONObject invoice, JSONArray items, TaxDiffEnum taxDiffEnum) {
        if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
            return true;
        }
        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for(int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            taxDeviationSum = taxDeviationSum.add(getTaxDeviation(invoice, item));
        }
        BigDecimal taxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size()));
        return taxDeviation.compareTo(taxDeviationSum.setScale(2, BigDecimal.ROUND_HALF_UP).abs()) >= 0;
    }

    /**
     * The same sum check as above, run against a trial merge. Any row whose id appears within the
     * trial row's id string contributes the trial row's deviation instead of its own. isAddRow
     * adds one to the allowed count, for a discount row that is about to be inserted.
     */
    private static boolean checkBwMergeItem(JSONObject mergeItem, JSONObject invoice, JSONArray items, TaxDiffEnum taxDiffEnum, boolean isAddRow) {
        if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
            return true;
        }
        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for(int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (mergeItem.getString("id").contains(item.getString("id"))) {
                taxDeviationSum = taxDeviationSum.add(getTaxDeviation(invoice, mergeItem));
            } else {
                taxDeviationSum = taxDeviationSum.add(getTaxDeviation(invoice, item));
            }
        }
        BigDecimal taxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size() + (isAddRow ? 1 : 0)));
        return taxDeviation.compareTo(taxDeviationSum.setScale(2, BigDecimal.ROUND_HALF_UP).abs()) >= 0;
    }

    /**
     * rpa税差校验
     * @param invoice
     * @param item
     * @param taxDeviationSum
     * @param taxDiffEnum
     * @return
     */
    public static boolean checkRpaTaxDeviation(JSONObject invoice, JSONObject item,
            BigDecimal taxDeviationSum, TaxDiffEnum taxDiffEnum) {
        // Every mode other than DIFF_RPA_001, every invoice type that is not all-electronic, and
        // every row that is not a discount row passes at once. Only discount rows on such invoices
        // must keep their absolute deviation within DIFF_01.
        if (taxDiffEnum != TaxDiffEnum.DIFF_RPA_001) {
            return true;
        }
        if (!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            return true;
        }
        if (!"1".equals(item.getString("rowtype"))) {
            return true;
        }
        return taxDeviationSum.abs().compareTo(InvoiceConstant.DIFF_01) <=0;
    }

    private static Integer getTaxDeviationNear(Map<Integer, MergeTaxDeviationDTO> taxDeviationMap, String rowType, BigDecimal taxDeviation) {
        Set<Map.Entry<Integer, MergeTaxDeviationDTO>> entries = taxDeviationMap.entrySet();
        // 折扣行找折扣行的税差，非折扣行在非折扣行中找
        List<Map.Entry<Integer, MergeTaxDeviationDTO>> taxDeviationList = entries.stream()
                .filter(o -> o.getValue().getRowType().equals(rowType) ||
                        ROWTYPE_NOT_DISCOUNT.contains(o.getValue().getRowType()) && ROWTYPE_NOT_DISCOUNT.contains(rowType))
                .collect(Collectors.toList());
        return BillMergeHelper.getTaxDeviationNear(taxDeviationList, taxDeviation);

    }


    /**
     * Looks for the first later row of exactly the same row type that can absorb sItem. Each
     * candidate is tested on a copy, and the real row is changed only when both the DIFFF_06 check
     * and the sum check pass. If no row qualifies, a copy of sItem is appended at the end.
     */
    private static void addOrMergeItem(JSONObject sItem,
            JSONObject invoice, JSONArray newInvoiceItems, int startIndex, TaxDiffEnum taxDiffEnum) {
        for (int i = startIndex + 1; i < newInvoiceItems.size(); i++) {
            JSONObject tItem = newInvoiceItems.getJSONObject(i);
            if (sItem.getString("rowtype")
                    .equals(tItem.getString("rowtype"))) {
                JSONObject beMergeItem = cloneJSONObject(tItem);
                if (checkMergeItem(beMergeItem, sItem, invoice) && checkBwMergeItem(beMergeItem, invoice, newInvoiceItems, taxDiffEnum, false)) {
                    doMergeItem(tItem, sItem);
                    return;
                }
            }
        }
        // 如果没找到可以合并的行
        JSONObject sItemNew = cloneJSONObject(sItem);
        newInvoiceItems.add(sItemNew);
    }

    /**
     * Re-places a discounted row and its discount row as a pair. A "2" row is tried together with
     * the discount row after it. A "0" row can absorb the discounted row and then gets a copy of
     * the discount row inserted right after it. Without a match, the pair is appended in order.
     */
    private static void addOrMergeItem(JSONObject sBeDisountItem, JSONObject sDiscountItem,
            JSONObject invoice, JSONArray newInvoiceItems, int startIndex, TaxDiffEnum taxDiffEnum) {

        for (int i = startIndex + 1; i < newInvoiceItems.size(); i++) {
            JSONObject tItem = newInvoiceItems.getJSONObject(i);

            // 跳过折扣行，只与原始行或被折扣行比较
            if ("1".equals(tItem.getString("rowtype"))) {
                continue;
            }
            // 被折扣行，连同下一行的折扣行一起比较
            if ("2".equals(tItem.getString("rowtype"))) {
                // 折扣行存在情况下，判断折扣基础行和折扣行是否可以合并
                JSONObject discountItem = newInvoiceItems.getJSONObject(i + 1);
                JSONObject beNormalMerItem = cloneJSONObject(tItem);
                JSONObject beDiscountMergeItem = cloneJSONObject(discountItem);
                if (checkMergeItem(beNormalMerItem, sBeDisountItem, invoice)
                        && checkMergeItem(beDiscountMergeItem, sDiscountItem, invoice)
                        && checkBwMergeItem(beNormalMerItem, invoice, newInvoiceItems, taxDiffEnum, false) &&
                        checkRpaMergeItem(beDiscountMergeItem, sDiscountItem, invoice)) {
                    doMergeItem(tItem, sBeDisountItem);
                    doMergeItem(discountItem, sDiscountItem);
                    return;
                }
            } else {
                // 折扣行不存在情况下，判断原始行和拆分的基础行可不可以合并，可以则在其后新增折扣行
                JSONObject beNormalMerItem = cloneJSONObject(tItem);
                if (checkMergeItem(beNormalMerItem, sBeDisountItem, invoice) && checkBwMergeItem(beNormalMerItem, invoice, newInvoiceItems, taxDiffEnum, true)) {
                    doMergeItem(tItem, sBeDisountItem);
                    JSONObject sDiscountItemNew = cloneJSONObject(sDiscountItem);
                    newInvoiceItems.add(i + 1, sDiscountItemNew);
                    return;
                }
            }
        }
        // Appending in this order keeps each discount row directly after its discounted row, which
        // the other methods in this class rely on.
        JSONObject sBeDisountItemNew = cloneJSONObject(sBeDisountItem);
        newInvoiceItems.add(sBeDisountItemNew);
        JSONObject sDiscountItemNew = cloneJSONObject(sDiscountItem);
        newInvoiceItems.add(sDiscountItemNew);
    }

    /**
     * Merges into the row it is given, which is always a copy here, and tests the result against
     * the tighter DIFF_01 tolerance rather than DIFFF_06.
     */
    private static boolean checkRpaMergeItem(JSONObject beDiscountMergeItem, JSONObject sDiscountItem, JSONObject invoice) {
        doMergeItem(beDiscountMergeItem, sDiscountItem);
        return checkItemlessThanDeviation(beDiscountMergeItem, invoice, InvoiceConstant.DIFF_01);
    }


    /**
     * The inverse of doMergeItem: drops sItem's id from the comma list and subtracts its four
     * amounts. For example, id "3,5,7" with amount 300, minus id "5" with amount 100, leaves "3,7"
     * with amount 200.
     */
    private static void subItem(JSONObject beMergeItem, JSONObject sItem) {
        String[] ids = beMergeItem.getString("id").split(",");
        beMergeItem.put("id", Stream.of(ids)
                .filter(id -> !sItem.getString("id").equals(id))
                .collect(Collectors.joining(",")));
        beMergeItem.put("amount",
                BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("amount"))
                        .subtract(BigDecimalUtil.getJsonBigDecimalVal(sItem.get("amount"))));
        beMergeItem.put("taxamount",
                BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("taxamount"))
                        .subtract(BigDecimalUtil.getJsonBigDecimalVal(sItem.get("taxamount"))));
        beMergeItem.put("tax", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("tax"))
                .subtract(BigDecimalUtil.getJsonBigDecimalVal(sItem.get("tax"))));
        beMergeItem.put("num", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("num"))
                .subtract(BigDecimalUtil.getJsonBigDecimalVal(sItem.get("num"))));
    }


    /**
     * 从新动态对象中找最后一项相同行类型的明细
     * @param newInvoiceItems 合并后的明细
     * @param itemsNowIndex   本组明细在合并后明细中的起始索引
     * @param sItem           原明细
     * @return 找到的明细，不存在为null
     */
    private static JSONObject findLastSameItem(JSONArray newInvoiceItems, int itemsNowIndex,
            JSONObject sItem) {
        // Scans backwards and stops at the group's start index, so the match is the most recent
        // compatible row of this group, or none.
        for (int i = newInvoiceItems.size() - 1; i >= itemsNowIndex; i--) {
            JSONObject item = newInvoiceItems.getJSONObject(i);
            if (sItem.getString("rowtype").equals(item.getString("rowtype")) ||
                    ROWTYPE_NOT_DISCOUNT.contains(sItem.getString("rowtype")) &&
                    ROWTYPE_NOT_DISCOUNT.contains(item.getString("rowtype"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * 获取原单据明细每一项税差
     *
     * @param invoice 发票
     * @param item    明细
     * @return {@code BigDecimal}
     */
    private static BigDecimal getTaxDeviation(JSONObject invoice, JSONObject item) {
        // 重新计算税额
        // 含税：税额=合计金额/（1+税率）*税率
        // 未含税：税额=金额*税率
        BigDecimal calcTax = TaxCalcUtil.calTax(
                BigDecimalUtil.getJsonBigDecimalVal(item.get("amount")),
                BigDecimalUtil.getJsonBigDecimalVal(invoice.get("deduction")),
                item.getString("taxrate"),
                false,
                6);
        //税差=明细税额-重新计算税额
        return BigDecimalUtil.getJsonBigDecimalVal(item.get("tax"))
                .subtract(calcTax)
                .setScale(2, BigDecimal.ROUND_HALF_UP);
    }


    public static void manualMerge(JSONObject invoice, JSONArray newInvoiceItems) {
        for (Object item : newInvoiceItems) {
            JSONObject itemJson = (JSONObject) item;
            // 数量置为1，
            // 对于为负数的，num也改成负数
            if (!"1".equals(itemJson.getString("rowtype"))) {
                // Discount rows keep their values. Every other row gets a quantity of 1, or -1
                // when its amount is negative, and both unit prices become the row's totals. For
                // example, an amount of -80 gives num -1 and unitprice -80.
                BigDecimal num = BigDecimal.ONE;
                if (BigDecimal.ZERO.compareTo(itemJson.getBigDecimal("amount")) > 0) {
                    num = num.negate();
                }
                itemJson.put("num", num);
                itemJson.put("unitprice", itemJson.get("amount"));
                itemJson.put("taxunitprice", itemJson.get("taxamount"));
            }
        }
        // Marks the invoice as merged with its quantities rewritten, the same mark clearItemInfo
        // sets when it clears num.
        invoice.put("mergelable", "1");
    }

    /**
     * 检查要合并动态对象
     *
     * @param beMergeItem 更新合并到的动态对象
     * @param item        动态对象
     * @param invoice     动态对象
     * @return 是否满足
     */
    private static boolean checkMergeItem(JSONObject beMergeItem,
                                          JSONObject item, JSONObject invoice) {
        // doMergeItem writes into beMergeItem, so every caller passes a copy to keep a rejected
        // trial merge from touching the real row.
        doMergeItem(beMergeItem, item);
        // 小于0.06 为true
        return checkItemlessThanDeviation(beMergeItem, invoice, InvoiceConstant.DIFFF_06);
    }

    /**
     * 执行 合并项
     *
     * @param beMergeItem 更新合并到的动态对象
     * @param item        动态对象
     */
    private static void doMergeItem(JSONObject beMergeItem, JSONObject item) {
        // Ids are joined with a comma. Merging id 101 into "100" gives "100,101", and this list is
        // what subItem and the split logic take apart again.
        beMergeItem.put("id", beMergeItem.get("id")
                + "," + item.get("id"));
        beMergeItem.put("amount",
                BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("amount"))
                        .add(BigDecimalUtil.getJsonBigDecimalVal(item.get("amount"))));
        beMergeItem.put("taxamount",
                BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("taxamount"))
                        .add(BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount"))));
        beMergeItem.put("tax", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("tax"))
                .add(BigDecimalUtil.getJsonBigDecimalVal(item.get("tax"))));
        beMergeItem.put("num", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("num"))
                .add(BigDecimalUtil.getJsonBigDecimalVal(item.get("num"))));
    }

    /**
     * 判断当前行的税差是否少于限制
     *
     * @param item    合并行
     * @param invoice 发票
     * @param diff    限制具体
     * @return 小于限制为true,其他为false
     */
    public static boolean checkItemlessThanDeviation(JSONObject item, JSONObject invoice,
                                            BigDecimal diff) {
        // Tax-inclusive invoices (hsbz "1") recompute tax from taxamount, and all others from
        // amount. Discount rows are computed without the invoice's deduction.
        boolean isTax = "1".equals(invoice.getString("hsbz"));
        BigDecimal tax = BigDecimalUtil.getJsonBigDecimalVal(item.get("tax"));

        BigDecimal deduction = BigDecimalUtil.getJsonBigDecimalVal(invoice.get("deduction"));
        if ("1".equals(item.getString("rowtype"))) {
            deduction = BigDecimal.ZERO;
        }

        BigDecimal calcTax = TaxCalcUtil.calTax(
                isTax ? BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount")) :
                        BigDecimalUtil.getJsonBigDecimalVal(item.get("amount")),
                deduction, item.getString("taxrate"), isTax, 6);
        // Returns true when the recomputed tax and the row's tax do not differ by more than diff.
        return !BigDecimalUtil.compare(calcTax, tax, diff);
    }


    /**
     * 计算单据票面信息
     *
     * @param invoice         发票
     * @param newInvoiceItems 合并后的明细
     */
    private static void calcBillHeadAmount(JSONObject invoice,
            JSONArray newInvoiceItems) {
        // Sums the merged rows: amount gives invoiceamount, taxamount gives totalamount, and tax
        // gives totaltax.
        BigDecimal invoiceamount = BigDecimal.ZERO;
        BigDecimal totalamount = BigDecimal.ZERO;
        BigDecimal totaltax = BigDecimal.ZERO;
        for (int i = 0; i < newInvoiceItems.size(); i++) {
            JSONObject dyNew = newInvoiceItems.getJSONObject(i);
            invoiceamount = invoiceamount
                    .add(BigDecimalUtil.getJsonBigDecimalVal(dyNew.get("amount")));
            totalamount = totalamount
                    .add(BigDecimalUtil.getJsonBigDecimalVal(dyNew.get("taxamount")));
            totaltax = totaltax.add(BigDecimalUtil.getJsonBigDecimalVal(dyNew.get("tax")));
        }
        invoice.put("invoiceamount", invoiceamount);
        invoice.put("totalamount", totalamount);
        invoice.put("totaltax", totaltax);
    }

    /**
     * 尾差调整
     *
     * @param invoice 条目实体
     * @return {@code List<String>} 调整后提示信息列表
     */
    private static List<String> adjustmentTailDifference(JSONObject invoice,
                                                         JSONArray newInvoiceItems, TaxDiffEnum taxDiffEnum) {


        // Recomputes each merged row's tax the same way as checkItemlessThanDeviation. A row that
        // fails any of the three deviation tests gets its tax rebuilt from taxamount.
        boolean isTax = "1".equals(invoice.getString("hsbz"));
        List<String> msgList = new ArrayList<>(newInvoiceItems.size());
        for (int i = 0; i < newInvoiceItems.size(); i++) {
            JSONObject item = newInvoiceItems.getJSONObject(i);
            BigDecimal itemTaxAmount = BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount"));
            BigDecimal tax = BigDecimalUtil.getJsonBigDecimalVal(item.get("tax"));
            // A blank tax rate is treated as "0" so that the tax calculation still receives a
            // value.
            String taxRate = StringUtils.isNotBlank(item.getString("taxrate")) ? item.getString("taxrate") : "0";
            BigDecimal deduction = "1".equals(item.getString("rowtype")) ? BigDecimal.ZERO
                    : BigDecimalUtil.getJsonBigDecimalVal(invoice.get("deduction"));
            BigDecimal calcTax = TaxCalcUtil.calTax(isTax ?
                            itemTaxAmount :
                            BigDecimalUtil.getJsonBigDecimalVal(item.get("amount")),
                    deduction, taxRate, isTax, 6);
            // The sum check re-reads every row each time, so rows already recomputed earlier in
            // this loop change the result for the rows after them.
            if (BigDecimalUtil.compare(calcTax, tax, InvoiceConstant.DIFFF_06) ||
                !checkBwTaxDeviation(invoice, newInvoiceItems, taxDiffEnum) ||
                !checkRpaTaxDeviation(invoice, item, calcTax.subtract(tax), taxDiffEnum)) {
                // 把原来含税金额拆成分开两份
                calcTax = TaxCalcUtil.calTax(itemTaxAmount, deduction, taxRate, true, 2);
                item.put("tax", calcTax);
                item.put("amount", itemTaxAmount.subtract(calcTax));
                // The message uses a 1-based row number and the tax as it was before
                // recomputation, rounded to two places.
                msgList
                        .add(String
                        .format(ResManager.loadKDString("第%1$s行合并后税额超尾差，已进行重算，原合并税额为%2$s",
                                        "BillSplitWorkBenchMergeHelper_3", "imc-sim-service"), i + 1,
                                tax.setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
            // Prices are checked after any recomputation, because the amount may just have
            // changed.
            calcPrice(item);
        }
        return msgList;
    }

    /**
     * A null or zero quantity zeroes both unit prices. Otherwise a unit price is recalculated only
     * when quantity × price differs from its amount by more than DIFF_01, so prices that still fit
     * are left as they are.
     */
    private static void calcPrice(JSONObject item) {
        BigDecimal num = BigDecimalUtil.getJsonBigDecimalVal(item.get("num"));
        if (MathUtils.isNullOrZero(num)) {
            item.put("taxunitprice", BigDecimal.ZERO);
            item.put("unitprice", BigDecimal.ZERO);
            return;
        } else {
            // 单价乘数量与金额不匹配时,重新计算单价
            BigDecimal unitPrice = BigDecimalUtil.getJsonBigDecimalVal(item.get("unitprice"));
            BigDecimal amount = BigDecimalUtil.getJsonBigDecimalVal(item.get("amount"));
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice),
                    amount,
                    InvoiceConstant.DIFF_01)) {
                item.put("unitprice", UnitPriceHelper.calcPriceOrNum(amount, num));
            }
            BigDecimal taxUnitPrice = BigDecimalUtil.getJsonBigDecimalVal(item.get("taxunitprice"));
            BigDecimal taxAmount = BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount"));
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), taxAmount,
                    InvoiceConstant.DIFF_01)) {
                item.put("taxunitprice", UnitPriceHelper.calcPriceOrNum(taxAmount, num));
            }
        }
    }

    /**
     * 返回每一项根据指定字段合并
     *
     * @param invoice 动态对象
     * @return 根据指定字段 返回每一项
     */
    private static LinkedHashMap<String, List<JSONObject>> countItemsFormJson(
            JSONObject invoice, DynamicObject mergeRule) {
        // Groups the items, keeping the order in which each key is first seen.
        JSONArray items = invoice.getJSONArray("items");

        LinkedHashMap<String, List<JSONObject>> returnMap = new LinkedHashMap<>(items.size());

        for (int i = 0; i < items.size(); i++) {
            JSONObject itemObject = items.getJSONObject(i);
            switch (itemObject.getString("rowtype")) {
                // Plain and discounted rows are grouped by their own key.
                case "0":
                case "2":
                    String mergeBillDetailKey = getMergeBillDetailKey(invoice, itemObject,
                            mergeRule);
                    List<JSONObject> dynamicObjects = returnMap.computeIfAbsent(mergeBillDetailKey,
                            k -> new ArrayList<>());
                    dynamicObjects.add(itemObject);
                    break;
                // A discount row is filed under the key of the row just before it. This relies on
                // that row's group already existing, which holds when the discount row follows a
                // "0" or "2" row.
                case "1":
                    // 折扣行跟随上一行的分组
                    returnMap.get(getMergeBillDetailKey(invoice, items.getJSONObject(i - 1),
                            mergeRule)).add(itemObject);
                    break;
                // Rows of any other type go into no group, so they are left out of the merged
                // result.
                default: break;
            }
        }
        return returnMap;
    }

    private static String getMergeBillDetailKey(JSONObject invoice, JSONObject item,
                                                DynamicObject mergeRule) {
        // The key always starts with goodsname, a "1"/"0" discount flag and taxrate. The fields
        // named in itemmergekey follow in their configured order.
        List<String> list = new ArrayList<>(15);
        list.add(item.getString("goodsname"));
        list.add("1".equals(item.get("rowtype")) ? "1" : "0");
        list.add(item.getString("taxrate"));
        String price = "1".equals(invoice.getString("hsbz")) ? item.getString("taxunitprice") :
                item.getString("unitprice");
        String itemMergeKey = mergeRule.getString("itemmergekey");
        if (StringUtils.isNotBlank(itemMergeKey)) {
            String[] itemMergeFields = itemMergeKey.split(",");
            for (String itemMergeField : itemMergeFields) {
                // "price" stands for the tax-inclusive unit price on hsbz "1" invoices and for the
                // plain unit price otherwise.
                if ("price".equals(itemMergeField)) {
                    list.add(price);
                } else {
                    Object billValue = item.get(itemMergeField);
                    // Other fields are read directly from the item. A missing field contributes
                    // the text "null", so two items both lacking it still share a key.
                    list.add(String.valueOf(billValue));
                }
            }
        }
        // For example, itemmergekey "price,spec" gives goodsname, "0", taxrate, the price and
        // spec, joined by the separator string.
        return String.join("●◆■", list);
    }

    /**
     * 清除当前发票项信息
     *
     * @param mergeRule 合并规则
     * @param invoice   发票
     */
    private static void clearItemInfo(DynamicObject mergeRule, JSONObject invoice) {
        // A blank clearitemkey leaves the merged rows untouched.
        String clearItemKey = mergeRule.getString("clearitemkey");
        if (StringUtils.isBlank(clearItemKey)) {
            return;
        }
        // 选择清空数量字段,则需要写入合并标记
        if (clearItemKey.contains("num")) {
            invoice.put("mergelable", "1");
        }
        // The key set of the first item decides which generic fields exist. "price" and "num" are
        // cleared to null, and other listed fields that exist are set to an empty string.
        String[] itemKeyArr = clearItemKey.split(",");
        JSONArray items = invoice.getJSONArray("items");
        Set<String> itemKeys = items.getJSONObject(0).keySet();
        for (Object itemJson : items) {
            JSONObject item = (JSONObject) itemJson;
            for (String itemKey : itemKeyArr) {
                if ("price".equals(itemKey)) {
                    item.put("unitprice", null);
                    item.put("taxunitprice", null);
                } else if ("num".equals(itemKey)) {
                    item.put("num", null);
                } else if (itemKeys.contains(itemKey)) {
                    item.put(itemKey, "");
                }
            }
        }
    }

    /**
     * Copies only the top-level entries, so values are shared with the source. This is enough here
     * because doMergeItem and subItem always store new values with put and never change the old
     * values in place.
     */
    public static JSONObject cloneJSONObject(JSONObject json) {
        JSONObject newJson = new JSONObject();
        Set<Map.Entry<String, Object>> entries = json.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            newJson.put(entry.getKey(), entry.getValue());
        }
        return newJson;
    }


}
