/*
 * Merges rows of an invoice application bill's "sim_original_bill_item" collection in place and
 * keeps the BillRelationDTO links pointed at rows that survive. differentGoodsItemsMerge sorts the
 * non-discount rows into two groups: offsetting rows, whose amount lacks the sign of the bill's
 * totalamount, and candidate rows of that sign, grouped by tax rate. Each offsetting row is then
 * absorbed into same-rate candidates, or consumes them, through executeOffset and calcOffset, and
 * a KDBizException is thrown when a row cannot be fully cancelled. handleNumZero separately folds
 * rows with zero remaining quantity, together with their trailing discount rows (rowtype "1"),
 * into the largest same-rate row. Both methods change the rows, the collection and the relation
 * list they are given.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 不同商品明细合并
 */
public class BillNegativeOffsetMethod {


    /**
     * Offsetting rows are handled in the order buildOffsetMap found them. Candidate lists are
     * built again for each row from the shared map, so amounts changed by an earlier offset affect
     * later filtering. Any failure throws and stops the whole merge.
     */
    static void differentGoodsItemsMerge(List<BillRelationDTO> relations, Map<Long, DynamicObject> detailId2BillMap,
        DynamicObject bill, DynamicObject rule) {
        //检查是否有不允许合并的行
        BillCheckMethod.checkPartApply(detailId2BillMap, bill, relations);

        //1.判断单据合计金额正负数
        boolean isAmountBiggerThanZero = bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0;
        //2.1判断负数行是否能冲抵,必须都符合，才合并
        Pair<List<DynamicObject>, Map<String, List<DynamicObject>>> pair = buildOffsetMap(bill);
        // With no opposite-sign rows there is nothing to offset, and the bill is left unchanged.
        if (pair.getKey().size() == 0) {
            return;
        }
        Map<String, List<DynamicObject>> offsetItemMaps = pair.getValue();
        // Rule value "2" makes merged quantities add up; otherwise calcOffset recomputes the
        // quantity from the amount and the tax unit price.
        boolean isNumAdd = "2".equals(rule.getString("negativenumtype"));
        List<DynamicObject> offsettingItemList = pair.getKey();
        for (DynamicObject offsettingItem : offsettingItemList) {
            //校验是否有相同税率的
            List<DynamicObject> offsetItems = offsetItemMaps.get(offsettingItem.getString("taxrate"));
            // Throws when no candidate has the same tax rate, before any filtering happens.
            checkCanOffsetItems(offsetItems, isAmountBiggerThanZero, bill);
            //若数量相加  才进行筛选 // 剩余可冲抵数量为0的跳过
            List<DynamicObject> canOffsetItemList;
            // In quantity-add mode a candidate must exceed the offsetting row in the magnitude of
            // amount plus discount and also in the magnitude of remaining quantity, so it survives
            // with a leftover. Candidates are tried largest quantity first. Zero-quantity
            // candidates are dropped only when the offsetting row has a quantity itself. For
            // example, offsetting -30 amount with -2 qty: a candidate with 100 and 5 passes, one
            // with 100 and 2 fails.
            if (isNumAdd) {
                Stream<DynamicObject> stream = offsetItems.stream();
                if (offsettingItem.getBigDecimal("remainvalidnum").compareTo(BigDecimal.ZERO) != 0) {
                    stream = stream.filter(item -> item.getBigDecimal("remainvalidnum").compareTo(BigDecimal.ZERO) != 0);
                }
                canOffsetItemList = stream.filter(item ->
                        item.getBigDecimal("remainvalidamount")
                                .add(item.getBigDecimal("discountamount")).abs()
                                .compareTo(offsettingItem.getBigDecimal("remainvalidamount").abs()) > 0)
                                .filter(item ->
                                        //检查是否有可冲抵的数量
                                        //剩余可冲抵数量须大于冲抵行数量
                                        item.getBigDecimal("remainvalidnum").abs().compareTo(offsettingItem.getBigDecimal("remainvalidnum").abs()) > 0)
                                .sorted(Comparator
                                        .comparing(o -> o.getBigDecimal("remainvalidnum").abs()
                                                , Comparator.reverseOrder()))
                                .collect(Collectors.toList());
            } else {
                // Without quantity adding, every same-rate candidate is kept, largest amount plus
                // discount first, so executeOffset may use up several smaller ones.
                canOffsetItemList = offsetItems.stream().sorted(
                        Comparator.comparing(o -> o.getBigDecimal("remainvalidamount").add(o.getBigDecimal("discountamount")).abs(), Comparator.reverseOrder())
                ).collect(Collectors.toList());
            }
            // Price mode "2" keeps only candidates whose unit price lies inside the rule's
            // deviation band, and fails if none remain.
            if ("2".equals(rule.getString("priceoffsettype"))) {
                // 冲抵单价校验,筛选出冲抵的行
                canOffsetItemList = checkPriceDeviationOffset(offsettingItem, canOffsetItemList, rule, bill);
                checkCanOffsetItems(canOffsetItemList, isAmountBiggerThanZero, bill);
            }
            // Removes or merges rows in the bill collection and moves relations; throws if the
            // offsetting row still has a nonzero remainder.
            executeOffset(offsettingItem, canOffsetItemList, bill, isNumAdd, relations);
        }
    }

