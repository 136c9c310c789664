/*
 * Splits an original bill's line items across several new VAT invoice objects, each holding a
 * requested tax-inclusive amount, and records a BillRelationDTO for every invoice line it creates.
 * buildOriginBillItemDTO must run first: it builds the working list of rows and folds each
 * discount row into the row before it. splitUserInputInvoiceAmount then creates one invoice per
 * requested amount. For each invoice, splitBillItem takes value from that same list, lowering each
 * row's surplus and removing rows that are used up, so later invoices continue where earlier ones
 * stopped. Line amounts come either from a proportion of the row (normal rows) or directly from a
 * given amount (discount rows).
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.bill.HSAmountSplitHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.bill.billsplit.SplitAmountDTO;
import kd.imc.sim.formplugin.bill.splitMerge.split.dto.SplitOriginBillItemDTO;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;

/**
 * 按金额拆分单据的工具类
 */
public class BillSplitAmountHelper {

    private static final Log log = LogFactory.getLog(BillSplitAmountHelper.class);

    /**
     * Number of decimal places kept when dividing a requested amount by a row total to get the
     * split proportion; rounding is HALF_UP.
     */
    private static final int PROPORTION_NUMBER_DIGIT = 16;

    /**
     * Returns the text before the first comma, so "A,B" gives "A" and a value without commas comes
     * back unchanged; a null input throws NullPointerException inside the try, which is caught and
     * the null is returned.
     */
    public String getMergeBillNoFirst(String billNo) {
        try {
            String[] billNos = billNo.split(",");
            return billNos[0];
        } catch (Exception e) {
            return billNo;
        }
    }

    /**
     * Builds the working rows from the bill's original items and stores the sum of every item's
     * num, discount rows included, on the request; each DTO starts with surplus and total equal to
     * the item's remainvalidamount.
     */
    public List<SplitOriginBillItemDTO> buildOriginBillItemDTO(SplitRequestDTO requestDTO) {

        List<SplitOriginBillItemDTO> splitOriginBillItemDTOList = new ArrayList<SplitOriginBillItemDTO>();
        BigDecimal totalBillNum = BigDecimal.ZERO;
        for (DynamicObject originBillItem : requestDTO.getBill().getDynamicObjectCollection("sim_original_bill_item")) {
            // 折扣行（rowtype=1）并入上一行被折扣行，其余行作为正常行
            SplitOriginBillItemDTO splitOriginBillItemDTO = new SplitOriginBillItemDTO();
            splitOriginBillItemDTO.setId(originBillItem.getPkValue());
            splitOriginBillItemDTO.setSurplusSplitTotalAmount(originBillItem.getBigDecimal("remainvalidamount"));
            splitOriginBillItemDTO.setTotalAmount(originBillItem.getBigDecimal("remainvalidamount"));
            splitOriginBillItemDTO.setRowType(originBillItem.getString("rowtype"));

            // A discount row (rowtype "1") becomes the zkItem of the last normal row, and its
            // negative amount is added to that row's total and surplus. For example, a 100.00 row
            // followed by a -10.00 discount gives one row of type "2" with total and surplus
            // 90.00. A discount row that comes first has no earlier row, so get(size - 1) fails.
            if ("1".equals(originBillItem.getString("rowtype"))) {
                SplitOriginBillItemDTO bzkItem = splitOriginBillItemDTOList.get(splitOriginBillItemDTOList.size() - 1);
                bzkItem.setZkItem(splitOriginBillItemDTO);
                bzkItem.setRowType("2");
                bzkItem.setTotalAmount(bzkItem.getTotalAmount().add(splitOriginBillItemDTO.getSurplusSplitTotalAmount()));
                bzkItem.setSurplusSplitTotalAmount(bzkItem.getSurplusSplitTotalAmount().add(splitOriginBillItemDTO.getSurplusSplitTotalAmount()));
            } else {
                // Rows without a discount are marked "0"; the "2" set above marks rows that carry
                // a discount.
                splitOriginBillItemDTO.setRowType("0");
                splitOriginBillItemDTOList.add(splitOriginBillItemDTO);
            }
            totalBillNum = totalBillNum.add(originBillItem.getBigDecimal("num"));
        }
        requestDTO.setTotalBillNum(totalBillNum);

        return splitOriginBillItemDTOList;
    }

