/*
 * Reconciles the invoices produced by amount-based bill splitting with the source bill, editing
 * the invoice objects and relation DTOs in place. warpInvoiceTaxError and matchingInvoiceTotalTax
 * split a difference into 0.01 steps and pass each step to adjustInvoiceItemTax, which keeps the
 * item row, the invoice header totals and the matching BillRelationDTO in step. handleErrorAmount
 * sets each invoice's blue or red issue type and starts the total-tax match only when the org's
 * split config enables adjusttax. retainNumberDigit rounds quantities and stores a per-bill
 * price-recompute flag in CacheHelper, which handleNumber reads, so retainNumberDigit must run
 * first for the same bill.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.helper.bill.HSAmountSplitHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.billsplit.SplitAmountDTO;

public class BillSplitAmountAdjustHelper {

    private static final Log log = LogFactory.getLog(BillSplitAmountAdjustHelper.class);

    /**
     * 缓存键前缀：强制变更数量小数位时是否反算单价
     */
    private static final String CACHE_KEY_NEED_FORCE_PRICE = "forceChangePrice";


    /**
     * 按金额拆分 每张发票合计数与单据对应行含税金额不一致时
     * 按0.01逐行调整税额
     *
     * @param relations        拆分结果
     * @param splitAmountDTO 当前发票
     */
    public void warpInvoiceTaxError(List<BillRelationDTO> relations, SplitAmountDTO splitAmountDTO) {
        // The difference is the target amount minus the invoice totalamount, so a positive value
        // means the invoice is short. For example, 100.00 against 99.97 gives 0.03, which is three
        // steps of +0.01.
        DynamicObject invoiceDynamicObject = splitAmountDTO.getInvoiceDynamicObject();
        // 单张发票差异
        BigDecimal errorBigDecimal = splitAmountDTO.getAmount().subtract(invoiceDynamicObject.getBigDecimal("totalamount"));
        log.info(String.format("按金额拆分，每张发票和对应填的含税金额不一致，%s", errorBigDecimal));
        BigDecimal limit = new BigDecimal("0.01");
        // This is the number of cent steps, kept at scale 2. intValue later truncates any
        // fraction, so 3.40 becomes 3 steps.
        BigDecimal needAdjustCount = errorBigDecimal.divide(limit, 2, RoundingMode.HALF_UP);
        // A negative difference is turned into a positive count with a step of -0.01, so the loops
        // below only ever count upward.
        if (needAdjustCount.signum() == -1) {
            needAdjustCount = needAdjustCount.negate();
            limit = limit.negate();
        }
        DynamicObjectCollection invoiceItems = invoiceDynamicObject.getDynamicObjectCollection("items");
        int size = needAdjustCount.intValue();
        int moreDiff = 0;
        // When there are more steps than item rows, each row first takes one step and the
        // remainder wraps around from row 0. For example, 5 steps over 3 rows gives rows 0 and 1
        // two cents each and row 2 one cent.
        if (size > invoiceItems.size()) {
            size = invoiceItems.size();
            moreDiff = needAdjustCount.intValue() - invoiceItems.size();
        }
        for (int i = 0; i < size; i++) {
            log.info(String.format("按金额拆分，发票误差，开始调整税额，%s", i));
            DynamicObject invoiceItem = invoiceItems.get(i);
            // Type 0 keeps the row amount and moves the tax, the row taxamount and the header
            // totalamount by the step.
            adjustInvoiceItemTax(relations, invoiceDynamicObject, invoiceItem, limit, 0);
        }
        if (moreDiff > 0) {
            for (int i = 0; i < moreDiff; i++) {
                log.info(String.format("按金额拆分，超过发票明细数量的误差，开始调整税额，%s", i));
                DynamicObject invoiceItem = invoiceItems.get(i % invoiceItems.size());
                adjustInvoiceItemTax(relations, invoiceDynamicObject, invoiceItem, limit, 0);
            }
        }
    }


    /**
     * 处理金额异常的发票
     *
     * @param requestDTO 拆分请求
     * @param invoiceList 拆分完成发票
     * @param relations   关系集合
     */
    public void handleErrorAmount(SplitRequestDTO requestDTO, List<DynamicObject> invoiceList, List<BillRelationDTO> relations) {
        BigDecimal splitInvoiceTotalTax = BigDecimal.ZERO;
        // Accumulates the split tax for comparison with the bill. An invoice whose totalamount is
        // zero falls into the else branch and is marked red.
        for (DynamicObject invoice : invoiceList) {
            // 累计税额,并按含税金额正负设置开票类型
            splitInvoiceTotalTax = splitInvoiceTotalTax.add(invoice.getBigDecimal("totaltax"));
            if (invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                invoice.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            } else {
                invoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
            }
        }

        // 按金额拆分,开启税额调整时,总税额差异通过明细税额调整
        try {
            // The bill's orgid is cast directly to Long to look up the org's amount-split config.
            DynamicObject splitConfigDynamicObject = HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject((Long) requestDTO.getBill().get("orgid"));
            // No adjustment is made when there is no config, when adjusttax is off, or when the
            // summed tax already equals the bill totaltax.
            if (splitConfigDynamicObject != null && splitConfigDynamicObject.getBoolean("adjusttax") && splitInvoiceTotalTax.compareTo(requestDTO.getBill().getBigDecimal("totaltax")) != 0) {
                matchingInvoiceTotalTax(requestDTO, invoiceList, relations, splitInvoiceTotalTax);
            }
        } catch (Exception e) {
            // Any exception from the config lookup or the adjustment is logged here and not
            // rethrown. The issue types set above are kept.
            log.error("含税金额拆分，税额调整异常", e);
        }
    }

    /**
     * 拆分后发票总税额与单据税额有误差时,按0.01逐行调整税额
     *
     * @param requestDTO 拆分请求
     * @param invoices   拆分完成发票
     * @param relations  关系集合
     */
    private void matchingInvoiceTotalTax(SplitRequestDTO requestDTO, List<DynamicObject> invoices, List<BillRelationDTO> relations,
                                         BigDecimal splitInvoiceTotalTax) {
        // The difference is the bill totaltax minus the summed invoice tax. For example, 130.00
        // against 129.98 gives +0.02, which is two steps spread over the first eligible rows.
        BigDecimal errorBigDecimal = requestDTO.getBill().getBigDecimal("totaltax").subtract(splitInvoiceTotalTax);
        log.info(String.format("按金额拆分，拆分的发票总税额不等于开票申请单的税额，%s", errorBigDecimal));
        BigDecimal limit = new BigDecimal("0.01");
        BigDecimal needAdjustCount = errorBigDecimal.divide(limit, 2, RoundingMode.HALF_UP);
        if (needAdjustCount.signum() == -1) {
            needAdjustCount = needAdjustCount.negate();
            limit = limit.negate();
        }
        int size = needAdjustCount.intValue();
        int count = 0;
        // Invoices are walked in list order and stop as soon as count reaches the step total.
        for (int i = 0; i < invoices.size() && count != size; i++) {
            DynamicObject invoiceDynamicObject = invoices.get(i);
            DynamicObjectCollection invoiceItems = invoiceDynamicObject.getDynamicObjectCollection("items");
            // Each eligible row takes at most one step, so steps beyond the number of eligible
            // rows are not applied. Rows whose rowtype is "1" are skipped.
            for (int j = 0; j < invoiceItems.size() && j != size - count && count != size; j++) {
                DynamicObject invoiceItem = invoiceItems.get(j);
                if (!"1".equals(invoiceItem.getString("rowtype"))) {
                    // Type 1 moves the cent between tax and amount while keeping the row
                    // taxamount, so the invoice totalamount does not change.
                    adjustInvoiceItemTax(relations, invoiceDynamicObject, invoiceItem, limit, 1);
                    count++;
                }
            }
        }
    }

    /**
     * 调整发票明细行税额
     *
     * @param relations        发票关联单据关系
     * @param invoiceDynamicObject 发票
     * @param invoiceItem      发票明细行
     * @param errorBigDecimal  误差处理
     * @param type             类型 0单张发票误差  1整张发票税额
     */
    private void adjustInvoiceItemTax(List<BillRelationDTO> relations, DynamicObject invoiceDynamicObject, DynamicObject invoiceItem, BigDecimal errorBigDecimal, int type) {
        // 单行调整之前的税额
        BigDecimal oldItemTax = invoiceItem.getBigDecimal("tax");
        // 单行调整之前的金额
        BigDecimal oldItemAmount = invoiceItem.getBigDecimal("amount");

        // 单行调整后的税额
        BigDecimal newItemAdjustTax = BigDecimal.ZERO;
        // 单行调整后的金额
        BigDecimal newItemAdjustAmount = BigDecimal.ZERO;
        // In both sign branches the signed step is simply added. For type 1 the new amount is the
        // row taxamount minus the new tax; for example, taxamount 113.00 with tax 13.00 and a step
        // of +0.01 gives tax 13.01 and amount 112.99.
        if (type == 0) {
            // 调整该行税额
            if (errorBigDecimal.signum() == -1) {
                // 负数减
                newItemAdjustTax = oldItemTax.add(errorBigDecimal);
            } else {
                // 正数加
                newItemAdjustTax = oldItemTax.add(errorBigDecimal);
            }
            // 金额不变
            newItemAdjustAmount = oldItemAmount;
        } else if (type == 1) {
            // 新的行税额
            newItemAdjustTax = oldItemTax.add(errorBigDecimal);
            // 返算新的行金额
            newItemAdjustAmount = invoiceItem.getBigDecimal("taxamount").subtract(newItemAdjustTax);
        }

        invoiceItem.set("tax", newItemAdjustTax);
        invoiceItem.set("amount", newItemAdjustAmount);

        // 修改关系中的值
        for (BillRelationDTO relation : relations) {
            // Only the first relation whose detail id equals the item's primary key is updated.
            // Later duplicates are left as they were.
            if (relation.gettDetailId().equals(invoiceItem.getPkValue())) {
                relation.setTax(newItemAdjustTax);
                relation.setAmount(newItemAdjustAmount);
                break;
            }
        }

        // 更新主表税额
        BigDecimal adjustTotalTax = invoiceDynamicObject.getBigDecimal("totaltax").subtract(oldItemTax).add(newItemAdjustTax);
        invoiceDynamicObject.set("totaltax", adjustTotalTax);

        // 更新主表金额
        BigDecimal adjustAmount = invoiceDynamicObject.getBigDecimal("invoiceamount").subtract(oldItemAmount).add(newItemAdjustAmount);
        invoiceDynamicObject.set("invoiceamount", adjustAmount);
        // Only type 0 changes the gross figures: the row taxamount is rebuilt as amount plus tax,
        // and the header totalamount moves by the same step.
        if (type == 0) {
            // 更新总数金额
            invoiceItem.set("taxamount", newItemAdjustAmount.add(newItemAdjustTax));
            if (errorBigDecimal.signum() == -1) {
                invoiceDynamicObject.set("totalamount", invoiceDynamicObject.getBigDecimal("totalamount").add(errorBigDecimal));
            } else {
                invoiceDynamicObject.set("totalamount", invoiceDynamicObject.getBigDecimal("totalamount").add(errorBigDecimal));
            }
        }
    }


    /**
     * 按拆分配置强制保留数量小数位数,产生误差时根据配置反算单价
     *
     * @param requestDTO    拆分请求对象
     * @param invoiceList 按金额拆分后的发票数据
     */
    public void retainNumberDigit(SplitRequestDTO requestDTO, List<DynamicObject> invoiceList) {
        // The config is looked up from the first invoice's orgid, so an empty list makes get(0)
        // throw.
        DynamicObject hsConfigDynamicObject = HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject(
                DynamicObjectUtil.getDynamicObjectLongValue(invoiceList.get(0).get("orgid")));

        if (hsConfigDynamicObject == null) {
            return;
        }

        // Quantity rounding applies only when splitrule is "1". When it does not run, the per-bill
        // cache flag is not written.
        if (!"1".equals(hsConfigDynamicObject.getString("splitrule"))) {
            return;
        }

        //  按金额拆分,数量强制保留位数的逻辑。需要根据数量、单价是否存在强制计算。
        // 默认是不进行强制调整单价
        if ("2".equals(hsConfigDynamicObject.getString("numberdigitrule"))) {
            CacheHelper.put(CACHE_KEY_NEED_FORCE_PRICE + requestDTO.getBill().getPkValue(), "1");
        } else {
            CacheHelper.put(CACHE_KEY_NEED_FORCE_PRICE + requestDTO.getBill().getPkValue(), "0");
        }

        for (DynamicObject invoiceDO : invoiceList) {
            DynamicObjectCollection invoiceItems = invoiceDO.getDynamicObjectCollection("items");
            // 判断发票是否含税
            boolean includeTaxFlag = "1".equals(invoiceDO.get("hsbz"));

            for (DynamicObject invoiceItem : invoiceItems) {
                BigDecimal itemNum = invoiceItem.getBigDecimal("num");
                BigDecimal itemAmount = invoiceItem.getBigDecimal("amount");
                BigDecimal itemTaxAmount = invoiceItem.getBigDecimal("taxamount");
                BigDecimal itemUnitPrice = invoiceItem.getBigDecimal("unitprice");
                BigDecimal itemTaxUnitPrice = invoiceItem.getBigDecimal("taxunitprice");

                // Rows with zero quantity are left untouched.
                if (!MathUtils.isZero(itemNum)) {
                    // The quantity is rounded HALF_UP to numberdigit places; for example, 3.3333
                    // with 2 digits gives 3.33.
                    BigDecimal newNumForce = itemNum.setScale(hsConfigDynamicObject.getInt("numberdigit"), RoundingMode.HALF_UP);
                    log.info("BillSplitAmountHelper 要强制保留数量位数 " + newNumForce.toPlainString());
                    // If rounding would produce zero, such as 0.004 at 2 digits, the quantity
                    // becomes 1 instead.
                    if (MathUtils.isZero(newNumForce)) {
                        newNumForce = BigDecimal.ONE;
                    }
                    // 强制按位数
                    boolean hasError = isErrorByForceNumScale(itemUnitPrice, itemTaxUnitPrice, includeTaxFlag, itemTaxAmount, itemAmount, newNumForce);
                    // When the rounded quantity no longer reproduces the amount, it is kept only
                    // if the flag is "1", and both prices are then recomputed from the amounts.
                    // Otherwise itemNum keeps its original value and is written back unchanged.
                    if (hasError) {
                        // 标记还原要变更单价
                        if ("1".equals(CacheHelper.get(CACHE_KEY_NEED_FORCE_PRICE + requestDTO.getBill().getPkValue()))) {
                            itemNum = newNumForce;
                            log.info("BillSplitAmountHelper 要反算单价 " + itemNum);
                            invoiceItem.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(itemTaxAmount, newNumForce));
                            invoiceItem.set("unitprice", UnitPriceHelper.calcPriceOrNum(itemAmount, newNumForce));
                        }
                    } else {
                        // When there is no mismatch, the rounded quantity is kept and the prices
                        // are not touched.
                        itemNum = newNumForce;
                        log.info("BillSplitAmountHelper 强制变更数量小数位后没有误差 " + itemNum);
                    }
                    // 强制保留位数
                    invoiceItem.set("num", itemNum);
                }
            }

        }
    }

    /**
     * 按金额拆分的数量处理
     *
     * @param requestDTO    拆分请求对象
     * @param invoiceDoList 按金额拆分后的发票数据
     */
    public void handleNumber(SplitRequestDTO requestDTO, List<DynamicObject> invoiceDoList) {
        // A bill total quantity of zero means there is nothing to reconcile.
        if (MathUtils.isZero(requestDTO.getTotalBillNum())) {
            return;
        }
        // 统计发票总数量

        BigDecimal invoiceTotalNum = BigDecimal.ZERO;
        for (DynamicObject invoiceDO : invoiceDoList) {
            DynamicObjectCollection invoiceItemList = invoiceDO.getDynamicObjectCollection("items");
            for (DynamicObject invoiceItem : invoiceItemList) {
                invoiceTotalNum = invoiceTotalNum.add(invoiceItem.getBigDecimal("num"));
            }
        }

        // 处理总数量
        BigDecimal subtract = invoiceTotalNum.subtract(requestDTO.getTotalBillNum());
        log.info("BillSplitAmountHelper 拆分后总数量存在误差" + subtract);

        if (!MathUtils.isZero(subtract)) {
            DynamicObject changeNumItem = null;
            // 判断发票是否含税
            boolean includeTaxFlag = false;
            // Searches from the last invoice backward for the last row with a nonzero quantity.
            // includeTaxFlag ends up holding the flag of the invoice where that row was found.
            for (int i = invoiceDoList.size() - 1; i >= 0; i--) {
                DynamicObjectCollection items = invoiceDoList.get(i).getDynamicObjectCollection("items");
                includeTaxFlag = "1".equals(invoiceDoList.get(i).get("hsbz"));
                for (int j = items.size() - 1; j >= 0; j--) {
                    DynamicObject invoiceItem = items.get(j);
                    if (!MathUtils.isZero(invoiceItem.getBigDecimal("num"))) {
                        // 拿最后一张发票最后一行数量来操刀
                        changeNumItem = invoiceItem;
                        break;
                    }
                }
                if (changeNumItem != null) {
                    break;
                }
            }
            if (changeNumItem != null) {
                BigDecimal itemNum = changeNumItem.getBigDecimal("num");
                BigDecimal itemAmount = changeNumItem.getBigDecimal("amount");
                BigDecimal itemTaxAmount = changeNumItem.getBigDecimal("taxamount");
                BigDecimal itemUnitPrice = changeNumItem.getBigDecimal("unitprice");
                BigDecimal itemTaxUnitPrice = changeNumItem.getBigDecimal("taxunitprice");
                // The whole difference is absorbed by this single row; in the example above, 3.34
                // becomes 3.33.
                BigDecimal newNum = itemNum.subtract(subtract);
                // 强制按位数
                boolean hasError = isErrorByForceNumScale(itemUnitPrice, itemTaxUnitPrice, includeTaxFlag, itemTaxAmount, itemAmount, newNum);
                // If the new quantity breaks the amount and the cached flag is not "1", the row is
                // left unchanged and the total quantity difference remains.
                if (hasError) {
                    // 标记还原要变更单价
                    if ("1".equals(CacheHelper.get(CACHE_KEY_NEED_FORCE_PRICE + requestDTO.getBill().getPkValue()))) {
                        // The logged value is the quantity before it is changed.
                        log.info("BillSplitAmountHelper 保证数量一致，反算单价:" + itemNum);
                        changeNumItem.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(itemTaxAmount, newNum));
                        changeNumItem.set("unitprice", UnitPriceHelper.calcPriceOrNum(itemAmount, newNum));
                        changeNumItem.set("num", newNum);
                    }
                } else {
                    changeNumItem.set("num", newNum);
                }
            }
        }

    }

    /**
     * 强制保留数量位数后,是否会存在误差
     *
     * @param itemUnitPrice    单价
     * @param itemTaxUnitPrice 含税单价
     * @param includeTaxFlag   是否含税
     * @param itemTaxAmount    含税金额
     * @param itemAmount       不含税金额
     * @param newNumForce      强制保留位数后的数量
     * @return 是否误差
     */
    private boolean isErrorByForceNumScale(BigDecimal itemUnitPrice, BigDecimal itemTaxUnitPrice, boolean includeTaxFlag,
                                           BigDecimal itemTaxAmount, BigDecimal itemAmount, BigDecimal newNumForce) {
        // A mismatch is reported when the new quantity times a price, rounded HALF_UP to 2 places,
        // differs from the stored amount.
        boolean hasError = false;
        // 含税但是有单价的情况下,强制拆分数量变更 看看调整后含税金额是否合理
        if (includeTaxFlag && !MathUtils.isZero(itemUnitPrice)) {
            BigDecimal newHSAmountForce = newNumForce.multiply(itemTaxUnitPrice).setScale(2, RoundingMode.HALF_UP);
            // 强制之后的值是不是和之前不一样,如果不一样那么后面要单价去适配数量,前提是用户开启了强制数量值小数点位数的配置
            if (newHSAmountForce.compareTo(itemTaxAmount) != 0) {
                hasError = true;
            }
        } else {
            // In every other case, including tax-inclusive rows with a zero unitprice, unitprice
            // is checked against the net amount.
            BigDecimal newBHSAmountForce = newNumForce.multiply(itemUnitPrice).setScale(2, RoundingMode.HALF_UP);
            if (newBHSAmountForce.compareTo(itemAmount) != 0) {
                hasError = true;
            }
        }
        return hasError;
    }
}
