/*
 * Offsets a bill's opposite-sign item rows against its same-sign rows within each tax rate,
 * removing the consumed rows and folding their amounts into one remaining row.
 * differentGoodsItemsMerge runs all checks before any row is changed. checkItemCanMerge groups
 * rows by tax rate and rejects any rate whose total is zero or has the wrong sign. reMerge then
 * handles each rate that holds an opposite-sign row: it totals the opposite-sign groups, consumes
 * same-sign groups until one is larger, adjusts that group's first row, deletes the merged rows
 * and repoints relations at the adjusted row.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper.offsetOld;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillCheckMethod;

@Deprecated
public class BillNegativeOffsetMethodOld {

    public static void differentGoodsItemsMerge(List<BillRelationDTO> relations, Map<Long, DynamicObject> detailId2BillMap
            , DynamicObject bill, DynamicObject rule) {
        // Rule value "2" rewrites each adjusted row as quantity one (or minus one on the
        // negative-bill path), with the amount moved into the unit prices.
        boolean isNumOne = "2".equals(rule.getString("samerowtypemerge"));
        // The sign of the whole bill decides which rows are absorbed: on a positive bill, groups
        // summing to zero or below; on a negative bill, groups summing to zero or above.
        boolean isAmountBiggerThanZero = bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0;
        //检查单据选择部分申请正数和全部申请负数之间是否可以合并
        BillCheckMethod.checkPartApply(detailId2BillMap, bill, relations);
        //获取被处理的行
        CheckItemCanMergeVo itemCheckVo = checkItemCanMerge(bill, isAmountBiggerThanZero);
        //开始合并，合并结果最终通过needMergeItemPks进行合并
        reMerge(relations, itemCheckVo, bill, isAmountBiggerThanZero, isNumOne);

    }

    /**
     * Builds the per-rate groups and the set of rates needing work, then runs mergeCheck, which
     * throws before reMerge touches any row.
     */
    private static CheckItemCanMergeVo checkItemCanMerge(DynamicObject bill, boolean isAmountBiggerThanZero) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        HashMap<Object, List<List<DynamicObject>>> map = new HashMap<>();
        HashSet<Object> needDealTaxRate = new HashSet<>();
        int size = items.size();
        createTaxRateDivideMap(items, map, size, needDealTaxRate, isAmountBiggerThanZero);

        //判断各个税目里金额是否正常
        mergeCheck(bill, isAmountBiggerThanZero, map);
        CheckItemCanMergeVo vo = new CheckItemCanMergeVo();
        vo.setItemMap(map);
        vo.setNeedDealTaxRate(needDealTaxRate);
        return vo;
    }

    /**
     * 按税率分组，rowtype为1的行与其前一行归为同一组
     */
    private static void createTaxRateDivideMap(DynamicObjectCollection items, HashMap<Object, List<List<DynamicObject>>> map,
                                               int size, HashSet<Object> needDealTaxRate, boolean isAmountBiggerThanZero) {
        // Index i may jump by two: a row whose next row has rowtype "1" takes that row into its
        // own group, so the attached row is never visited alone and never tested by the sign check
        // below.
        for (int i = 0; i < size; i++) {
            DynamicObject item = (DynamicObject) items.get(i);
            // A row not on the bill's side marks its tax rate as needing an offset; on a positive
            // bill a zero row counts too, since the test is strictly greater than zero.
            if (item.getBigDecimal("remainvalidamount")
                    .compareTo(BigDecimal.ZERO) > 0 != isAmountBiggerThanZero && !"1".equals(item.getString("rowtype"))) {
                needDealTaxRate.add(item.getString("taxrate"));
            }
            String taxRate = item.getString("taxrate");
            // Both branches build the same one- or two-row group and differ only in whether the
            // rate's list already exists. Example: rows A(13%), B(13%, rowtype 1), C(9%) give 13%
            // -> [[A,B]] and 9% -> [[C]].
            if (map.containsKey(taxRate)) {
                List<List<DynamicObject>> list = map.get(taxRate);
                ArrayList<DynamicObject> itemList = new ArrayList<>();
                itemList.add(item);
                if (i + 1 < size) {
                    DynamicObject nextItem = (DynamicObject) items.get(i + 1);
                    if ("1".equals(nextItem.getString("rowtype"))) {
                        itemList.add(nextItem);
                        i++;
                    }
                }
                list.add(itemList);
            } else {
                ArrayList<DynamicObject> divideItems = new ArrayList<>();
                ArrayList<List<DynamicObject>> itemListContainer = new ArrayList<>();
                divideItems.add(item);
                itemListContainer.add(divideItems);
                if (i + 1 < size) {
                    DynamicObject nextItem = (DynamicObject) items.get(i + 1);
                    if ("1".equals(nextItem.getString("rowtype"))) {
                        divideItems.add(nextItem);
                        i++;
                    }
                }
                map.put(taxRate, itemListContainer);
            }
        }
    }

    /**
     * Checks every rate, not only those needing work: the sum of all its rows' remaining amounts
     * must be nonzero and have the bill's sign. On a positive bill, rows 100 and -130 total -30
     * and fail.
     */
    private static void mergeCheck(DynamicObject bill, boolean isAmountBiggerThanZero, HashMap<Object, List<List<DynamicObject>>> map) {
        for (Map.Entry<Object, List<List<DynamicObject>>> entry : map.entrySet()) {
            List<List<DynamicObject>> list = entry.getValue();
            BigDecimal taxRateTotalTaxAmount = BigDecimal.ZERO;
            for (List<DynamicObject> itemList : list) {
                for (DynamicObject item : itemList) {
                    BigDecimal itemTaxAmount = item.getBigDecimal("remainvalidamount");
                    taxRateTotalTaxAmount = taxRateTotalTaxAmount.add(itemTaxAmount);
                }
            }
            if (isAmountBiggerThanZero && taxRateTotalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，负数商品冲抵不了," +
                        "开票申请单编号%s，请重新调整需要合并的单据！", "BillNegativeOffsetMethod_1", "imc-sim-service", new Object[0]), bill.getString("billno")));
            }

            if (!isAmountBiggerThanZero && taxRateTotalTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，正数商品冲抵不了," +
                        "开票申请单编号%s，请重新调整需要合并的单据！", "BillNegativeOffsetMethod_2", "imc-sim-service", new Object[0]), bill.getString("billno")));
            }

            if (taxRateTotalTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并之后金额不能为0,开票申请单编号%s，请重新调整需要合并的单据！", "BillCheckMethod_12",
                        "imc-sim-service", new Object[0]), bill.getString("billno")));
            }
        }
    }

    private static void reMerge(List<BillRelationDTO> relations, CheckItemCanMergeVo itemCheckVo,
                                DynamicObject bill, boolean isAmountBiggerThanZero, boolean isNumOne) {
        HashSet<Object> needDealTaxRate = itemCheckVo.getNeedDealTaxRate();
        HashMap<Object, List<List<DynamicObject>>> itemTaxRateMap = itemCheckVo.getItemMap();
        // Each rate is handled on its own, so adjustments in one rate never affect another rate's
        // groups.
        for (Object taxRate : needDealTaxRate) {
            List<List<DynamicObject>> taxRateItemList = itemTaxRateMap.get(taxRate);
            HashMap<BigDecimal, List<List<DynamicObject>>> map = new HashMap<>();

            // Keys groups by their summed remaining amount; groups with equal sums share a key.
            // BigDecimal keys compare by value and scale, so 20.0 and 20.00 stay under separate
            // keys, while sorting still places them together.
            for (List<DynamicObject> listItem : taxRateItemList) {
                BigDecimal itemRemainAmount = BigDecimal.ZERO;
                for (DynamicObject item : listItem) {
                    itemRemainAmount = itemRemainAmount.add(item.getBigDecimal("remainvalidamount"));
                }
                List<List<DynamicObject>> taxRateItems = map.get(itemRemainAmount) == null ? new ArrayList<>(4) : map.get(itemRemainAmount);
                taxRateItems.add(listItem);
                map.put(itemRemainAmount, taxRateItems);
            }
            Set<BigDecimal> keySet = map.keySet();
            // Sorted ascending by value, e.g. group sums 100, -30, -20 give [-30, -20, 100]. The
            // count methods read the opposite-sign end, and the merge methods walk from the other
            // end.
            Object[] sortedArray = keySet.stream().sorted().toArray();

            NeedMergeItemVo mergeVo;
            // Count must run before merge: merge starts from count's totals and appends to the
            // same key set. The set ends up holding the absorbed rows and the fully consumed
            // same-sign rows, but never the adjusted target row.
            if (isAmountBiggerThanZero) {
                NeedMergeItemVo countVo = negativeCountAmount(sortedArray, map);
                mergeVo = negativeMergeCount(countVo, sortedArray, map, isNumOne);
            } else {
                NeedMergeItemVo countVo = positiveCountAmount(sortedArray, map);
                mergeVo = positiveMergeCount(countVo, sortedArray, map, isNumOne);
            }
            // Rows are removed before relations are repointed; both steps read the same key set,
            // and the target row survives because its key is not in it.
            dealBillItem(bill, mergeVo);
            dealRelations(relations, mergeVo);
        }
        // Set after the loop, so it is set even when no rate needed an offset.
        bill.set("mergelable", "2");
    }

    /**
     * 汇总不大于0的金额行
     */
    private static NeedMergeItemVo negativeCountAmount(Object[] sortedArray, HashMap<BigDecimal, List<List<DynamicObject>>> map) {
        // Walks keys upward from the most negative and stops at the first positive key, so
        // zero-sum groups are included. With [-30, -20, 100] and row taxes -3 and -2 it returns
        // amount -50, tax -5 and every row key of those groups; needMergeTax is set only when a
        // group is taken.
        NeedMergeItemVo result = new NeedMergeItemVo();
        BigDecimal totalMergeAmount = BigDecimal.ZERO;
        BigDecimal totalMergeTax = BigDecimal.ZERO;
        for (Object o : sortedArray) {
            BigDecimal taxAmount = (BigDecimal) o;
            List<List<DynamicObject>> listItem = map.get(taxAmount);
            if (taxAmount.compareTo(BigDecimal.ZERO) > 0) {
                return result;
            }
            for (List<DynamicObject> items : listItem) {
                // taxAmount is the sum of the whole group, so add it once per group
                totalMergeAmount = totalMergeAmount.add(taxAmount);
                result.setNeedMergeTaxAmount(totalMergeAmount);
                for (DynamicObject item : items) {
                    totalMergeTax = totalMergeTax.add(item.getBigDecimal("remainvalidtax"));
                    result.setNeedMergeTax(totalMergeTax);
                    result.getNeedMergeItemPks().add(item.getPkValue());
                }
            }
        }
        return result;
    }

    /**
     * 获取合并结果
     */
    private static NeedMergeItemVo negativeMergeCount(NeedMergeItemVo vo, Object[] sortedArray,
                                                      HashMap<BigDecimal, List<List<DynamicObject>>> amountKeyMap, boolean isNumOne) {
        // Works in magnitudes: in the example above it owes 50 in amount and 5 in tax, and walks
        // group sums from the largest down.
        BigDecimal needMergeTaxAmount = vo.getNeedMergeTaxAmount().abs();
        BigDecimal needMergeTax = vo.getNeedMergeTax().abs();
        for (int i = sortedArray.length - 1; i >= 0; i--) {
            BigDecimal taxAmount = (BigDecimal) sortedArray[i];
            List<List<DynamicObject>> listItems = amountKeyMap.get(taxAmount);

            for (List<DynamicObject> items : listItems) {
                BigDecimal itemsRemainAmount = BigDecimal.ZERO;
                BigDecimal itemsRemainTax = BigDecimal.ZERO;
                for (DynamicObject item : items) {
                    itemsRemainAmount = itemsRemainAmount.add(item.getBigDecimal("remainvalidamount"));
                    itemsRemainTax = itemsRemainTax.add(item.getBigDecimal("remainvalidtax"));

                }
                // The first group larger than the amount still owed absorbs the rest, and only its
                // first row changes. Example: first row amount 100, tax 13, owing 50 and 5, gives
                // amount 50, tax 8 and a tax-exclusive amount of 42.
                if (itemsRemainAmount.compareTo(needMergeTaxAmount) > 0) {
                    DynamicObject firstItem = items.get(0);
                    BigDecimal remainValidAmount = firstItem.getBigDecimal("remainvalidamount");
                    BigDecimal remainTaxAmount = remainValidAmount.subtract(needMergeTaxAmount);
                    firstItem.set("remainvalidamount", remainTaxAmount);
                    BigDecimal mergedTax = firstItem.getBigDecimal("remainvalidtax").subtract(needMergeTax);
                    firstItem.set("remainvalidtax", mergedTax);
                    BigDecimal itemAmount = remainTaxAmount.subtract(mergedTax);
                    // Quantity is recomputed from the 42 and the unit price only when the price is
                    // nonzero; otherwise the old quantity stays.
                    if (BigDecimal.ZERO.compareTo(firstItem.getBigDecimal("unitprice")) != 0) {
                        BigDecimal remainNum = UnitPriceHelper.calcPriceOrNum(itemAmount, firstItem.getBigDecimal("unitprice"));
                        firstItem.set("remainvalidnum", remainNum);
                    }
                    // With the one-quantity rule the row becomes quantity 1, tax-exclusive unit
                    // price 42 and tax-inclusive unit price 50, overriding the quantity just
                    // computed.
                    if (isNumOne) {
                        firstItem.set("remainvalidnum", BigDecimal.ONE);
                        firstItem.set("unitprice", itemAmount);
                        firstItem.set("taxunitprice", remainTaxAmount);
                    }
                    // The target is set only on this path; relations are later repointed to it.
                    vo.setMergeResultTarget(firstItem);
                    return vo;
                } else {
                    // A group not larger than what is owed is consumed whole. Its first row's key,
                    // and the attached row's key if present, join the set. The owed amount drops
                    // by the group sum, and the owed tax drops by each of those rows' taxes.
                    vo.getNeedMergeItemPks().add(items.get(0).getPkValue());
                    needMergeTaxAmount = needMergeTaxAmount.subtract(taxAmount);
                    needMergeTax = needMergeTax.subtract(items.get(0).getBigDecimal("remainvalidtax"));
                    if (items.size() > 1) {
                        vo.getNeedMergeItemPks().add(items.get(1).getPkValue());
                        needMergeTax = needMergeTax.subtract(items.get(1).getBigDecimal("remainvalidtax"));
                    }
                }
            }
        }
        return vo;
    }

    /**
     * 获取合并结果
     */
    private static NeedMergeItemVo positiveMergeCount(NeedMergeItemVo vo, Object[] sortedArray,
                                                      HashMap<BigDecimal, List<List<DynamicObject>>> amountKeyMap, boolean isNumOne) {
        // Mirror of negativeMergeCount for a negative bill: the owed totals are positive, and
        // groups are walked from the most negative sum upward, comparing magnitudes.
        BigDecimal needMergeTaxAmount = vo.getNeedMergeTaxAmount();
        BigDecimal needMergeTax = vo.getNeedMergeTax();
        for (Object o : sortedArray) {
            BigDecimal taxAmount = (BigDecimal) o;
            List<List<DynamicObject>> listItems = amountKeyMap.get(taxAmount);
            for (List<DynamicObject> items : listItems) {
                BigDecimal itemsRemainAmount = BigDecimal.ZERO;
                BigDecimal itemsRemainTax = BigDecimal.ZERO;
                for (DynamicObject item : items) {
                    itemsRemainAmount = itemsRemainAmount.add(item.getBigDecimal("remainvalidamount"));
                    itemsRemainTax = itemsRemainTax.add(item.getBigDecimal("remainvalidtax"));
                }
                // Example: sorted [-100, 20, 30] with taxes 2 and 3 owes 50 and 5. A first row of
                // -100 with tax -13 becomes amount -50, tax -8 and tax-exclusive amount -42.
                if (itemsRemainAmount.abs().compareTo(needMergeTaxAmount) > 0) {
                    DynamicObject firstItem = items.get(0);
                    BigDecimal remainValidAmount = firstItem.getBigDecimal("remainvalidamount");
                    BigDecimal remainTaxAmount = remainValidAmount.add(needMergeTaxAmount);
                    firstItem.set("remainvalidamount", remainTaxAmount);
                    BigDecimal mergedTax = firstItem.getBigDecimal("remainvalidtax").add(needMergeTax);
                    firstItem.set("remainvalidtax", mergedTax);
                    BigDecimal itemAmount = remainTaxAmount.subtract(mergedTax);
                    BigDecimal remainNum = BigDecimal.ZERO;
                    if (BigDecimal.ZERO.compareTo(firstItem.getBigDecimal("unitprice")) != 0) {
                        remainNum = UnitPriceHelper.calcPriceOrNum(itemAmount, firstItem.getBigDecimal("unitprice"));
                        firstItem.set("remainvalidnum", remainNum);
                    }
                    // Under the one-quantity rule the quantity's sign follows remainNum; when the
                    // unit price is zero, remainNum stays zero and the quantity becomes -1.
                    if (isNumOne) {
                        BigDecimal num = BigDecimal.ZERO.compareTo(remainNum) < 0
                                ? BigDecimal.ONE : BigDecimal.ONE.negate();
                        firstItem.set("remainvalidnum", num);
                        firstItem.set("unitprice", itemAmount);
                        firstItem.set("taxunitprice", remainTaxAmount);
                    }
                    vo.setMergeResultTarget(firstItem);
                    return vo;
                } else {
                    // Consumed group: the owed amount grows by the negative group sum and the owed
                    // tax by the group's whole tax, so both move toward zero.
                    vo.getNeedMergeItemPks().add(items.get(0).getPkValue());
                    if (items.size() > 1) {
                        vo.getNeedMergeItemPks().add(items.get(1).getPkValue());
                    }
                    needMergeTaxAmount = needMergeTaxAmount.add(taxAmount);
                    needMergeTax = needMergeTax.add(itemsRemainTax);
                }
            }
        }
        return vo;
    }

    /**
     * 合并正数
     */
    private static NeedMergeItemVo positiveCountAmount(Object[] sortedArray, HashMap<BigDecimal, List<List<DynamicObject>>> map) {
        // Walks keys downward from the largest and stops at the first negative key, so zero-sum
        // groups are included. Both totals are set once at the end and stay zero when no group
        // qualifies. With [-100, 20, 30] it returns 50, the summed tax and every row key of the 20
        // and 30 groups.
        NeedMergeItemVo result = new NeedMergeItemVo();
        BigDecimal totalMergeAmount = BigDecimal.ZERO;
        BigDecimal totalMergeTax = BigDecimal.ZERO;
        int length = sortedArray.length - 1;
        for (int i = length; i >= 0; i--) {
            BigDecimal taxAmount = (BigDecimal) sortedArray[i];
            List<List<DynamicObject>> listItems = map.get(taxAmount);
            if (taxAmount.compareTo(BigDecimal.ZERO) < 0) {
                break;
            }
            for (List<DynamicObject> items : listItems) {
                totalMergeAmount = totalMergeAmount.add(taxAmount);
                for (DynamicObject item : items) {
                    totalMergeTax = totalMergeTax.add(item.getBigDecimal("remainvalidtax"));
                    result.getNeedMergeItemPks().add(item.getPkValue());
                }
            }
        }
        result.setNeedMergeTax(totalMergeTax);
        result.setNeedMergeTaxAmount(totalMergeAmount);
        return result;
    }

    /**
     * Repoints each relation whose detail id is a merged row to the adjusted row and to the bill
     * id from getTBillId2. Matching uses equals, so row keys and detail ids must be the same boxed
     * type.
     */
    private static void dealRelations(List<BillRelationDTO> relations, NeedMergeItemVo mergeVo) {
        HashSet mergedItemPks = mergeVo.getNeedMergeItemPks();
        Long tBillId = getTBillId2(relations, mergeVo);
        Long targetItemPk = (Long) mergeVo.getMergeResultTarget().getPkValue();
        for (BillRelationDTO relation : relations) {
            if (mergedItemPks.contains(relation.gettDetailId())) {
                relation.settDetailId(targetItemPk);
                relation.settBillId(tBillId);
            }
        }
    }

    /**
     * Returns the bill id of the first relation, in list order, whose detail row was not merged
     * away, or 0 when every relation points at a merged row.
     */
    private static Long getTBillId2(List<BillRelationDTO> relations, NeedMergeItemVo mergeVo) {
        HashSet needMergeItemPks = mergeVo.getNeedMergeItemPks();
        for (BillRelationDTO relation : relations) {
            Long targetTBillId = relation.gettBillId();
            Long tDetailId = relation.gettDetailId();
            if (!needMergeItemPks.contains(tDetailId)) {
                return targetTBillId;
            }
        }

        return 0L;
    }


    /**
     * Deletes merged rows from the bill's item collection through the iterator, so removing rows
     * does not disturb the ongoing walk.
     */
    private static void dealBillItem(DynamicObject bill, NeedMergeItemVo mergeVo) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        Iterator<DynamicObject> iterator = items.iterator();
        HashSet mergedPks = mergeVo.getNeedMergeItemPks();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            if (mergedPks.contains(item.getPkValue())) {
                iterator.remove();
            }
        }
    }
}
