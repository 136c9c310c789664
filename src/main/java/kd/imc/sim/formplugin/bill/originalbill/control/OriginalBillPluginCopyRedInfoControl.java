/*
 * Fills the bill's item entry "sim_original_bill_item" from either blue VAT invoices or red info
 * records, and records the chosen source under ITEM_TYPE in the page cache so the other path and
 * manual entry are kept apart. copyRedInfo loads red info records matching the codes and the
 * form's applicant, tax numbers and org, locks the goods controls, then calls copyRedInfoDetail to
 * add rows. copyVatInvoiceDetail rebuilds the rows from invoice items, skipping fully credited
 * lines and folding discount rows into the preceding row. Both fill paths hold FILL_COPY_INFO in
 * the page cache while filling and end by requesting the client callback updateBillTotalAmount.
 * getNewEntryRow does the per-row work: splitting the goods name, picking a default tax code and
 * deriving quantity, price, amount and tax.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillConstant;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

/**
 * 配合红字信息处理的拓展类
 */
public class OriginalBillPluginCopyRedInfoControl {

    /**
     * 缓存栏位，是否正在填充明细行时候缓存内容
     */
    public static final String FILL_COPY_INFO = "fillCopyInfo";

    private static final Log LOGGER = LogFactory.getLog(OriginalBillPluginCopyRedInfoControl.class);

    /**
     * 缓存变量-单据的明细来源
     */
    public static final String ITEM_TYPE = "itemType";

    /**
     * 缓存变量-明细来源于红字信息表带出
     */
    public static final String FROM_RED_INFO = "fromRedInfo";

    /**
     * 缓存变量-明细来源于发票表带出
     */
    public static final String FROM_INVOICE = "fromInvoice";