    /*
     * 按照单据金额拆分
     */
    public List<BillRelationDTO> splitUserInputInvoiceAmount(SplitRequestDTO requestDTO, List<SplitOriginBillItemDTO> splitOriginBillItemDTOList, List<SplitAmountDTO> splitAmountDTOList) {

        List<BillRelationDTO> relations = new ArrayList<>();
        // SplitAmountDTO's own compareTo sets the order, and that order decides which invoice
        // receives the earlier rows, because every invoice draws from the one shared row list.
        Collections.sort(splitAmountDTOList);

        DynamicObject originBill = requestDTO.getBill();
        for (SplitAmountDTO splitAmountDTO : splitAmountDTOList) {

            // Each requested amount gets its own invoice object, and the relations for all
            // invoices are gathered in the single list that is returned.
            DynamicObject invoiceDynamicObject = buildInvoiceMain(requestDTO, originBill);
            splitAmountDTO.setInvoiceDynamicObject(invoiceDynamicObject);
            //拆分原始单据明细到发票明细
            splitBillItem(originBill, invoiceDynamicObject, splitAmountDTO.getAmount(), relations, splitOriginBillItemDTOList);
        }
        return relations;
    }

    /**
     * 根据 原始单据 构建拆票后的发票主信息
     */
    private DynamicObject buildInvoiceMain(SplitRequestDTO requestDTO, DynamicObject originBill) {

        // The header fields are copied from the bill without its items, then given a new id and
        // the bill number mapped from the source bill number. The three totals are reset to zero
        // because buildItemAndRelation adds each new line's amounts onto them.
        DynamicObject waitInvoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObjectWithOutItems(originBill, waitInvoiceDynamicObject);

        String invoiceBillNo = (String) requestDTO.getBillNoMap().get(originBill.getString("billno"));

        waitInvoiceDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        waitInvoiceDynamicObject.set("billno", invoiceBillNo);
        waitInvoiceDynamicObject.set("batchbelong", getMergeBillNoFirst(originBill.getString("billno")));
        waitInvoiceDynamicObject.set("invoiceamount", BigDecimal.ZERO);
        waitInvoiceDynamicObject.set("totaltax", BigDecimal.ZERO);
        waitInvoiceDynamicObject.set("totalamount", BigDecimal.ZERO);
        waitInvoiceDynamicObject.set("totalamount", BigDecimal.ZERO);
        // Defaults to not reduced; it is switched to "1" only when the source bill's taxationstyle
        // counts as reduced.
        waitInvoiceDynamicObject.set("taxedtype", "0");//是否是减计

        //原始单据是减计时，在拆分出的单据上标记为减计
        if (ReducedHelper.isReduced(originBill.getString("taxationstyle"))) {
            waitInvoiceDynamicObject.set("taxedtype", "1");//是否是减计
        }
        waitInvoiceDynamicObject.set("remark", originBill.getString("invoiceremark"));
        //拆出后的单据需要补充入 特定商品信息
        InvoiceUtils.setSpecialItemToInvoiceByBill(originBill, waitInvoiceDynamicObject);

        // Called last so the shared header logic sees the number, remark, reduced flag and
        // special-item data set above.
        AbstractBillSplitServiceImpl.buildMainInvoiceData(waitInvoiceDynamicObject);

        return waitInvoiceDynamicObject;

    }

