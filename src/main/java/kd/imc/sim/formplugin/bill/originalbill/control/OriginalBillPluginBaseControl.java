/*
 * Static helpers that keep a bill's item grid consistent when an amount, a tax-inclusive total or
 * a unit price is edited. They also validate new rows and roll the non-gift rows up into header
 * totals. Row recalculation starts from either a tax-exclusive amount (the BHS methods) or a
 * tax-inclusive total (the HS methods). Each has separate branches for differential (deduction)
 * taxation, reduced-tax policies, the 1.5% reduced rate and the normal rate. All state lives in
 * the form model and the plugin's page cache. Every programmatic field write is bracketed by a
 * page-cache flag keyed by a constant plus the row index, put before the write and removed after
 * it.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.file.fpy.enums.BusinessSectorTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;

/**
 * Has no instance state; every method reads and writes through the IFormView model or the
 * AbstractFormPlugin page cache passed to it.
 */
public class OriginalBillPluginBaseControl {
    public static final String KEY_ENTRY_ENTITY = "sim_original_bill_item";
    /**
     * The DO_NOT_CHANGE_* keys are page-cache key prefixes. The row index is appended, so a flag
     * for row 3 is stored under do_not_change_amount3 with the value "1".
     */
    public static final String DO_NOT_CHANGE_NUM = "do_not_change_num";
    public static final String DO_NOT_CHANGE_AMOUNT = "do_not_change_amount";
    public static final String DO_NOT_CHANGE_TAX_AMOUNT = "do_not_change_tax_amount";
    public static final String DO_NOT_CHANGE_UNIT_PRICE = "do_not_change_unit_price";
    public static final String DO_NOT_CHANGE_TAX_RATE = "do_not_change_tax_rate";
    public static final String DO_NOT_CHANGE_TAX_UNIT_PRICE = "do_not_change_tax_unit_price";
    public static final String DO_NOT_CHANGE_TAX = "do_not_change_tax";
    public static final String DO_NOT_CHANGE_YHZC = "do_not_change_yhzc";
    public static final String DO_NOT_CHANGE_YHZCNR = "do_not_change_yhzcnr";
    public static final String DO_NOT_CHANGE_ZSFS = "do_not_change_zsfs";
    /**
     * The ROW_* keys are entry-grid field names read and written per row. SWITCH_TAX_FLAG,
     * DEDUCTION and TAXATIONSTYLE are header fields read without a row index.
     */
    public static final String ROW_ROW_TYPE = "rowtype";
    public static final String ROW_TAX = "tax";
    public static final String ROW_NUM = "num";
    public static final String SWITCH_TAX_FLAG = "hsbz";
    public static final String ROW_UNIT_PRICE = "unitprice";
    public static final String ROW_TAX_UNIT_PRICE = "taxunitprice";
    public static final String ROW_AMOUNT = "amount";
    public static final String ROW_TAX_AMOUNT = "taxamount";
    public static final String ROW_TAX_RATE = "taxrate";
    public static final String ROW_REMAIN_NUM = "remainvalidnum";
    public static final String ROW_REMAIN_AMOUNT = "remainvalidamount";
    public static final String ROW_REMAIN_TAX = "remainvalidtax";
    public static final String  DEDUCTION = "deduction";
    public static final String TAXATIONSTYLE = "taxationstyle";
    /**
     * 单价小于0时提示并恢复行的旧值
     */
    protected static boolean checkUnitPriceGreaterZero(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int index, BigDecimal unitPrice, String cacheKey, String rowKey) {

        // Only negative prices are rejected; zero passes. The message shows index + 1 so users see
        // 1-based row numbers, and the old value is written back under the flag for cacheKey.
        if (unitPrice.compareTo(BigDecimal.ZERO) < 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%d行明细单价不能小于0", "OriginalBillPluginBaseControl_0", "imc-sim-service"), index + 1), 3000);
            setRowValueWithCache(formPlugin, view, oldValue, index, cacheKey, rowKey);

            return false;
        }
        return true;
    }

    /**
     * Sets the flag, performs the write, then removes the flag, so it is set only while this
     * single setValue runs. Callers must pass the cache key that matches rowKey's field.
     */
    public static void setRowValueWithCache(AbstractFormPlugin formPlugin, IFormView view, Object value, int index, String cacheKey, String rowKey) {
        formPlugin.getPageCache().put(cacheKey + index, "1");
        view.getModel().setValue(rowKey, value, index);
        formPlugin.getPageCache().remove(cacheKey + index);
    }