    /**
     * 复制专票发票明细，用于生成红冲信息的蓝票实例
     *
     * @param that        原始单plugin
     * @param vatInvoices 发票实例
     */
    public static void copyVatInvoiceDetail(AbstractFormPlugin that, DynamicObject[] vatInvoices) {
        // 如果来源于红字信息表，不执行该方法
        if (isFromRedInfo(that)) {
            // Once red info has supplied the rows, invoice data must not replace them.
            return;
        }
        // 校验明细是否来源于手工
        if (checkItemFrom(that)) {
            // Any row with a blank sourceinfocode counts as manual; the copy is then abandoned so
            // manual rows are never deleted below.
            return;
        }
        that.getPageCache().put(FILL_COPY_INFO, "1");
        // All rows are dropped and rebuilt; the check above guarantees none of them were manual.
        that.getView().getModel().deleteEntryData("sim_original_bill_item");
        IFormView view = that.getView();

        // lastRow is the last created entry row and is where a discount row gets folded; it stays
        // null until the first row is created.
        Integer lastRow = null;
        // Starts true so that a discount row met before any goods row is not folded.
        boolean lastRedRemainAmountExist = true;

        // Set when a goods row is skipped because the next discount row cancels it; the following
        // discount row is then skipped too and the flag reset.
        boolean isContinue = false;
        for (DynamicObject vatInvoice : vatInvoices) {
            DynamicObjectCollection items = vatInvoice.getDynamicObjectCollection("items");
            QFilter qFilter = new QFilter("id", "=", vatInvoice.getLong("id"));
            qFilter.and("items.seq", "=", 0);
            // Tells whether this invoice numbers its items from 0, which decides the originalseq
            // offset in getNewEntryRow.
            boolean startZero = QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
            int itemsSize = items.size();
            // 该单子是否存在可红冲金额不为0的行
            boolean isRedAmountNotAllZero = false;
            // Looks for any item still holding a remaining red amount; this changes which
            // zero-remaining rows are kept below.
            for (DynamicObject item : items) {
                if (item.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) != 0) {
                    isRedAmountNotAllZero = true;
                    break;
                }
            }
            for (int i = 0; i < itemsSize; i++) {
                DynamicObject infoItem = (DynamicObject) items.get(i);
                // 如果发票金额类型已经全部冲完，不添加到红字信息里面
                if ((infoItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) != 0) || (!isRedAmountNotAllZero && infoItem.getBigDecimal("itemremainredamount").compareTo(infoItem.getBigDecimal("amount")) != 0)) {
                    // Rowtype "1" is the discount row; it never creates its own entry row.
                    if ("1".equals(infoItem.getString("rowtype"))) {
                        if (isContinue) {
                            isContinue = false;
                        } else {
                            // 非全电发票且上一行无可红冲金额时，将折扣行合并到上一行
                            if (!InvoiceUtils.isAllEInvoice(vatInvoice.getString("invoicetype")) && !lastRedRemainAmountExist) {
                                setDiscountItem(view, lastRow, infoItem);
                            }
                        }
                        continue;
                    }
                    // Remembered so the next discount row knows whether this goods row had
                    // anything left to credit.
                    lastRedRemainAmountExist = infoItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) != 0;
                    if ((i + 1) < itemsSize) {
                        DynamicObject nextRow = (DynamicObject) items.get(i + 1);
                        String nextRowType = nextRow.getString("rowtype");
                        if ("1".equals(nextRowType)) {
                            BigDecimal nextAmount = nextRow.getBigDecimal("amount");
                            BigDecimal amount = infoItem.getBigDecimal("amount");
                            // A goods row whose following discount has the same absolute amount
                            // nets to zero, e.g. 100 and -100, so neither row is added.
                            if (nextAmount.abs().compareTo(amount.abs()) == 0) {
                                isContinue = true;
                                continue;
                            }
                        }
                    }
                    // 为必填明细添加信息
                    int newEntryRow = getNewEntryRow(that, view, infoItem, true, startZero, items);
                    // A non-blank sourceinfocode marks the row as copied, so checkItemFrom and
                    // deleteRow treat it as non-manual.
                    view.getModel().setValue("sourceinfocode", vatInvoice.getString("invoiceno"), newEntryRow);
                    lastRow = newEntryRow;
                }
            }
        }
        that.getPageCache().remove(FILL_COPY_INFO);
        // Asks the client to recalculate bill totals after 100 ms, once all rows are in place.
        that.getView().addClientCallBack("updateBillTotalAmount", 100);
    }

    /**
     * 设置折扣行
     * @param view
     * @param lastRow 不可以是折扣行，故不需再次判断
     * @param discountItem
     */
    private static void setDiscountItem(IFormView view, Integer lastRow, DynamicObject discountItem){
        // A null lastRow means the discount came before any created row, so there is nothing to
        // merge it into.
        if (null == lastRow) {
            throw new KDBizException(ResManager.loadKDString("第一行不能是折扣行","OriginalBillPluginCopyRedInfoControl_0", "imc-sim-service", new Object[0]));
        }
        BigDecimal discountAmount = discountItem.getBigDecimal("amount");
        BigDecimal discountTaxAmount = discountItem.getBigDecimal("taxamount");
        BigDecimal discountTax = discountItem.getBigDecimal("tax");

        BigDecimal lastRowAmount = (BigDecimal)view.getModel().getValue("amount", lastRow);
        BigDecimal lastRowTaxAmount = (BigDecimal)view.getModel().getValue("taxamount", lastRow);
        BigDecimal lastRowTax = (BigDecimal)view.getModel().getValue("tax", lastRow);
        BigDecimal num = (BigDecimal)view.getModel().getValue("num", lastRow);
        // The discount is subtracted from the merged row; e.g. a row amount of -100 and a discount
        // amount of -10 give -100 - (-10) = -90.
        view.getModel().setValue("amount",lastRowAmount.subtract(discountAmount), lastRow);
        view.getModel().setValue("taxamount",lastRowTaxAmount.subtract(discountTaxAmount), lastRow);
        view.getModel().setValue("tax",lastRowTax.subtract(discountTax), lastRow);

        Object hsbz = view.getModel().getValue("hsbz");
        BigDecimal remainvalidamount;
        // With hsbz "1" the remaining valid amount follows the tax-inclusive total, otherwise the
        // net amount.
        if("1".equals(hsbz)){
            remainvalidamount = lastRowTaxAmount.subtract(discountTaxAmount);
        }else{
            remainvalidamount = lastRowAmount.subtract(discountAmount);
        }
        view.getModel().setValue("remainvalidamount", remainvalidamount, lastRow);
        view.getModel().setValue("remainvalidtax", lastRowTax.subtract(discountTax), lastRow);

        // Unit prices are recomputed from the new totals only when the quantity is non-zero,
        // avoiding a division by zero.
        if(!BigDecimalUtil.compareZero(num)) {
            BigDecimal unitprice = UnitPriceHelper.calcPriceOrNum(lastRowAmount.subtract(discountAmount), num);
            BigDecimal taxunitprice = UnitPriceHelper.calcPriceOrNum(lastRowTaxAmount.subtract(discountTaxAmount), num);
            view.getModel().setValue("unitprice", unitprice, lastRow);
            view.getModel().setValue("taxunitprice", taxunitprice, lastRow);
        }
    }

    /**
     * 复制红字信息的明细
     */
    public static void copyRedInfoDetail(AbstractFormPlugin that, DynamicObject[] redInfoArray, String infoCode) {
        that.getPageCache().put(FILL_COPY_INFO, "1");
        DynamicObjectCollection entryEntity = that.getView().getModel().getEntryEntity("sim_original_bill_item");
        // 记录已有明细的ID
        List<String> itemIds = new ArrayList<>(entryEntity.size());
        List<Integer> indexs = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject item = (DynamicObject) entryEntity.get(i);
            itemIds.add(item.getString("sourceinfodetailid"));
            // 删除来源编号不在当前红字信息表编号中的明细
            if (StringUtils.isNotBlank(item.getString("sourceinfocode")) &&
                    !infoCode.contains(item.getString("sourceinfocode"))) {
                indexs.add(i);
            }
        }
        that.getView().getModel().deleteEntryRows("sim_original_bill_item", indexs.stream().mapToInt(Integer::valueOf).toArray());
        IFormView view = that.getView();
        for (DynamicObject redInfo : redInfoArray) {
            DynamicObjectCollection items = redInfo.getDynamicObjectCollection("items");
            for (DynamicObject infoItem : items) {
                // Only red info items not yet present as a row's sourceinfodetailid are added, so
                // repeated calls do not duplicate rows.
                if (!itemIds.contains(infoItem.getString("id"))) {
                    // 为必填明细添加信息
                    int newEntryRow = getNewEntryRow(that, view, infoItem, false, false, items);
                    view.getModel().setValue("sourceinfocode", redInfo.getString("infocode"), newEntryRow);
                }
            }
        }
        that.getPageCache().remove(FILL_COPY_INFO);
        that.getView().addClientCallBack("updateBillTotalAmount", 100);
    }

    /**
     * @param that         单据plugin
     * @param view         单据view
     * @param item         明细数据
     * @param isBlueInvoice 标识是否来源于蓝票
     * @param startZero 发票明细序号是否从0开始
     * @param items        明细所在的集合
     * @return 新增行的行号
     */
    private static int getNewEntryRow(AbstractFormPlugin that, IFormView view, DynamicObject item, boolean isBlueInvoice, boolean startZero, DynamicObjectCollection items) {
        // The row is created before validation, so an exception thrown below leaves it in the
        // entry.
        int newEntryRow = that.getView().getModel().createNewEntryRow("sim_original_bill_item");
        String goodsName = item.getString("goodsname");
        // A list-summary item carries no real goods detail and cannot be expanded into rows.
        if (BillConstant.TIP_ITEM_DETAIL.equals(goodsName)) {
            throw new KDBizException(ResManager.loadKDString("清单红字信息表无法带出明细","OriginalBillPluginCopyRedInfoControl_1", "imc-sim-service", new Object[0]));
        }
        BigDecimal negativeOne = new BigDecimal("-1");
        String simpleName;
        try {
            // The goods name is expected as "*short*name": "*abc*def" gives index 0 and ent 4,
            // short name "abc", goods name "def". Without two asterisks, or with a null name,
            // substring or indexOf throws and the caught exception becomes the business error.
            int index = goodsName.indexOf('*');
            int ent = goodsName.indexOf('*', index + 1);
            simpleName = goodsName.substring(index + 1, ent);
            goodsName = goodsName.substring(ent + 1);
            view.getModel().setValue("goodsname", goodsName, newEntryRow);
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("清单红字信息表无法带出明细","OriginalBillPluginCopyRedInfoControl_1", "imc-sim-service", new Object[0]));
        }
        long itemId = item.getLong("id");
        String goodsCode = item.getString("goodscode");
        view.getModel().setValue("goodscode", goodsCode, newEntryRow);
        // 给出默认税收编码
        DynamicObject taxClass = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        view.getModel().setValue("taxratecodeid", taxClass, newEntryRow);
        view.getModel().setValue("goodssimplename", simpleName, newEntryRow);
        view.getModel().setValue("specification", item.getString("specification"), newEntryRow);
        view.getModel().setValue("unit", item.getString("unit"), newEntryRow);
        view.getModel().setValue("rowtype", castRowType(item.getString("rowtype")), newEntryRow);
        view.getModel().setValue("policycontants", item.getString("zzstsgl"), newEntryRow);
        view.getModel().setValue("policylogo", item.getString("taxpremark"), newEntryRow);
        // A zero tax rate with taxpremark "0" replaces the policy text with the localized ordinary
        // zero-rate label.
        if ("0".equals(item.getString("taxpremark")) && item.getBigDecimal("taxrate").compareTo(BigDecimal.ZERO) == 0) {
            view.getModel().setValue("policycontants", ResManager.loadKDString("普通零税率","OriginalBillPluginCopyRedInfoControl_3", "imc-sim-service", new Object[0]), newEntryRow);
        }
        // Values start from what is still creditable on the source item.
        BigDecimal num = item.getBigDecimal("itemremainrednum");
        BigDecimal unitPrice = item.getBigDecimal("redprice");
        BigDecimal amount = item.getBigDecimal("itemremainredamount");
        BigDecimal tax = item.getBigDecimal("itemremainredtax");

        // 非全电票&&可红冲金额为0，以发票上的金额为准
        if (!InvoiceUtils.isAllEInvoice(that.getView().getModel().getValue("blueinvoicetype").toString()) && amount.compareTo(new BigDecimal(0)) == 0) {
            amount = item.getBigDecimal("amount");
            tax = amount.multiply(item.getBigDecimal("taxrate")).setScale(2, 4);  //保留两位小数点，四舍五入
            if (num.compareTo(BigDecimal.ZERO) == 0) {
                BigDecimal oriNum = item.getBigDecimal("num");
                if (oriNum.compareTo(BigDecimal.ZERO) != 0) {
                    num = oriNum;
                    unitPrice = amount.divide(num, 16, RoundingMode.HALF_UP);
                } else {
                    num = BigDecimal.ZERO;
                    unitPrice = BigDecimalUtil.ZERO;
                }
            }
        }

        // 全电票&&可红冲金额不为0&&可红冲数量为0&&原数量不为0，需要重新计算可开红字数量
        if (InvoiceUtils.isAllEInvoice(that.getView().getModel().getValue("blueinvoicetype").toString())
                && amount.compareTo(BigDecimal.ZERO) != 0 && num.compareTo(BigDecimal.ZERO) == 0
                && item.getBigDecimal("num").compareTo(BigDecimal.ZERO) != 0) {
            num = BigDecimal.valueOf(Double.parseDouble(InvoiceUtils.calculateRedNum(item, items)));
        }

        // 数量或单价为零时，根据规则反算
        if (BigDecimalUtil.compareZero(num)) {
            num = BigDecimal.valueOf(Double.parseDouble(InvoiceUtils.calculateRedNum(item, items)));
        }

        if (BigDecimalUtil.compareZero(unitPrice)) {
            unitPrice = BigDecimal.valueOf(Double.parseDouble(InvoiceUtils.calculateRedPrice(item, items)));
        }
        // Tax-inclusive unit price is price × (1 + rate), e.g. 10 × 0.13 + 10 = 11.3.
        BigDecimal taxAmount = amount.add(tax);
        BigDecimal taxUnitPrice = unitPrice.multiply(item.getBigDecimal("taxrate")).add(unitPrice);
        // Invoice-sourced rows are turned negative to form a red bill; unit prices stay positive.
        if (isBlueInvoice) {
            num = num.multiply(negativeOne);
            amount = amount.multiply(negativeOne);
            taxAmount = taxAmount.multiply(negativeOne);
            tax = tax.multiply(negativeOne);
            // 明细序号从0开始时，原始行号需加1
            if (startZero) {
                // An item with seq 0 is stored as 1, so originalseq counts from 1 in both cases.
                view.getModel().setValue("originalseq", item.getInt("seq") + 1, newEntryRow);
            } else {
                view.getModel().setValue("originalseq", item.getInt("seq"), newEntryRow);
            }
        }
        BigDecimal taxRate = item.getBigDecimal("taxrate");
        view.getModel().setValue("num", num, newEntryRow);
        view.getModel().setValue("unitprice", unitPrice, newEntryRow);
        view.getModel().setValue("taxunitprice", taxUnitPrice, newEntryRow);
        view.getModel().setValue("amount", amount, newEntryRow);
        view.getModel().setValue("taxamount", taxAmount, newEntryRow);
        view.getModel().setValue("taxrate", taxRate, newEntryRow);
        view.getModel().setValue("tax", tax, newEntryRow);

        // Same choice as in setDiscountItem: hsbz "1" tracks the tax-inclusive total, otherwise
        // the net amount.
        Object hsbz = that.getView().getModel().getValue("hsbz");
        BigDecimal remainvalidamount;
        if("1".equals(hsbz)){
            remainvalidamount = taxAmount;
        }else{
            remainvalidamount = amount;
        }
        view.getModel().setValue("remainvalidnum", num, newEntryRow);
        view.getModel().setValue("remainvalidamount", remainvalidamount, newEntryRow);
        view.getModel().setValue("remainvalidtax", tax, newEntryRow);
        // The source item id is what copyRedInfoDetail compares against to avoid re-adding the
        // same item.
        view.getModel().setValue("sourceinfodetailid", itemId, newEntryRow);
        return newEntryRow;
    }

    /**
     * 清空所有带出记录
     *
     * @param that
     */
    public static void deleteRow(AbstractFormPlugin that) {
        // Only rows carrying a sourceinfocode are removed, so manually entered rows survive.
        DynamicObjectCollection entryEntity = that.getView().getModel().getEntryEntity("sim_original_bill_item");
        List<Integer> indexs = Lists.newArrayList();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject item = (DynamicObject) entryEntity.get(i);
            if (StringUtils.isNotBlank(item.getString("sourceinfocode"))) {
                indexs.add(i);
            }
        }
        int[] ints = indexs.stream().mapToInt(Integer::valueOf).toArray();
        that.getView().getModel().deleteEntryRows("sim_original_bill_item", ints);
    }

    /**
     * 对红字信息表发票行性质和票类信息蓝票的发票行性质进行映射
     *
     * @param redInfoRowType 红字信息表中发票行性质对应编码，"2"、"0"及空串映射为"2"，其余原样返回
     * @return 蓝票的发票行性质
     */
    public static String castRowType(String redInfoRowType) {
        // A null code matches none of the cases and is returned as null.
        if ("2".equals(redInfoRowType) || "0".equals(redInfoRowType) || "".equals(redInfoRowType)) {
            return "2";
        }
        return redInfoRowType;
    }

    /**
     * 将红字信息代入蓝票信息
     *
     * @param plugin   单据插件
     * @param infoCode 红字单信息表编号
     */
    public static void copyRedInfo(AbstractFormPlugin plugin, String infoCode) {
        // A blank code either clears red-info rows or does nothing; it never loads data.
        if (StringUtils.isBlank(infoCode)) {
            // Bills opened as copies keep their rows when the code is blank.
            if(!StringUtils.isEmpty(plugin.getPageCache().get("fromCopy"))){
                // 如果是复制过来的单据不进来
                return;
            }
            // 明细来源于红字信息表时，清空编号需删除带出的明细并恢复控件
            if (isFromRedInfo(plugin)) {
                deleteRow(plugin);
                recover(plugin);
                plugin.getPageCache().remove(ITEM_TYPE);
            }
            return;
        }
        // Rows that came from an invoice are not replaced by red info data.
        if (isFromInvoice(plugin)) {
            return;
        }
        if (checkItemFrom(plugin)) {
            return;
        }

        // The filter limits records to the form's parties and org, plus the comma-separated codes.
        QFilter redInfoFromFilter = createQueryFilter(plugin, infoCode);
        DynamicObject[] redInfoArray = BusinessDataServiceHelper.load("sim_red_info",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true), redInfoFromFilter.toArray());
        // No matching record leaves the rows untouched and reports the code as missing.
        if (redInfoArray.length == 0) {
            throw new KDBizException(ResManager.loadKDString("红字信息表编号在发票云不存在，请修正","OriginalBillPluginCopyRedInfoControl_2", "imc-sim-service", new Object[0]));
        }
        // Only the first record supplies hsbz; the rows come from all records.
        disableControl(plugin, redInfoArray[0]);
        copyRedInfoDetail(plugin, redInfoArray, infoCode);

        // Set last, so the source is recorded only after the rows were copied without error.
        plugin.getPageCache().put(ITEM_TYPE, FROM_RED_INFO);
    }

    /**
     * Returns true when at least one row has a blank sourceinfocode; an empty entry returns false.
     */
    public static boolean checkItemFrom(AbstractFormPlugin plugin) {
        // 校验明细是否来源于手工
        DynamicObjectCollection billItems = ((DynamicObjectCollection) plugin.getView().getModel().getEntryEntity("sim_original_bill_item"));
        List<DynamicObject> dynamicObjects = billItems.stream().filter(e -> StringUtils.isBlank(e.getString("sourceinfocode"))).collect(Collectors.toList());
        if (dynamicObjects.size() > 0) {
            LOGGER.info("copyRedInfo 存在手动明细行，不执行带出明细");
            return true;
        }
        return false;
    }


    /**
     * The codes are split on commas into an "in" condition, e.g. "A,B" matches infocode A or B.
     */
    private static QFilter createQueryFilter(AbstractFormPlugin plugin, String infoCode) {
        IFormView view = plugin.getView();
        Object applicant = view.getModel().getValue("applicant");
        Object buyerTaxNo = view.getModel().getValue("buyertaxno");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(view.getModel().getValue("orgid"));
        Object salesTaxNo = view.getModel().getValue("salertaxno");
        QFilter redInfoFromFilter = RedInfoHelper.getRedInfoFromFilter(applicant, buyerTaxNo, orgId, salesTaxNo);
        redInfoFromFilter.and("infocode", "in", infoCode.split(","));
        return redInfoFromFilter;
    }


    /**
     * Undoes the header locking from disableControl and shows the advanced toolbar again.
     */
    private static void recover(AbstractFormPlugin plugin) {
        plugin.getView().setVisible(Boolean.TRUE, new String[]{"advcontoolbarap"});
        plugin.getView().setEnable(Boolean.TRUE, new String[]{"goodsid", "producttype"});
    }

    /**
     * Copies hsbz from the red info record and disables goodsid on the header and on each row
     * present at the time of the call.
     */
    public static void disableControl(AbstractFormPlugin that, DynamicObject redInfo) {
        that.getView().getModel().setValue("hsbz", redInfo.getString("hsbz"));
        that.getView().setEnable(Boolean.FALSE, "goodsid", "producttype");
        DynamicObjectCollection entryEntity = that.getView().getModel().getEntryEntity("sim_original_bill_item");
        for (int i = 0; i < entryEntity.size(); i++) {
            that.getView().setEnable(Boolean.FALSE, i, "goodsid");
        }
    }

    /**
     * A blank cache entry means no source has been recorded yet, so the result is false.
     */
    public static boolean isFromRedInfo(AbstractFormPlugin that) {
        String itemType = that.getPageCache().get(ITEM_TYPE);
        if (StringUtils.isNotBlank(itemType)) {
            return FROM_RED_INFO.equals(itemType);
        }
        return false;
    }

    /**
     * Same as isFromRedInfo but tests for the invoice source; blank also gives false.
     */
    public static boolean isFromInvoice(AbstractFormPlugin that) {
        String itemType = that.getPageCache().get(ITEM_TYPE);
        if (StringUtils.isNotBlank(itemType)) {
            return FROM_INVOICE.equals(itemType);
        }
        return false;
    }
}