    /**
     * Common failure path: an empty list means an offsetting row cannot be cancelled. The message
     * speaks of negative goods when the bill total is positive and of positive goods otherwise,
     * with the bill number filled in.
     */
    private static void checkCanOffsetItems(List<DynamicObject> offsetItems, boolean isAmountBiggerThanZero, DynamicObject bill) {
        if (CollectionUtils.isEmpty(offsetItems)) {
            if (isAmountBiggerThanZero) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，负数商品冲抵不了,开票申请单编号%s，请重新调整需要合并的单据！", "BillNegativeOffsetMethod_1", "imc-sim-service", new Object[0]), bill.getString("billno")));
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，正数商品冲抵不了,开票申请单编号%s，请重新调整需要合并的单据！", "BillNegativeOffsetMethod_2", "imc-sim-service", new Object[0]), bill.getString("billno")));
            }
        }
    }

    /**
     * Returns, in their incoming order, the candidates whose unit price lies within
     * [price×(1+deviationleft/100), price×(1+deviationright/100)]. It throws unless their summed
     * remaining amount exceeds the offsetting row's amount in magnitude. Discount amounts are not
     * part of that sum.
     */
    private static List<DynamicObject> checkPriceDeviationOffset(DynamicObject offsettingItem, List<DynamicObject> orderOffsetItemList, DynamicObject rule, DynamicObject bill) {
        List<DynamicObject> canOffsetItems = new ArrayList<>(orderOffsetItemList.size());
        BigDecimal canOffSetAmount = BigDecimal.ZERO;
        for (DynamicObject offsetItem : orderOffsetItemList) {
            //获取冲抵行和被冲抵行的单价
            BigDecimal offsettingUnitPrice = offsettingItem.getBigDecimal("unitprice");
            BigDecimal offsetUnitPrice = offsetItem.getBigDecimal("unitprice");
            //冲抵行的单价为0,无需计算偏离线
            if (MathUtils.isNullOrZero(offsettingUnitPrice)) {
                //被冲抵行的单价也为0时，满足冲抵条件
                if (MathUtils.isNullOrZero(offsetUnitPrice)) {
                    canOffsetItems.add(offsetItem);
                    canOffSetAmount = canOffSetAmount.add(offsetItem.getBigDecimal("remainvalidamount"));
                }
                //否则，则不满足冲抵条件
                continue;
            }
            // The percentage becomes a fraction at scale 5 with rounding mode 4 (half-up). For
            // example, price 10 with deviationleft -5 gives 10×0.95 = 9.5, and deviationright 5
            // gives 10.5, so a candidate at 10.2 passes and one at 9 is skipped.
            BigDecimal leftPrice = offsettingUnitPrice.multiply(BigDecimal.ONE.add(rule.getBigDecimal("deviationleft").divide(new BigDecimal(100), 5, 4)));
            //被冲抵行单价<左偏离线，则不满足
            if (offsetUnitPrice.compareTo(leftPrice) < 0) {
                continue;
            }
            BigDecimal rightPrice = offsettingUnitPrice.multiply(BigDecimal.ONE.add(rule.getBigDecimal("deviationright").divide(new BigDecimal(100), 5, 4)));
            //被冲抵行单价>右偏离线，则不满足
            if (offsetUnitPrice.compareTo(rightPrice) > 0) {
                continue;
            }
            //满足条件，将剩余可冲抵金额累加
            canOffSetAmount = canOffSetAmount.add(offsetItem.getBigDecimal("remainvalidamount"));
            canOffsetItems.add(offsetItem);
        }
        //若冲抵行金额>=所有可冲抵行的剩余可冲抵金额，则不满足
        if (offsettingItem.getBigDecimal("remainvalidamount").abs().compareTo(canOffSetAmount.abs()) >= 0) {
            // Passing an empty list makes checkCanOffsetItems throw with the message that matches
            // the bill's sign.
            checkCanOffsetItems(new ArrayList<>(1), bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0, bill);
        }
        return canOffsetItems;
    }

    /**
     * Walks the ordered candidates. A candidate larger than the offsetting row absorbs it and ends
     * the walk. An undiscounted candidate of equal size cancels with it, and both rows are
     * dropped. An undiscounted smaller candidate is absorbed into the offsetting row, which
     * shrinks its remainder, and the walk continues. Discounted candidates that are not larger are
     * skipped in the loop and tried again afterwards.
     */
    private static void executeOffset(DynamicObject offsettingItem, List<DynamicObject> canOffsetItemList, DynamicObject bill, boolean isNumAdd, List<BillRelationDTO> relations) {
        DynamicObjectCollection mergeItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        Iterator<DynamicObject> iterator = canOffsetItemList.iterator();
        while (iterator.hasNext()) {
            DynamicObject canOffsetItem = iterator.next();
            //比较剩余可冲抵与冲抵行
            int compare = canOffsetItem.getBigDecimal("remainvalidamount")
                    .add(canOffsetItem.getBigDecimal("discountamount"))
                    .abs()
                    .compareTo(offsettingItem.getBigDecimal("remainvalidamount").abs());
            //剩余可冲抵大于冲抵行，则移除冲抵行，累加到当前行
            if (compare > 0) {
                //移除行前，先找到与这行商品相关联的关系，更换关联的明细id
                relations.stream()
                        .filter(relation -> relation.gettDetailId().equals(offsettingItem.getLong("id")))
                        .forEach(relation -> relation.settDetailId(canOffsetItem.getLong("id")));

                calcOffset(bill, mergeItems, canOffsetItem, offsettingItem, isNumAdd);
                return;
            }
            //剩余可冲抵等于冲抵行，则移除冲抵行、当前行，结束冲抵
            if (canOffsetItem.getBigDecimal("discountamount").compareTo(BigDecimal.ZERO) == 0) {
                // For example, candidate 50 against offsetting -50: both rows leave the collection
                // and their relations move to the first remaining candidate. That is why the list
                // must not be empty once this candidate is removed.
                if (compare == 0) {
                    iterator.remove();
                    if (canOffsetItemList.size() == 0) {
                        checkCanOffsetItems(new ArrayList<>(1), bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0, bill);
                    }
                    //移除行前，先找到与这行商品相关联的关系，更换关联的明细id
                    relations.stream()
                            .filter(relation -> relation.gettDetailId().equals(canOffsetItem.getLong("id")))
                            .forEach(relation -> relation.settDetailId(canOffsetItemList.get(0).getLong("id")));
                    mergeItems.remove(canOffsetItem);
                    //移除行前，先找到与这行商品相关联的关系，更换关联的明细id
                    relations.stream()
                            .filter(relation -> relation.gettDetailId().equals(offsettingItem.getLong("id")))
                            .forEach(relation -> relation.settDetailId(canOffsetItemList.get(0).getLong("id")));
                    mergeItems.remove(offsettingItem);
                    return;
                } else {
                    // Here the offsetting row survives. For example, offsetting -80 absorbs
                    // candidate 30 and becomes -50, while the candidate row is deleted and zeroed.
                    calcOffset(bill, mergeItems, offsettingItem, canOffsetItem, isNumAdd);
                    // The absorbed candidate's relations go to the first remaining candidate. If
                    // it was the last candidate, the remainder cannot be cancelled and the merge
                    // fails.
                    if (canOffsetItemList.size() > 1) {
                        iterator.remove();
                        relations.stream()
                                .filter(relation -> relation.gettDetailId().equals(canOffsetItem.getLong("id")))
                                .forEach(relation -> relation.settDetailId(canOffsetItemList.get(0).getLong("id")));
                    } else {
                        checkCanOffsetItems(new ArrayList<>(1), bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0, bill);
                    }
                    continue;
                }
            }
        }
        //被折扣行处理
        //冲抵行有剩余时，合并到第一个可冲抵行
        if (offsettingItem.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) != 0 && canOffsetItemList.size() > 0) {
            DynamicObject canOffsetItem = canOffsetItemList.get(0);
            //被折扣金额+折扣金额-冲抵行大于才能冲抵
            int compare = canOffsetItem.getBigDecimal("remainvalidamount")
                    .add(canOffsetItem.getBigDecimal("discountamount"))
                    .abs()
                    .compareTo(offsettingItem.getBigDecimal("remainvalidamount").abs());
            if (compare > 0) {
                //移除行前，先找到与这行商品相关联的关系，更换关联的明细id
                relations.stream()
                        .filter(relation -> relation.gettDetailId().equals(offsettingItem.getLong("id")))
                        .forEach(relation -> relation.settDetailId(canOffsetItem.getLong("id")));
                calcOffset(bill, mergeItems, canOffsetItem, offsettingItem, isNumAdd);
            }
        }
        // Absorbing the offsetting row zeroes its amount, and the equal case returned earlier, so
        // a nonzero value here is an uncancelled leftover.
        if (offsettingItem.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) != 0) {
            checkCanOffsetItems(new ArrayList<>(1), bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0, bill);
        }
    }


    /**
     * 计算冲抵后的金额、税额、数量
     *
     * @param bill       开票申请单
     * @param mergeItems 商品行集合
     * @param item       主行
     * @param removeItem 将要被移除的副行
     * @param isNumAdd   是否数量增加
     */
    private static void calcOffset(DynamicObject bill, DynamicObjectCollection mergeItems, DynamicObject item, DynamicObject removeItem, boolean isNumAdd) {
        // The removed row leaves the collection first. Amount and tax are added as signed values,
        // so adding a negative row shrinks a positive one, for example 100 + (-30) = 70.
        mergeItems.remove(removeItem);
        item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").add(removeItem.getBigDecimal("remainvalidamount")));
        item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").add(removeItem.getBigDecimal("remainvalidtax")));
        //根据商品负数行处理规则计算数量
        if (isNumAdd) {
            // Quantity-add mode sums signed quantities, for example 5 + (-2) = 3. Otherwise
            // UnitPriceHelper derives the quantity from the new amount and taxunitprice, and the
            // bill's mergelable is set to "2".
            item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").add(removeItem.getBigDecimal("remainvalidnum")));
        } else {
            //按单价计算数量
            //数量=金额/单价
            BigDecimal num = UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("remainvalidamount"), item.getBigDecimal("taxunitprice"));
            item.set("remainvalidnum", num);
            bill.set("mergelable", "2");
        }
        // Zeroing the removed row lets executeOffset tell from remainvalidamount that an absorbed
        // offsetting row has been used up.
        removeItem.set("remainvalidamount", BigDecimal.ZERO);
        removeItem.set("remainvalidtax", BigDecimal.ZERO);
    }


    /**
     * 构建被冲抵、冲抵行Map
     * Key为冲抵行集合
     * Value为税率与相同税率的被冲抵行集合构成的Map
     *
     * @param bill 开票申请合并单
     * @return Pair<冲抵行集合, Map < 税率, 相同税率的被冲抵行集合>>
     */
    private static Pair<List<DynamicObject>, Map<String, List<DynamicObject>>> buildOffsetMap(DynamicObject bill) {
        // Discount rows (rowtype "1") are never classified. Their amount is stored on the row
        // directly above as discountamount, and that value is overwritten on every call.
        boolean isAmountBiggerThanZero = bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0;
        DynamicObjectCollection mergeItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        List<DynamicObject> offsettingItemList = new ArrayList<>(mergeItems.size());
        Map<String, List<DynamicObject>> offsetItemMaps = new HashMap<>(mergeItems.size());
        for (int i = 0; i < mergeItems.size(); i++) {
            DynamicObject mergeItem = mergeItems.get(i);
            if ("1".equals(mergeItem.getString("rowtype"))) {
                continue;
            }
            BigDecimal discountAmount = BigDecimal.ZERO;
            //获取折扣金额
            if (i != mergeItems.size() - 1
                    && "1".equals(mergeItems.get(i + 1).getString("rowtype"))) {
                discountAmount = mergeItems.get(i + 1).getBigDecimal("remainvalidamount");
            }
            mergeItem.set("discountamount", discountAmount);
            //行金额与合计金额同号的为被冲抵行，否则为冲抵行
            if (bill.getBigDecimal("totalamount").multiply(mergeItem.getBigDecimal("remainvalidamount")).compareTo(BigDecimal.ZERO) > 0) {
                List<DynamicObject> list = offsetItemMaps.computeIfAbsent(mergeItem.getString("taxrate"), k -> new ArrayList<>());
                list.add(mergeItem);
            } else {
                //下一行是折扣行且合计金额不大于0时，不支持被折扣行冲抵负数行
                if (i != mergeItems.size() - 1) {
                    if ("1".equals(mergeItems.get(i + 1).getString("rowtype"))
                            && !isAmountBiggerThanZero) {
                        throw new KDBizException(String.format(ResManager.loadKDString("不支持被折扣行冲抵负数行", "BillNegativeOffsetMethod_4", "imc-sim-service", new Object[0]),
                                bill.getString("billno")));
                    }
                }
                offsettingItemList.add(mergeItem);
            }
        }
        // The key holds offsetting rows in collection order; the value maps each tax-rate string
        // to its candidates.
        return Pair.of(offsettingItemList, offsetItemMaps);
    }

    /**
     * 剩余可冲抵数量为0而关联数量不为0的商品行，合并到相同税率剩余可冲抵金额最大的明细行（包括其折扣行）
     *
     * @param mergeRule        合并规则
     * @param isMergeDetail    是否不同明细合并
     * @param tObj             开票申请单
     * @param relations        商品关联关系
     */
    static void handleNumZero(DynamicObject mergeRule, boolean isMergeDetail, DynamicObject tObj, List<BillRelationDTO> relations) {
        //仅不同明细合并且数量为0处理方式为2时处理
        if (!isMergeDetail || !"2".equals(mergeRule.getString("numzerohandletype"))) {
            // Runs only for different-detail merges whose zero-quantity handling is "2".
            return;
        }
        DynamicObjectCollection mergeItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, List<DynamicObject>> taxRateMap = new HashMap<>(mergeItems.size());
        Map<Object, List<DynamicObject>> numZeroItemsMap = new HashMap<>(mergeItems.size());
        // First pass. Zero-quantity rows that some relation links with a nonzero num are keyed by
        // their id, together with any discount row directly below, which i++ then skips. Rows that
        // have a quantity are grouped by tax rate. Zero-quantity rows without such a relation are
        // left alone.
        for (int i = 0; i < mergeItems.size(); i++) {
            DynamicObject mergeItem = mergeItems.get(i);
            if ("1".equals(mergeItem.getString("rowtype"))) {
                continue;
            }
            //1.剩余可冲抵数量为0的商品,下一行为折扣行，同折扣行，按顺序取到列表
            //2.其余行按税率装入map
            if (MathUtils.isNullOrZero(mergeItem.getBigDecimal("remainvalidnum"))) {
                //剩余可冲抵数量为0且关联数量不为0才满足条件
                boolean hasNum = relations.stream()
                        .filter(relation -> relation.gettDetailId().equals(mergeItem.getLong("id")))
                        .anyMatch(relation -> !MathUtils.isNullOrZero(relation.getNum()));
                if (hasNum) {
                    List<DynamicObject> numZeroItems = numZeroItemsMap.computeIfAbsent(mergeItem.get("id"), k -> new ArrayList<>());
                    numZeroItems.add(mergeItem);
                    //下一行为折扣行
                    if (i != mergeItems.size() - 1) {
                        DynamicObject nextItem = mergeItems.get(i + 1);
                        if ("1".equals(nextItem.getString("rowtype"))) {
                            numZeroItems.add(mergeItems.get(i + 1));
                            i++;
                        }
                    }
                }
            } else {
                List<DynamicObject> taxRateGroup = taxRateMap.computeIfAbsent(mergeItem.getString("taxrate"), k -> new ArrayList<>());
                taxRateGroup.add(mergeItem);
            }
        }
        if (numZeroItemsMap.size() == 0) {
            return;
        }
        Set<Map.Entry<Object, List<DynamicObject>>> entries = numZeroItemsMap.entrySet();
        for (Map.Entry<Object, List<DynamicObject>> entry : entries) {
            //取数量为0的商品行及其折扣行
            List<DynamicObject> numZeroItems = entry.getValue();
            DynamicObject numZeroItem = numZeroItems.get(0);
            // Targets come only from rows that have a quantity, so a zero-quantity row never
            // absorbs another one.
            List<DynamicObject> sameRateList = taxRateMap.get(numZeroItem.getString("taxrate"));
            if (CollectionUtils.isEmpty(sameRateList)) {
                throw new KDBizException(String.format(ResManager.loadKDString("商品行分摊不了,开票申请单编号%1$s，商品名称%2$s，商品税率%3$s，请重新调整需要合并的单据！", "BillNegativeOffsetMethod_3", "imc-sim-service", new Object[0]),
                        tObj.getString("billno"), numZeroItem.getString("goodsname"), numZeroItem.getString("taxrate")));
            }
            //按剩余可冲抵金额降序
            sameRateList.sort((k1, k2) -> k2.getBigDecimal("remainvalidamount").compareTo(k1.getBigDecimal("remainvalidamount")));
            //处理列表第一行,取同税率列表的第一条数据
            DynamicObject maxSameRate = sameRateList.get(0);
            // The target list is sorted signed-descending again for each entry, so amounts raised
            // by earlier merges count. For example, rows 200 and 150 pick 200. Only amount and tax
            // are merged, and the target keeps its own quantity.
            mergeNumZeroRow2MaxRow(maxSameRate, numZeroItem, relations, mergeItems);
            //处理列表第二行(下一行的折扣行)
            if (numZeroItems.size() == 2) {
                DynamicObject numZeroDiscountItem = numZeroItems.get(1);
                DynamicObject maxSameRateDiscount = getMaxSameRateDiscount(mergeItems, maxSameRate);
                //同税率最大行没有折扣行时，将折扣行挪到最大行下方
                if (maxSameRateDiscount == null) {
                    // The target's index is taken after the removal, so the shift is accounted for
                    // and the discount row lands directly below the target. The moved row takes
                    // the target's goods name.
                    DynamicObject remove = mergeItems.remove(mergeItems.indexOf(numZeroDiscountItem));
                    mergeItems.add(mergeItems.indexOf(maxSameRate) + 1, remove);
                    numZeroDiscountItem.set("goodsname", maxSameRate.get("goodsname"));
                } else {
                    // Otherwise the discount amounts are combined into the target's own discount
                    // row.
                    mergeNumZeroRow2MaxRow(maxSameRateDiscount, numZeroDiscountItem, relations, mergeItems);
                }
            }
        }
    }

    /**
     * 将本行金额合并到最大那一行中，折扣行做同样处理
     *
     * @param maxSameRate      同税率最大剩余可冲抵金额明细行
     * @param numZeroItem      剩余可冲抵数量为0商品的明细行
     * @param relations        原始的商品关联关系
     * @param mergeItems       处理的合并单明细
     */
    private static void mergeNumZeroRow2MaxRow(DynamicObject maxSameRate, DynamicObject numZeroItem, List<BillRelationDTO> relations, DynamicObjectCollection mergeItems) {
        // Adds signed amount and tax. The zero-quantity row's own quantity is discarded, and its
        // relations are pointed at the target before the row is removed.
        maxSameRate.set("remainvalidamount", maxSameRate.getBigDecimal("remainvalidamount").add(numZeroItem.getBigDecimal("remainvalidamount")));
        maxSameRate.set("remainvalidtax", maxSameRate.getBigDecimal("remainvalidtax").add(numZeroItem.getBigDecimal("remainvalidtax")));
        //移除行前，先找到与这行商品相关联的关系，更换关联的明细id
        relations.stream()
                .filter(relation -> relation.gettDetailId().equals(numZeroItem.getLong("id")))
                .forEach(relation -> relation.settDetailId(maxSameRate.getLong("id")));
        mergeItems.remove(numZeroItem);
    }

    /**
     * 获取同税率最大行的折扣行
     *
     * @param mergeItems  处理的合并单明细
     * @param maxSameRate 同税率最大行
     * @return 下一行为折扣行时返回该折扣行，否则返回null
     */
    private static DynamicObject getMaxSameRateDiscount(DynamicObjectCollection mergeItems, DynamicObject maxSameRate) {
        int maxSameRateIndex = mergeItems.indexOf(maxSameRate);
        // The last row has no following row, so it has no discount row; a next row that is not
        // rowtype "1" also yields null.
        if (maxSameRateIndex == mergeItems.size() - 1) {
            return null;
        }
        DynamicObject nextRow = mergeItems.get(maxSameRateIndex + 1);
        if ("1".equals(nextRow.getString("rowtype"))) {
            return nextRow;
        }
        return null;
    }
}