    /**
     * 是否为差额征税方式
     */
    public static boolean isCETaxStyle(IFormView view) {
        // True for the plain deduction style and for every style
        // TaxedTypeEnum.alleTaxedTypeDeduction accepts. The same test is repeated inline in
        // beforeAddRowCheck.
        String taxationStyle = (String) view.getModel().getValue(TAXATIONSTYLE);
        return TaxedTypeEnum.deduction.getValue().equals(taxationStyle) || TaxedTypeEnum.alleTaxedTypeDeduction(taxationStyle);
    }

    /**
     * 不含税金额变化时计算差额征税行税额
     *
     * @return 行税额
     */
    public static BigDecimal updateDeductionTaxBHS(IFormView view, int index, BigDecimal taxRate, BigDecimal amount) {
        BigDecimal tax; //行税额
        Object rowType = view.getModel().getValue(ROW_ROW_TYPE, index);
        // Row type "1" is the discount row. The discount branch reads row 0's tax as the
        // product-row tax, which fits the one-product-row rule that beforeAddRowCheck enforces
        // under differential taxation.
        if (!"1".equals(rowType)) {
            //非折扣行
            BigDecimal subtract = amount.subtract((BigDecimal) view.getModel().getValue(DEDUCTION));
            // Only the part above the header deduction is taxed. For example, amount 1000,
            // deduction 200 and rate 0.06 give 800 × 0.06 = 48.00. The result is not rounded here.
            tax = subtract.multiply(taxRate);
        } else {
            //折扣行
            tax = getZKItemTaxAmountByDeductionBHS(view, taxRate, (BigDecimal) view.getModel().getValue(ROW_TAX, 0));
        }

        return tax;
    }