    /**
     * Fills one invoice up to the requested amount by walking the shared rows. Depending on how
     * the remaining request compares with the current row's surplus (discount included), it takes
     * part of a row, exactly the rest of a row, or the whole rest of a row and then moves on to
     * the next one. Used-up rows are removed from the list, so the next invoice starts at the
     * first row that still has value.
     */
    private void splitBillItem(DynamicObject originBill, DynamicObject invoiceDynamicObject, BigDecimal maxUserInputSplitAmount, List<BillRelationDTO> relations, List<SplitOriginBillItemDTO> splitOriginBillItemDTOList) {
        // 遍历item，比较原始单据拆分过多少，直至达到userInputSplitAmount
        Iterator<SplitOriginBillItemDTO> iterator = splitOriginBillItemDTOList.iterator();
        while (iterator.hasNext() && splitOriginBillItemDTOList.size() != 0) {
            SplitOriginBillItemDTO billItemDTO = iterator.next();

            BigDecimal surplusSplitTotalAmount = billItemDTO.getSurplusSplitTotalAmount();
            SplitOriginBillItemDTO zkItem = billItemDTO.getZkItem();

            // 拆分比例
            BigDecimal proportion = BigDecimal.ONE;

            // Partial case. The proportion is measured against the row's total from build time,
            // not its surplus, because handleItem multiplies the item's remainvalidamount, which
            // this class never updates.
            if (maxUserInputSplitAmount.compareTo(surplusSplitTotalAmount) < 0) {
                proportion = maxUserInputSplitAmount.divide(billItemDTO.getTotalAmount(), PROPORTION_NUMBER_DIGIT, RoundingMode.HALF_UP);
                // 该行（含负行）剩余金额
                BigDecimal realItemTotalAmount = billItemDTO.getSurplusSplitTotalAmount();
                // Worked example: total 90.00 (100.00 minus a 10.00 discount) and a request of
                // 45.00 give proportion 0.5 and a discount share of -5.00. The positive line then
                // gets 50.00, and the row's new surplus is 95.00 - 50.00 = 45.00.
                if (zkItem != null) {
                    // 按比例算出负行拆出金额
                    BigDecimal zkAmount = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                    // 用户预拆分金额 减去 负行分摊金额
                    maxUserInputSplitAmount = maxUserInputSplitAmount.subtract(zkAmount);
                    // 该行剩余金额 减去 负行分摊金额 = 该行实际可拆分金额
                    realItemTotalAmount = realItemTotalAmount.subtract(zkAmount);
                    // 真实剩余金额 = 该行实际可拆分金额 - 拆分后用户还需预拆分金额
                    surplusSplitTotalAmount = realItemTotalAmount.subtract(maxUserInputSplitAmount);
                } else {
                    // 真实剩余金额 = 该行拆分前剩余金额 - 拆分后用户还需预拆分金额
                    surplusSplitTotalAmount = surplusSplitTotalAmount.subtract(maxUserInputSplitAmount);
                }

                // 构建并填充 正常行
                buildItem(billItemDTO, maxUserInputSplitAmount, relations, proportion, invoiceDynamicObject, originBill);
                // 构建并拼接 负行 到发票明细尾部
                if (zkItem != null) {
                    // The discount share is computed again with the same rounding, so the discount
                    // line matches the amount subtracted above.
                    BigDecimal zkAmount = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                    buildZKItem(originBill, invoiceDynamicObject, relations, billItemDTO, zkAmount);
                }

                // 更新剩余可拆分金额
                billItemDTO.setSurplusSplitTotalAmount(surplusSplitTotalAmount);

                // The row still has value left, so it stays in the list, and the loop stops
                // because the request is met.
                break;
            } else if (maxUserInputSplitAmount.compareTo(surplusSplitTotalAmount) == 0) {
                // 按比例算出负行拆出金额
                BigDecimal zkAmount;
                // Exact-fit case. If earlier invoices already took part of this row, the
                // proportion is surplus / total, e.g. 45.00 / 90.00 = 0.5; otherwise it stays 1.
                if (billItemDTO.getTotalAmount().compareTo(surplusSplitTotalAmount) != 0) {
                    // 原行总金额 不等于  真实剩余金额
                    proportion = surplusSplitTotalAmount.divide(billItemDTO.getTotalAmount(), PROPORTION_NUMBER_DIGIT, RoundingMode.HALF_UP);
                }
                if (zkItem != null) {
                    // With proportion 1, the discount's own remaining surplus is used instead of a
                    // recomputed share, so the whole leftover discount goes onto this invoice with
                    // no rounding leftover.
                    if (proportion.compareTo(BigDecimal.ONE) == 0) {
                        zkAmount = zkItem.getSurplusSplitTotalAmount().setScale(2, RoundingMode.HALF_UP);
                    } else {
                        zkAmount = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                    }

                    maxUserInputSplitAmount = maxUserInputSplitAmount.subtract(zkAmount);
                }

                buildItem(billItemDTO, maxUserInputSplitAmount, relations, proportion, invoiceDynamicObject, originBill);

                if (zkItem != null) {
                    BigDecimal zkAmount2;
                    if (proportion.compareTo(BigDecimal.ONE) == 0) {
                        zkAmount2 = zkItem.getSurplusSplitTotalAmount().setScale(2, RoundingMode.HALF_UP);
                    } else {
                        zkAmount2 = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                    }
                    buildZKItem(originBill, invoiceDynamicObject, relations, billItemDTO, zkAmount2);
                }
                // 剩余金额为0，此行直接删除
                iterator.remove();
                // The row is used up and removed through the iterator, so the remaining rows
                // continue in order for the next invoice.
                break;
            } else if (maxUserInputSplitAmount.compareTo(surplusSplitTotalAmount) > 0) {
                // 按比例算出负行拆出金额  打个比方：该行拆分前总金额为100.00，拆分过一次，剩余20.00
                // 原行总金额 不等于 真实剩余金额
                if (billItemDTO.getTotalAmount().compareTo(surplusSplitTotalAmount) != 0) {
                    // Overflow case: the request is larger than what the row still holds. The
                    // proportion of the row that is left is computed the same way as in the
                    // exact-fit case.
                    proportion = surplusSplitTotalAmount.divide(billItemDTO.getTotalAmount(), PROPORTION_NUMBER_DIGIT, RoundingMode.HALF_UP);
                }

                if (zkItem != null) {
                    // Subtracting the discount's surplus leaves the positive part still to be
                    // invoiced. For a normal row this value is not used by buildItem, which works
                    // from the proportion.
                    surplusSplitTotalAmount = surplusSplitTotalAmount.subtract(zkItem.getSurplusSplitTotalAmount());
                }

                buildItem(billItemDTO, surplusSplitTotalAmount, relations, proportion, invoiceDynamicObject, originBill);

                // The row's stored surplus, including the discount, has not been changed in this
                // branch, so the request is reduced by the full net value of the row. For example,
                // a request of 120.00 against a surplus of 90.00 leaves 30.00 for the following
                // rows.
                maxUserInputSplitAmount = maxUserInputSplitAmount.subtract(billItemDTO.getSurplusSplitTotalAmount());

                if (zkItem != null) {
                    BigDecimal zkAmount = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);

                    buildZKItem(originBill, invoiceDynamicObject, relations, billItemDTO, zkAmount);
                }
                // 当前剩余金额为0，删除此行
                iterator.remove();
                // 用剩余的预拆分金额继续拆分后续行
                splitBillItem(originBill, invoiceDynamicObject, maxUserInputSplitAmount, relations, splitOriginBillItemDTOList);
                // The recursive call above takes the leftover request over a new iterator on the
                // list that has already been shortened. Breaking here means the old iterator is
                // not used again after the list changed. If the list runs out, any request still
                // left is simply not placed on this invoice.
                break;
            }
        }
    }

    /**
     * Finds the original item whose primary key matches the DTO. A negative DTO total (a discount
     * row) uses the given tax-inclusive amount directly; other rows are split by proportion.
     */
    private void buildItem(SplitOriginBillItemDTO billItemDTO, BigDecimal itemSplitJSHJ, List<BillRelationDTO> relations, BigDecimal proportion, DynamicObject invoiceDynamicObject, DynamicObject originBill) {
        //原始单据的商品行
        DynamicObjectCollection billItems = originBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject billItem : billItems) {
            if (billItem.getPkValue() != billItemDTO.getId()) {
                // 非当前处理的明细行
                continue;
            }

            if (billItemDTO.getTotalAmount().compareTo(BigDecimal.ZERO) < 0) {
                // 负行
                handleZKItem(itemSplitJSHJ, relations, billItemDTO, invoiceDynamicObject, originBill, billItem);

            } else {
                // 正常行

                // 按比例算出 数量/含税单价、 不含税单价/含税单价、含税金额、不含税金额、税额
                handleItem(billItemDTO, relations, proportion, billItem, invoiceDynamicObject, originBill);
            }
            break;
        }

        // Total is refreshed after every line so that it always equals the sum of invoiceamount
        // and totaltax built up so far.
        invoiceDynamicObject.set("totalamount", invoiceDynamicObject.getBigDecimal("invoiceamount").add(invoiceDynamicObject.getBigDecimal("totaltax")));

    }

    /**
     * Adds the discount line for the given amount and lowers the discount's own surplus by it. The
     * proportion passed is null because handleZKItem does not use it.
     */
    private void buildZKItem(DynamicObject originBill, DynamicObject waitInvoiceDynamicObject, List<BillRelationDTO> relations, SplitOriginBillItemDTO maxItem, BigDecimal zkAmount) {
        SplitOriginBillItemDTO zkItem = maxItem.getZkItem();
        if (zkItem != null) {
            // 添加负行
            buildItem(zkItem, zkAmount, relations, null, waitInvoiceDynamicObject, originBill);

            zkItem.setSurplusSplitTotalAmount(zkItem.getSurplusSplitTotalAmount().subtract(zkAmount));
        }
    }

    /**
     * Discount lines take the amount as given. For example, -5.00 at tax rate 0.13 gives -5 / 1.13
     * = -4.42 before tax and -0.58 tax. Quantity is zero and both unit prices are copied from the
     * source item.
     */
    private void handleZKItem(BigDecimal needSplitAmount, List<BillRelationDTO> relations,
                              SplitOriginBillItemDTO maxItem, DynamicObject waitInvoiceDynamicObject
            , DynamicObject originBill, DynamicObject billItem) {

        BigDecimal newBHSAmount = needSplitAmount.divide(BigDecimal.ONE.add(new BigDecimal(billItem.getString("taxrate"))), 2, RoundingMode.HALF_UP);
        BigDecimal newTax = needSplitAmount.subtract(newBHSAmount);
        buildItemAndRelation(maxItem, relations, billItem, waitInvoiceDynamicObject, originBill
                , BigDecimal.ZERO, billItem.getBigDecimal("unitprice"), billItem.getBigDecimal("taxunitprice"), needSplitAmount
                , newBHSAmount, newTax);

    }

    /**
     * Uses the organisation's amount-split configuration. With no configuration, or with rule "1"
     * or "2", the quantity is recalculated and prices are kept; any other rule keeps the quantity
     * and recalculates the prices.
     */
    private void handleItem(SplitOriginBillItemDTO billItemDTO, List<BillRelationDTO> relations, BigDecimal proportion, DynamicObject billItem, DynamicObject waitInvoiceDynamicObject, DynamicObject originBill) {
        DynamicObject hsConfigDO = HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject(DynamicObjectUtil.getDynamicObjectLongValue(originBill.get("orgid")));
        // 按数量拆分的拆分规则
        ImmutableSet<String> splitRuleByNum = ImmutableSet.of("1", "2");
        if (hsConfigDO != null && !splitRuleByNum.contains(hsConfigDO.getString("splitrule"))) {
            splitByPrice(billItemDTO, relations, proportion, billItem, waitInvoiceDynamicObject, originBill, hsConfigDO);
        } else {
            splitByNum(billItemDTO, relations, proportion, billItem, waitInvoiceDynamicObject, originBill);
        }

    }

    /**
     * 依次通过剩余含税金额、数量/含税单价、不含税单价/含税单价等字段 按比例 计算出 新的数量、含税金额、不含税金额、税额。
     *
     * @param billItemDTO            原始单据明细拆分信息
     * @param relations              拆分关系列表
     * @param proportion             拆分比例
     * @param billItem               原始单据商品明细分录
     * @param waitInvoiceDynamicObject  拆分后的发票
     * @param originBill             原始单据
     */
    private void splitByNum(SplitOriginBillItemDTO billItemDTO, List<BillRelationDTO> relations, BigDecimal proportion,
                            DynamicObject billItem, DynamicObject waitInvoiceDynamicObject, DynamicObject originBill) {

        //原始单据的商品行的剩余数量
        BigDecimal newNum = billItem.getBigDecimal("remainvalidnum");
        //剩余含税合计金额
        BigDecimal billItemRemainAmount = billItem.getBigDecimal("remainvalidamount");
        //原始单据的商品行的不含税单价
        BigDecimal billItemUnitPrice = billItem.getBigDecimal("unitprice");
        //原始单据的商品行的含税单价
        BigDecimal billItemTaxUnitPrice = billItem.getBigDecimal("taxunitprice");
        //原始单据的商品行的税率
        BigDecimal billItemTaxRate = new BigDecimal(billItem.getString("taxrate"));
        //拆分后发票的含税金额
        BigDecimal newHSAmount = billItemRemainAmount.multiply(proportion).setScale(2, RoundingMode.HALF_UP);
        //拆分后发票的不含税金额
        BigDecimal newBHSAmount = newHSAmount.divide(BigDecimal.ONE.add(billItemTaxRate), 2, RoundingMode.HALF_UP);
        // Quantity is recalculated from the pre-tax amount and unit price only when both the price
        // and the remaining quantity are nonzero. Otherwise the remaining quantity is used as it
        // stands. For example, 113.00 remaining at proportion 0.5 and rate 0.13 gives 56.50 with
        // tax, 50.00 before tax and 6.50 tax.
        if (!MathUtils.isZero(billItemUnitPrice) && !MathUtils.isZero(newNum)) {
            //拆分后发票的数量
            newNum = UnitPriceHelper.calcPriceOrNum(newBHSAmount, billItemUnitPrice);
        }

        //拆分后发票的税额
        BigDecimal newTax = newHSAmount.subtract(newBHSAmount);
        buildItemAndRelation(billItemDTO, relations, billItem, waitInvoiceDynamicObject, originBill
                , newNum, billItemUnitPrice, billItemTaxUnitPrice,
                newHSAmount, newBHSAmount, newTax);
    }

    /**
     * 通过剩余含税金额和数量 按比例 计算出 新的不含税单价、含税单价、含税金额、不含税金额、税额。
     *
     * @param billItemDTO            原始单据明细拆分信息
     * @param relations              拆分关系列表
     * @param proportion             拆分比例
     * @param billItem               原始单据商品明细分录
     * @param waitInvoiceDynamicObject  拆分后的发票
     * @param originBill             原始单据
     * @param hsConfigDO             含税金额拆分配置
     */
    private void splitByPrice(SplitOriginBillItemDTO billItemDTO, List<BillRelationDTO> relations, BigDecimal proportion,
                              DynamicObject billItem, DynamicObject waitInvoiceDynamicObject, DynamicObject originBill, DynamicObject hsConfigDO) {
        //原始单据的商品行的不含税单价
        BigDecimal newUintPrice = billItem.getBigDecimal("unitprice");
        //原始单据的商品行的含税单价
        BigDecimal newTaxUintPrice = billItem.getBigDecimal("taxunitprice");
        //原始单据的商品行的剩余数量
        BigDecimal billItemNum = billItem.getBigDecimal("remainvalidnum");

        // 拆分规则为固定数量时，使用配置的数量
        if ("4".equals(hsConfigDO.getString("splitrule"))) {
            // Rule "4" replaces the remaining quantity with the fixed quantity from the
            // configuration, so each split line carries that quantity.
            billItemNum = hsConfigDO.getBigDecimal("splitpricefixednum");
        }

        //剩余含税合计金额
        BigDecimal billItemRemainAmount = billItem.getBigDecimal("remainvalidamount");
        //原始单据的商品行的税率
        BigDecimal billItemTaxRate = new BigDecimal(billItem.getString("taxrate"));
        //拆分后发票的含税金额
        BigDecimal newHSAmount = billItemRemainAmount.multiply(proportion).setScale(2, RoundingMode.HALF_UP);
        //拆分后发票的不含税金额
        BigDecimal newBHSAmount = newHSAmount.divide(BigDecimal.ONE.add(billItemTaxRate), 2, RoundingMode.HALF_UP);
        // Both unit prices are taken from the new amounts divided by the quantity, and only when
        // the quantity and the original unit price are both nonzero; otherwise the source prices
        // are kept.
        if (!MathUtils.isZero(billItemNum) && !MathUtils.isZero(newUintPrice)) {
            //拆分后发票的单价
            newUintPrice = UnitPriceHelper.calcPriceOrNum(newBHSAmount, billItemNum);
            newTaxUintPrice = UnitPriceHelper.calcPriceOrNum(newHSAmount, billItemNum);
        }
        //拆分后发票的税额
        BigDecimal newTax = newHSAmount.subtract(newBHSAmount);
        buildItemAndRelation(billItemDTO, relations, billItem, waitInvoiceDynamicObject, originBill, billItemNum, newUintPrice, newTaxUintPrice, newHSAmount, newBHSAmount, newTax);
    }

    /**
     * @param newHSAmount      含税金额
     * @param newBHSAmount     不含税金额
     * @param newTax           税额
     */
    private void buildItemAndRelation(SplitOriginBillItemDTO billItemDTO, List<BillRelationDTO> relations, DynamicObject billItem, DynamicObject waitInvoice, DynamicObject originBill
            , BigDecimal newNum, BigDecimal newUnitPrice, BigDecimal newTaxUnitPrice, BigDecimal newHSAmount
            , BigDecimal newBHSAmount, BigDecimal newTax) {
        // 新建发票明细行，复制原始明细后重新生成id
        DynamicObjectCollection items = waitInvoice.getDynamicObjectCollection("items");
        // Each call appends one line, and its seq is its zero-based position in the invoice items.
        DynamicObject invoiceItem = items.addNew();
        //原始单据明细拷贝到本次拆分的发票
        DynamicObjectUtil.copyDynamicObject(billItem, invoiceItem);

        Long targetDetailId = DBServiceHelper.genGlobalLongId();
        invoiceItem.set("id", targetDetailId);
        invoiceItem.set("seq", items.size() - 1);
        // The goods name is built as "*short name*full name", and the short name is wrapped in
        // asterisks unless it already starts with one.
        invoiceItem.set("goodsname", String.format("*%s*%s", billItem.get("goodssimplename"), billItem.getString("goodsname")));
        invoiceItem.set("simplegoodsname", billItem.getString("goodssimplename"));

        if (!invoiceItem.getString("simplegoodsname").startsWith("*")) {
            invoiceItem.set("simplegoodsname", "*" + invoiceItem.getString("simplegoodsname") + "*");
        }
        //处理商品简称
        SimpleGoodsNameUtil.handlerSimpleGoodsName(invoiceItem);
        invoiceItem.set("num", newNum);
        invoiceItem.set("unitprice", newUnitPrice);
        invoiceItem.set("taxunitprice", newTaxUnitPrice);
        // amount holds the pre-tax value and taxamount the tax-inclusive value, matching how the
        // split methods compute them.
        invoiceItem.set("amount", newBHSAmount);
        invoiceItem.set("taxamount", newHSAmount);
        invoiceItem.set("tax", newTax);

        // 税收优惠政策标识及内容
        invoiceItem.set("taxpremark", billItem.getString("policylogo"));
        invoiceItem.set("zzstsgl", billItem.getString("policycontants"));

        //处理零税率标识
        ZeroTaxMarkUtil.handlerZeroTaxMark(invoiceItem);

        // 如果当前明细行是负行，VatInvoiceItem rowtype 从billItem中获取
        if (newBHSAmount.compareTo(BigDecimal.ZERO) < 0) {
            // Negative lines keep the source item's rowtype, which marks them as discounts.
            // Positive lines take the DTO's type, "2" when the row carries a discount and "0"
            // otherwise.
            invoiceItem.set("rowtype", billItem.get("rowtype"));
        } else {
            invoiceItem.set("rowtype", billItemDTO.getRowType());
        }

        BillRelationDTO billRelationDTO = new BillRelationDTO();
        billRelationDTO.setAmount(newBHSAmount);
        billRelationDTO.setTax(newTax);
        billRelationDTO.setsBillNo("");
        // Discount lines pass zero rather than null, so a quantity at scale 10 is recorded for
        // every line built in this class.
        if (newNum != null) {
            billRelationDTO.setNum(newNum.setScale(10, RoundingMode.HALF_UP));
        }
        // The relation records the source item's pre-tax unit price even when splitByPrice has
        // calculated a new price for the invoice line.
        billRelationDTO.setPrice(billItem.getBigDecimal("unitprice"));
        billRelationDTO.setsBillId(originBill.getLong("id"));
        billRelationDTO.setsDetailId(billItem.getLong("id"));

        billRelationDTO.settBillId((Long) waitInvoice.getPkValue());
        billRelationDTO.settBillNo(waitInvoice.getString("billno"));
        billRelationDTO.settDetailId(targetDetailId);
        billRelationDTO.settTable("sim_vatinvoice");
        billRelationDTO.setPushType("1");
        billRelationDTO.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(originBill.get("orgid")));

        relations.add(billRelationDTO);
        // The inventory mark is set to "1" once an invoice has more than 8 lines; it is checked
        // again after every line added.
        waitInvoice.set("inventorymark", items.size() > 8 ? "1" : "0");

        // These running sums are what buildItem adds together into totalamount after this method
        // returns.
        waitInvoice.set("invoiceamount", waitInvoice.getBigDecimal("invoiceamount").add(newBHSAmount));
        waitInvoice.set("totaltax", waitInvoice.getBigDecimal("totaltax").add(newTax));

    }
}