    public static BigDecimal updateDeductionTaxHS(IFormView view, int index, BigDecimal taxAmount, BigDecimal taxRate) {
        BigDecimal tax; //行税额
        Object rowType = view.getModel().getValue(ROW_ROW_TYPE, index);
        if (!"1".equals(rowType)) {
            //非折扣行
            BigDecimal subtract = taxAmount.subtract((BigDecimal) view.getModel().getValue(DEDUCTION));
            // Tax is backed out of the tax-inclusive total after the deduction, at 15 decimals
            // before the final 2-decimal rounding. For example, 1060 − 60 = 1000, then 1000 × 0.06
            // / 1.06 = 56.60.
            tax = BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 15, RoundingMode.HALF_UP).multiply(taxRate).multiply(subtract).setScale(2, RoundingMode.HALF_UP);
        } else {
            //折扣行
            tax = getZKItemTaxAmountByDeductionHS(view, taxRate, (BigDecimal) view.getModel().getValue(ROW_TAX, 0));
        }
        return tax;
    }

    /**
     * 获取差额扣除折扣行税额
     */
    protected static BigDecimal getZKItemTaxAmountByDeductionBHS(IFormView view, BigDecimal taxRate, BigDecimal bzkTax) {
        // The discount row is read from row 1, after the single product row at row 0.
        BigDecimal zkAmount = (BigDecimal) view.getModel().getValue(OriginalBillPluginBaseControl.ROW_AMOUNT, 1);
        BigDecimal zkTax = zkAmount.multiply(taxRate);
        // Caps the discount so the combined tax of the two rows cannot go below zero. For example,
        // product tax 4 and discount amount −100 at 0.06 give −6; since 4 − 6 < 0, −4 is returned
        // instead.
        if (bzkTax.add(zkTax).compareTo(BigDecimal.ZERO) < 0) {
            zkTax = bzkTax.negate();
        }
        return zkTax;
    }

    /**
     * 获取差额扣除折扣行税额
     */
    protected static BigDecimal getZKItemTaxAmountByDeductionHS(IFormView view, BigDecimal taxRate, BigDecimal bzkTax) {
        BigDecimal zkTaxAmount = (BigDecimal) view.getModel().getValue(OriginalBillPluginBaseControl.ROW_TAX_AMOUNT, 1);
        // For example, a discount total of −106 at 0.06 gives −106 / 1.06 = −100.00 net, so the
        // tax is −106 − (−100.00) = −6.00. The same non-negative cap as the tax-exclusive version
        // follows.
        BigDecimal zkAmount = zkTaxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
        BigDecimal zkTax = zkTaxAmount.subtract(zkAmount);
        if (bzkTax.add(zkTax).compareTo(BigDecimal.ZERO) < 0) {
            zkTax = bzkTax.negate();
        }
        return zkTax;
    }

    /**
     * 设置行可用余量为行明细的值
     */
    public static void updateRowSurplusAndCanCommitAmountNumTax(IFormView view, BigDecimal num, BigDecimal amount, BigDecimal tax, int index) {
        // 修改本行数量时数量为空时不设置
        if (num != null) {
            view.getModel().setValue(ROW_REMAIN_NUM, num, index);
        }

        Object swich_tax = view.getModel().getValue(SWITCH_TAX_FLAG);
        // When the header flag is "1", the remaining amount includes tax. With amount 100 and tax
        // 13 it becomes 113; otherwise it stays 100. The remaining tax is written in both cases.
        if ("1".equals(swich_tax)) {
            view.getModel().setValue(ROW_REMAIN_AMOUNT, amount.add(tax), index);
        } else {
            view.getModel().setValue(ROW_REMAIN_AMOUNT, amount, index);
        }

        view.getModel().setValue(ROW_REMAIN_TAX, tax, index);
    }

    /**
     * 检查是否能新增行
     *
     * @param newRowIndex 当前新增行
     * @param type        为0时差额征税只允许第一行，为1时允许到第二行
     */
    public static boolean beforeAddRowCheck(IFormView view, int newRowIndex, int type) {
        // Every check looks at the previous row (newRowIndex − 1). The first failing check shows a
        // 3-second tip and returns false, so later checks do not run.
        IDataModel model = view.getModel();
        //税收分类编码
        if (StringUtils.isEmpty(String.valueOf(model.getValue("goodscode", newRowIndex - 1)))) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行税收分类编码未填写",
                    "OriginalBillPluginBaseControl_1", "imc-sim-service"), newRowIndex), 3000);
            return false;
        }

        String taxRate = (String) model.getValue(ROW_TAX_RATE, newRowIndex - 1);
        // 最后一行明细税率为空时不允许新增
        if (StringUtils.isEmpty(taxRate) && newRowIndex > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行税率不能为空",
                    "OriginalBillPluginBaseControl_2", "imc-sim-service"), newRowIndex), 3000);
            return false;
        }

        String taxationStyle = (String) model.getValue(TAXATIONSTYLE);
        if (TaxedTypeEnum.deduction.getValue().equals(taxationStyle) || TaxedTypeEnum.alleTaxedTypeDeduction(taxationStyle)) {
            BigDecimal amount = (BigDecimal) view.getModel().getValue(OriginalBillPluginBaseControl.ROW_AMOUNT, newRowIndex - 1);
            // A null amount passes; only an amount equal to zero blocks the add under differential
            // taxation.
            if (amount != null && MathUtils.isZero(amount)) {
                view.showTipNotification(String.format(ResManager.loadKDString("差额征税，第%1$s行明细金额不能为0", "OriginalBillPluginBaseControl_3", "imc-sim-service"), newRowIndex), 3000);
                return false;
            }

            // A zero header deduction blocks the add for every differential style except
            // all_e_deduction_full. The all_e_deduction style gets a message asking for the
            // deduction details first.
            if (MathUtils.isZero((BigDecimal) model.getValue(DEDUCTION)) && !TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxationStyle)) {
                if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxationStyle)) {
                    view.showTipNotification(ResManager.loadKDString("差额征税-差额开票，请先录入差额明细，并输入本次扣除金额", "OriginalBillPluginBaseControl_4", "imc-sim-service"));
                } else {
                    view.showTipNotification(ResManager.loadKDString("差额征税，扣除额不能为0", "OriginalBillPluginBaseControl_5", "imc-sim-service"));
                }
                return false;
            }
            // With type 0 only row 0 may exist, so adding at index 1 fails. With type 1 an
            // addition at index 1 is still allowed, for example a discount row, and index 2 fails.
            if (type == 0 && newRowIndex > 0 || type == 1 && newRowIndex > 1) {
                view.showTipNotification(ResManager.loadKDString("差额征税只支持一行商品明细", "OriginalBillPluginBaseControl_6", "imc-sim-service"));
                return false;
            }
        }
        return true;
    }

    /**
     * 重新计算开票金额合计
     */
    public static void updateBillTotalAmount(AbstractFormPlugin formPlugin) {
        IDataModel model = formPlugin.getView().getModel();
        IPageCache pageCache = formPlugin.getPageCache();

        // Header flag "1" selects tax-inclusive summing: the row tax amount is the gross, and tax
        // is taxamount − amount. Otherwise the gross is amount + tax.
        boolean hsbz = "1".equals(formPlugin.getView().getModel().getValue(SWITCH_TAX_FLAG));
        BigDecimal oldTotalAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal surplusAmount = BigDecimal.ZERO;
        BigDecimal surplusTax = BigDecimal.ZERO;

        EntryGrid grid = formPlugin.getControl(KEY_ENTRY_ENTITY);
        DynamicObject[] items = grid.getEntryData().getDataEntitys();
        for (DynamicObject item : items) {
            // Gift rows contribute nothing to any total.
            if (!item.getBoolean("gift")) {
                if (hsbz) {
                    oldTotalAmount = oldTotalAmount.add(item.getBigDecimal(ROW_TAX_AMOUNT));
                    totalAmount = totalAmount.add(item.getBigDecimal(ROW_TAX_AMOUNT));
                    // For example, a row with taxamount 113 and amount 100 adds 113 to the totals
                    // and 13 to the total tax.
                    totalTax = totalTax.add(item.getBigDecimal(ROW_TAX_AMOUNT).subtract(item.getBigDecimal(ROW_AMOUNT)));
                } else {
                    oldTotalAmount = oldTotalAmount.add(item.getBigDecimal(ROW_AMOUNT)).add(item.getBigDecimal(ROW_TAX));
                    totalAmount = totalAmount.add(item.getBigDecimal(ROW_AMOUNT)).add(item.getBigDecimal(ROW_TAX));
                    totalTax = totalTax.add(item.getBigDecimal(ROW_TAX));
                }
                invoiceAmount = invoiceAmount.add(item.getBigDecimal(ROW_AMOUNT));
                surplusAmount = surplusAmount.add(item.getBigDecimal(ROW_AMOUNT));
                surplusTax = surplusTax.add(item.getBigDecimal(ROW_TAX));
            }
        }

        // The header fields are written only after the loop, so the model sees one write per field
        // regardless of row count.
        model.setValue("invoiceamount", invoiceAmount);
        model.setValue("totaltax", totalTax);
        model.setValue("surplusamount", surplusAmount);
        model.setValue("surplustax", totalTax);
        model.setValue("oldtotalamount", oldTotalAmount);
        model.setValue("totalamount", totalAmount);
        // Drops the page-cache entry keyed by "DIFF" plus the bill number after the totals are
        // refreshed.
        pageCache.remove("DIFF" + model.getValue("billno"));
    }

    /**
     * 不含税金额变化时计算行金额、税额
     */
    protected static void updateRowValueByBHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal num, BigDecimal taxRate, BigDecimal amount, Object oldValue, String rowKey) {
        //不走行改变事件处理
        formPlugin.getPageCache().put(DO_NOT_CHANGE_AMOUNT + index, "1");
        formPlugin.getPageCache().put(DO_NOT_CHANGE_TAX_AMOUNT + index, "1");
        formPlugin.getPageCache().put(DO_NOT_CHANGE_TAX_UNIT_PRICE + index, "1");

        //计算金额税额
        BigDecimal tax = amount.multiply(taxRate);
        BigDecimal taxAmount = amount.add(tax);

        // If OriginalBillPluginZSFSControl.checkDeduction rejects the amount, the edited field is
        // restored to oldValue and the three flags are removed. No other row field is touched.
        if (!OriginalBillPluginZSFSControl.checkDeduction(view, amount)) {
            view.getModel().setValue(rowKey, oldValue, index);
            formPlugin.getPageCache().remove(DO_NOT_CHANGE_AMOUNT + index);
            formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_AMOUNT + index);
            formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_UNIT_PRICE + index);
            return;
        }
        Object policyContants = view.getModel().getValue("policycontants", index);
        // 差额征收
        if (OriginalBillPluginBaseControl.isCETaxStyle(view) && !MathUtils.isZero(amount)) {
            BigDecimal subtract = amount.subtract((BigDecimal) view.getModel().getValue(DEDUCTION));
            tax = subtract.multiply(taxRate);
            // For example, amount 1000, deduction 200 and rate 0.06 give tax 48 and a total of
            // 1048.00. The tax is then passed to OriginalBillPluginZSFSControl.changeZKTaxBHS.
            taxAmount = amount.add(tax).setScale(2, RoundingMode.HALF_UP);
            OriginalBillPluginZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRate, tax);
        } else if (ReducedHelper.isReduced(view.getModel().getValue("taxationstyle")) && ReducedHelper.isSpecialCalc(policyContants)) {
            DynamicObject taxRateObj = (DynamicObject) view.getModel().getValue("taxratecodeid");
            // 税率编码不为空
            if (null != taxRateObj) {
                tax = ReducedHelper.calcTaxWithoutTax(policyContants, amount);
                taxAmount = tax.add(amount);
            }
        } else if (ReducedHelper.isReducedTaxAllE(view.getModel().getValue("taxationstyle")) &&
                new BigDecimal("0.015").compareTo(taxRate) == 0 && ZzstsglEnum.TEN.getDescription().equals(policyContants)) {
            //减按1.5%计税，乐企渠道且非住房租赁企业时按乐企方式计算
            tax = ReduceOnePoint5Helper.rpaGetTaxAmountBHS(amount, taxRate);
            // The rpa result is replaced by the lq calculation only for a seller on the Lqpt
            // channel whose organisation's qyhyxzdm is null or lacks the housing-leasing sector
            // value.
            if (EnterpriseHelper.isLqptChannel((String)view.getModel().getValue("salertaxno"))) {
                Object org = view.getModel().getValue("orgid");
                DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(org));
                if (epInfoByOrg.getString("qyhyxzdm") == null || !epInfoByOrg.getString("qyhyxzdm").contains(BusinessSectorTypeEnum.HOUSING_LEASING_COMPANIES.getValue())) {
                    tax = ReduceOnePoint5Helper.lqGetTaxAmountBHS(amount);
                }
            }
            taxAmount = tax.add(amount);
        } else {//常规
            // Normal rate: the amount is rebuilt from the gross so that amount + tax equals the
            // gross exactly. For example, 100 at 0.13 gives gross 113, then 113 / 1.13 = 100.00,
            // and tax = 113 − 100.00 = 13.00.
            amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
            tax = taxAmount.subtract(amount);
        }

        // 由BOTP生成的单据，同步设置合并价税合计
        if (BotpHelper.isBotpCreateBill(formPlugin)) {
            view.getModel().setValue("combineamount", taxAmount, index);
        }

        //设置行金额，价税合计，税额，可用余量，含税单价
        setRowValueWithCache(formPlugin, view, amount, index, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT);
        setRowValueWithCache(formPlugin, view, taxAmount, index, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT);
        // The row tax is rounded to 2 decimals for the grid. The tax passed to
        // updateRowSurplusAndCanCommitAmountNumTax on the next line is the same unrounded
        // variable.
        setRowValueWithCache(formPlugin, view, tax.setScale(2, RoundingMode.HALF_UP), index, DO_NOT_CHANGE_TAX, ROW_TAX);
        // When num is null, the remaining quantity keeps its current value.
        updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
        BigDecimal unitPrice = (BigDecimal) view.getModel().getValue(ROW_UNIT_PRICE, index);
        // The tax-inclusive unit price comes from UnitPriceHelper using the rate, quantity, new
        // gross and the row's current tax-exclusive unit price.
        BigDecimal taxUnitPrice = UnitPriceHelper.getTaxUnitPriceByBHS(taxRate, num, taxAmount, unitPrice);
        setRowValueWithCache(formPlugin, view, taxUnitPrice, index, DO_NOT_CHANGE_TAX_UNIT_PRICE, ROW_TAX_UNIT_PRICE);

        //加载事件，正常走行改变事件处理
        formPlugin.getPageCache().remove(DO_NOT_CHANGE_AMOUNT + index);
        formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_AMOUNT + index);
        formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_UNIT_PRICE + index);
    }
    /**
     * Counterpart of updateRowValueByBHS for an edited tax-inclusive total. The gross is taken as
     * given and the amount and tax are split out of it; the unit price, rather than the
     * tax-inclusive unit price, is recomputed.
     */
    protected static void updateRowValueByHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount) {
        //不走行改变事件处理
        formPlugin.getPageCache().put(DO_NOT_CHANGE_AMOUNT + index, "1");
        formPlugin.getPageCache().put(DO_NOT_CHANGE_TAX_AMOUNT + index, "1");
        formPlugin.getPageCache().put(DO_NOT_CHANGE_UNIT_PRICE + index, "1");



        Object policyContants = view.getModel().getValue("policycontants", index);
        BigDecimal tax;
        BigDecimal amount;
        // reducedPrice stays null unless a reduced-tax branch sets it to amount divided by
        // quantity through UnitPriceHelper.calcPriceOrNum.
        BigDecimal reducedPrice = null;
        // 差额征收
        if (isCETaxStyle(view)) {
            // Same formula as updateDeductionTaxHS. For example, 1060 with deduction 60 at 0.06
            // gives tax 56.60 and amount 1003.40, and the tax goes on to changeZKTaxHS.
            BigDecimal subtract = taxAmount.subtract((BigDecimal) view.getModel().getValue(DEDUCTION));
            tax = BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 15, RoundingMode.HALF_UP).multiply(taxRate).multiply(subtract).setScale(2, RoundingMode.HALF_UP);
            amount = taxAmount.subtract(tax);
            OriginalBillPluginZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRate, tax);
        } else if (ReducedHelper.isReduced(view.getModel().getValue("taxationstyle")) && ReducedHelper.isSpecialCalc(policyContants)) {
            DynamicObject taxRateObj = (DynamicObject) view.getModel().getValue("taxratecodeid");
            // Without a tax-rate code, both tax and amount are written as zero while the gross is
            // kept.
            tax = BigDecimal.ZERO;
            amount = BigDecimal.ZERO;
            // 税率编码不为空
            if (null != taxRateObj) {
                tax = ReducedHelper.calcTaxWithTax(policyContants, taxAmount);
                amount = taxAmount.subtract(tax);
                reducedPrice = UnitPriceHelper.calcPriceOrNum(amount, num);
            }
        } else if (ReducedHelper.isReducedTaxAllE(view.getModel().getValue("taxationstyle")) &&
                new BigDecimal("0.015").compareTo(taxRate) == 0 && ZzstsglEnum.TEN.getDescription().equals(policyContants)) {
            //减按1.5%计税，乐企渠道且非住房租赁企业时按乐企方式计算
            tax = ReduceOnePoint5Helper.rpaGetTaxAmountHS(taxAmount, taxRate);
            if (EnterpriseHelper.isLqptChannel((String)view.getModel().getValue("salertaxno"))) {
                Object org = view.getModel().getValue("orgid");
                DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(org));
                if (epInfoByOrg.getString("qyhyxzdm") == null || !epInfoByOrg.getString("qyhyxzdm").contains(BusinessSectorTypeEnum.HOUSING_LEASING_COMPANIES.getValue())) {
                    tax = ReduceOnePoint5Helper.lqGetTaxAmountHS(taxAmount);
                }
            }
            amount = taxAmount.subtract(tax);
            reducedPrice = UnitPriceHelper.calcPriceOrNum(amount, num);
        } else {//常规
            // For example, a gross of 113 at 0.13 splits into 100.00 and 13.00. The gross is never
            // changed, only split.
            amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
            tax = taxAmount.subtract(amount);
        }

        //设置行税额，可用余量，单价，金额，价税合计
        setRowValueWithCache(formPlugin, view, tax, index, DO_NOT_CHANGE_TAX, ROW_TAX);
        updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
        BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue(ROW_TAX_UNIT_PRICE, index);
        BigDecimal unitPrice = UnitPriceHelper.getUnitPriceByHS(taxRate, num, amount, taxUnitPrice);
        // In the reduced-tax branches, the directly derived amount/quantity price takes precedence
        // over the UnitPriceHelper result.
        if (null != reducedPrice) {
            setRowValueWithCache(formPlugin, view, reducedPrice, index, DO_NOT_CHANGE_UNIT_PRICE, ROW_UNIT_PRICE);
        } else {
            setRowValueWithCache(formPlugin, view, unitPrice, index, DO_NOT_CHANGE_UNIT_PRICE, ROW_UNIT_PRICE);
        }
        setRowValueWithCache(formPlugin, view, amount, index, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT);
        setRowValueWithCache(formPlugin, view, taxAmount, index, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT);

        //加载事件，正常走行改变事件处理
        formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_AMOUNT + index);
        formPlugin.getPageCache().remove(DO_NOT_CHANGE_AMOUNT + index);
        formPlugin.getPageCache().remove(DO_NOT_CHANGE_UNIT_PRICE + index);
    }
}
