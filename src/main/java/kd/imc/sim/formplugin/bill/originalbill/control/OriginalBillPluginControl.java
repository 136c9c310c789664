/*
 * Recalculates an original bill's item rows and header totals when a user edits a row field:
 * quantity, unit price, tax rate, net or gross amount, tax, preferential policy, foreign-currency
 * amount, gift flag or unit conversion rate. It also fills the special-type and taxation-style
 * drop-downs. Each public handler is static and receives the plugin and view. It validates the new
 * value, restores the old one on rejection, derives the dependent row fields, and often mirrors
 * the change onto a discount row directly below a goods row. Writes go back through the model, so
 * handlers share per-row page-cache guards (a prefix plus the row index) and return early when one
 * is set. Foreign-currency and bulk paths instead hold a page-wide not_property_change key while
 * writing and finish with countHeadAmount.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.fpy.enums.BusinessSectorTypeEnum;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Every method is static; per-row state lives only in the view model and in the plugin and view
 * page caches, so callers pass the plugin, the view and the edited row index.
 */
public class OriginalBillPluginControl extends OriginalBillPluginBaseControl {
    /**
     * Used only to record a failure while passing a tax classification code on to the following
     * discount row.
     */
    private static Log LOGGER = LogFactory.getLog(OriginalBillPluginControl.class);

    /**
     * Name registered with addClientCallBack after a successful tax fine-tune, so a callback keyed
     * on this name can refresh the bill totals.
     */
    public static final String UPDATE_BILL_TOTAL_AMOUNT = "updateBillTotalAmount";

    public static final String CLEAR_BILL_ITEM="CLEAR_BILL_ITEM";
    /**
     * rockBackGift puts this key into the view page cache while it writes the old gift value back
     * and removes it afterwards, so a gift handler that checks the key can ignore that write.
     */
    public static final String DOES_NOT_CHANGE= "DOES_NOT_CHANGE";//避免触发值改变事件的标识

    /**
     * Handles a quantity edit. Sign rules come first: a positive bill (billproperties 1) rejects a
     * negative quantity, a gift row rejects zero, and a negative bill (-1) rejects a positive
     * quantity. Each rejection restores the old value through the do_not_change_num guard and
     * stops. Only after these checks does the guard cause an early return, so a quantity written
     * by another handler is still sign-checked but not recalculated.
     */
    public static void changeNum(final AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue, int index) {

        BigDecimal num = (BigDecimal) newValue;
        Object gift = view.getModel().getValue("gift", index);
        // Row label used in the message, either gift row or goods row; the unboxing cast requires
        // the gift cell to hold a Boolean.
        String rowTypeStr = (boolean) gift ? ResManager.loadKDString("赠品行", "OriginalBillPluginControl_0",
            "imc-sim-service") : ResManager.loadKDString("商品行", "OriginalBillPluginControl_1", "imc-sim-service");

        //不能录入小于0的数量
        if (num.compareTo(BigDecimal.ZERO) < 0 && "1".equals(view.getModel().getValue("billproperties"))) {
            view.showTipNotification(
                String.format(ResManager.loadKDString("正数发票第%d行%s数量不能小于0", "OriginalBillPluginControl_2", "imc-sim-service"),
                        (index + 1), rowTypeStr),
                3000);
            setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
            return;
        }
        if (num.compareTo(BigDecimal.ZERO) == 0 && (boolean) gift) {
            view.showTipNotification(String.format(
                ResManager.loadKDString("第%d行赠品行数量不能为0", "OriginalBillPluginControl_3", "imc-sim-service"),
                (index + 1)), 3000);
            setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
            return;
        }
        if (num.compareTo(BigDecimal.ZERO) > 0 && "-1".equals(view.getModel().getValue("billproperties"))) {
            view.showTipNotification(String.format(
                ResManager.loadKDString("负数发票第%d行商品行数量不能大于0", "OriginalBillPluginControl_4", "imc-sim-service"),
                (index + 1)), 3000);
            setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");

            return;
        }

        // 更新数量时,需修改商品明细单价、含税单价、金额、税额、总金额、发票金额、销方税额等信息
        String v = formPlugin.getPageCache().get("do_not_change_num" + index);
        if (!StringUtils.isEmpty(v)) {
            return;
        }
        // 税率为空时不处理
        if (null == view.getModel().getValue("taxrate", index)) {
            return;
        }

        BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));
        //剩余可用
        view.getModel().setValue("remainvalidnum", newValue, index);

        BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", index);// 含税单价
        BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", index);//单价
        BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);// 含税金额
        BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);//不含税金额

        Object taxFlag = view.getModel().getValue("hsbz");
        // Foreign-currency bills recompute from the foreign price and exchange rate and return.
        // Domestic bills go to the tax-included or the tax-excluded quantity helper, chosen by the
        // header flag hsbz (1 = tax-included).
        if (CurrencyHelper.isFrom(view.getModel().getValue("fromcurr"))) {
            alterInfoByNum(view, num, taxRate, taxFlag, index);
            return;
        }
        if ("1".equals(taxFlag)) {
            OriginalBillPluginChangeNumControl.changeNumByHS(formPlugin, view, oldValue, index, num, taxRate, taxUnitPrice, taxAmount, amount);
        } else {
            OriginalBillPluginChangeNumControl.changeNumByBHS(formPlugin, view, oldValue, index, num, taxRate, unitPrice, taxAmount, amount);
        }
    }

    /**
     * 重新计算商品行的值
     * 将新的商品行值拷贝到折扣行上
     * 重新计算原发票单据的合计信息
     */
    public static void alterInfoAllDiscountRowByNum(IFormView view, BigDecimal num, BigDecimal taxRate, Object taxFlag, int editIndex) {

        // The pageId-scoped key is put before any row write and removed after the totals are
        // recounted, so change handlers that check it can tell these writes are programmatic.
        String pageId = view.getPageId();
        //先放一个值，避免值改变事件重复处理
        String pageKey = "not_property_change" + pageId;
        view.getPageCache().put(pageKey, pageKey);

        IDataModel model = view.getModel();
        //是否外币
        Object fromCurr = model.getValue("fromcurr");
        boolean isFrom = CurrencyHelper.isFrom(fromCurr);

        if (isFrom) {
            // Both branches pass true, so the merge amounts of the edited row end up cleared to
            // zero.
            countItemFromAmount(num, taxRate, taxFlag, editIndex, model, true);
        } else {
            countItemAmount(num, taxRate, taxFlag, editIndex, model, true);
        }

        // Must run after the goods row is recalculated, because it negates that row's freshly
        // written values into the row below.
        copy2DiscountRow(model, editIndex);

        // 重新计算合计信息
        countHeadAmount(model);
        //去掉缓存
        view.getPageCache().remove(pageKey);
    }

    /**
     * 计算各个金额信息
     *
     * @param isCombineAmtZero 合并金额清零标志, true=清零
     */
    private static void countItemAmount(BigDecimal num, BigDecimal taxRate, Object taxFlag, int editIndex, IDataModel model, boolean isCombineAmtZero) {

        // Tax-included rows start from the tax-included unit price, tax-excluded rows from the net
        // unit price. Each branch rounds its first amount to 2 places and derives the third value
        // by subtraction or addition, so net + tax always equals gross exactly. Tax-included
        // example: 11.30 x 2 = 22.60, 22.60 / 1.13 = 20.00, tax 2.60. Tax-excluded example: 10 x 3
        // = 30.00, tax 30.00 x 0.13 = 3.90, gross 33.90.
        BigDecimal newAmount;
        BigDecimal newTax;
        BigDecimal newTaxAmount;
        boolean isIncludeTax = false;
        if ("1".equals(taxFlag)) {
            isIncludeTax = true;
            BigDecimal taxUnitPrice = (BigDecimal) model.getValue("taxunitprice", editIndex);
            //不含税 = 含税/(1+税率)
            newTaxAmount = taxUnitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
            // 1 / (1 + rate) is taken at 30 digits before multiplying, so the only visible
            // rounding is the final 2-place HALF_UP.
            newAmount = newTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 30, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
            newTax = newTaxAmount.subtract(newAmount);
        } else {
            BigDecimal price = (BigDecimal) model.getValue("unitprice", editIndex);
            //不含税
            newAmount = price.multiply(num).setScale(2, RoundingMode.HALF_UP);
            newTax = newAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
            newTaxAmount = newAmount.add(newTax);
        }
        model.setValue("tax", newTax, editIndex);
        model.setValue("amount", newAmount, editIndex);
        model.setValue("taxamount", newTaxAmount, editIndex);

        // The remaining amount is kept on the bill's own basis: gross for tax-included bills, net
        // for tax-excluded bills.
        BigDecimal remainVliadAmount = isIncludeTax ? newTaxAmount : newAmount;

        model.setValue("remainvalidtax", newTax, editIndex);
        model.setValue("remainvalidamount", remainVliadAmount, editIndex);
        model.setValue("remainvalidnum", num, editIndex);
        // The merge amounts first take the gross and are overwritten with zero when
        // isCombineAmtZero is true, so the caller chooses between a filled and a cleared merge
        // amount.
        model.setValue("combineamount", newTaxAmount, editIndex);
        model.setValue("combinelocalamount", newTaxAmount, editIndex);
        if (isCombineAmtZero) {
            model.setValue("combineamount", BigDecimal.ZERO, editIndex);
            model.setValue("combinelocalamount", BigDecimal.ZERO, editIndex);
        }

        model.setValue("combinenum", num, editIndex);
    }

    /**
     * 将主折扣行金额的值取反, 拷贝到从折扣行
     */
    private static void copy2DiscountRow(IDataModel model, int editIndex) {
        // Treats the row directly after the goods row as its discount row. Every copied money
        // field is negated so the discount offsets the goods row; for example, a goods amount of
        // 20.00 gives a discount amount of -20.00.
        int discountIndex = editIndex + 1;

        //本币信息
        model.setValue("amount", negateValue(model.getValue("amount", editIndex)), discountIndex);
        model.setValue("taxamount", negateValue(model.getValue("taxamount", editIndex)), discountIndex);

        //外币信息
        model.setValue("fromamount", negateValue(model.getValue("fromamount", editIndex)), discountIndex);
        model.setValue("fromtaxamount", negateValue(model.getValue("fromtaxamount", editIndex)), discountIndex);
        model.setValue("fromtax", negateValue(model.getValue("fromtax", editIndex)), discountIndex);

        //其他信息
        model.setValue("remainvalidtax", negateValue(model.getValue("remainvalidtax", editIndex)), discountIndex);
        model.setValue("remainvalidamount", negateValue(model.getValue("remainvalidamount", editIndex)), discountIndex);
        model.setValue("oritaxamount", negateValue(model.getValue("oritaxamount", editIndex)), discountIndex);
        model.setValue("tax", negateValue(model.getValue("tax", editIndex)), discountIndex);

    }

    /**
     * 取反, 空值返回0
     */
    private static BigDecimal negateValue(Object value) {
        // A missing source value becomes 0 on the discount row instead of null, so later
        // arithmetic on that row does not meet a null.
        if (null == value) {
            return BigDecimal.ZERO;
        }
        BigDecimal decimal = (BigDecimal) value;
        return decimal.negate();
    }

    /**
     * Foreign-currency quantity path. It recomputes only the edited row (there is no discount row
     * copy), keeps the merge amounts filled, and recounts the header totals under the same
     * page-wide key used by the discount path.
     */
    private static void alterInfoByNum(IFormView view, BigDecimal num, BigDecimal taxRate, Object taxFlag, int editIndex) {
        String pageId = view.getPageId();
        //先放一个值，避免值改变事件重复处理
        String pageKey = "not_property_change" + pageId;
        view.getPageCache().put(pageKey, pageKey);

        IDataModel model = view.getModel();
        countItemFromAmount(num, taxRate, taxFlag, editIndex, model, false);

        //重新计算合计信息
        countHeadAmount(model);
        //去掉缓存
        view.getPageCache().remove(pageKey);

    }

    /**
     * Derives local and foreign net, tax and gross plus the local unit prices for one row. Foreign
     * values use the currency's amtprecision and local values use 2 places. A missing currency
     * aborts with a business exception before any field is written.
     */
    private static void countItemFromAmount(BigDecimal num, BigDecimal taxRate, Object taxFlag, int editIndex, IDataModel model, boolean isCombineAmountZero) {

        //原币信息
        DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
        if (null == fromCurr) {
            throw new KDBizException(
                ResManager.loadKDString("原币汇率必填", "OriginalBillPluginControl_5", "imc-sim-service"));
        }
        boolean isIncludeTax = "1".equals(taxFlag);
        BigDecimal fromTaxAmount, fromAmount, fromTax;
        BigDecimal newTaxAmount, newAmount, newTax, price, taxPrice;

        // Scale for every foreign amount in this method; for example, 2 gives 22.60 and 0 gives
        // 23.
        int amtPrecision = fromCurr.getInt("amtprecision");
        // 数量与原始数量一致时，按原始金额计算
        Object oriNum = model.getValue("orinum");
        // When the quantity is set back to the imported quantity, the imported gross amounts are
        // reused instead of price x quantity, so the original totals come back without rounding
        // drift. Net is gross / (1 + rate) at 2 places, and tax is the difference.
        if (isOriginalNum(num, oriNum)) {
            newTaxAmount = (BigDecimal) model.getValue("oritaxamount");
            fromTaxAmount = (BigDecimal) model.getValue("orifromtaxamount");
            //不含税 = 含税/(1+税率)
            newAmount = newTaxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
            newTax = newTaxAmount.subtract(newAmount);

            fromAmount = fromTaxAmount.divide(BigDecimal.ONE.add(taxRate), amtPrecision, RoundingMode.HALF_UP);
            fromTax = fromTaxAmount.subtract(fromAmount);

            price = UnitPriceHelper.calcPriceOrNum(newAmount, num);
            taxPrice = UnitPriceHelper.calcPriceOrNum(newTaxAmount, num);
        } else {
            //汇率
            BigDecimal exRate = (BigDecimal) model.getValue("exrate");
            String quotation = (String) model.getValue("quotation");
            if ("1".equals(taxFlag)) {
                //含税
                BigDecimal fromTaxUnitPrice = (BigDecimal) model.getValue("fromtaxprice", editIndex);
                //不含税 = 含税/(1+税率)
                fromTaxAmount = fromTaxUnitPrice.multiply(num).setScale(amtPrecision, RoundingMode.HALF_UP);
                fromAmount = fromTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP)).setScale(amtPrecision, RoundingMode.HALF_UP);
                fromTax = fromTaxAmount.subtract(fromAmount);

                newTaxAmount = CurrencyHelper.calToAmount(quotation, exRate, fromTaxAmount);
                newAmount = newTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
                newTax = newTaxAmount.subtract(newAmount);

                taxPrice = UnitPriceHelper.calcPriceOrNum(newTaxAmount, num);
                price = UnitPriceHelper.calcPriceOrNum(newAmount, num);
            } else {
                BigDecimal fromPrice = (BigDecimal) model.getValue("fromprice", editIndex);
                //不含税
                fromAmount = fromPrice.multiply(num).setScale(amtPrecision, RoundingMode.HALF_UP);
                fromTax = fromAmount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                fromTaxAmount = fromAmount.add(fromTax);

                newAmount = CurrencyHelper.calToAmount(quotation, exRate, fromAmount);
                newTax = newAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
                newTaxAmount = newAmount.add(newTax);

                taxPrice = UnitPriceHelper.calcPriceOrNum(newTaxAmount, num);
                price = UnitPriceHelper.calcPriceOrNum(newAmount, num);
            }
        }

        model.setValue("amount", newAmount, editIndex);
        model.setValue("tax", newTax, editIndex);
        model.setValue("taxamount", newTaxAmount, editIndex);
        model.setValue("unitprice", price, editIndex);
        model.setValue("taxunitprice", taxPrice, editIndex);

        //原币信息
        model.setValue("fromamount", fromAmount, editIndex);
        model.setValue("fromtaxamount", fromTaxAmount, editIndex);
        model.setValue("fromtax", fromTax, editIndex);

        BigDecimal remainVliadAmount = isIncludeTax ? newTaxAmount : newAmount;
        model.setValue("remainvalidamount", remainVliadAmount, editIndex);
        model.setValue("remainvalidtax", newTax, editIndex);
        model.setValue("remainvalidnum", num, editIndex);

        // Unlike countItemAmount, the filled case stores the local gross in combinelocalamount and
        // the foreign gross in combineamount.
        if (isCombineAmountZero) {
            model.setValue("combinelocalamount", BigDecimal.ZERO, editIndex);
            model.setValue("combineamount", BigDecimal.ZERO, editIndex);
        } else {
            model.setValue("combinelocalamount", newTaxAmount, editIndex);
            model.setValue("combineamount", fromTaxAmount, editIndex);
        }

        model.setValue("combinenum", num, editIndex);
    }

    /**
     * 修改数量和报文中数量一致时,恢复原数值
     *
     * @param num    修改后的数量
     * @param oriNum 导入的原始数量
     * @return 是否和原数量一致
     */
    private static boolean isOriginalNum(BigDecimal num, Object oriNum) {
        // Returns false when no imported quantity exists. compareTo ignores scale, so 2 and 2.00
        // count as equal.
        return null != oriNum && num.compareTo((BigDecimal) oriNum) == 0;
    }

    /**
     * Handles a net unit price edit. The price must pass the positive check, which restores the
     * old value on failure, and the guard must be clear. Then either the net amount is recomputed
     * as quantity x price, or, when the quantity is zero while both amount and price are non-zero,
     * the quantity is derived from amount / price and written under its guard.
     */
    public static void changeUnitPrice(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue,
                                       int index) {
        BigDecimal unitPrice = (BigDecimal) newValue;
        if (!checkUnitPriceGreaterZero(formPlugin, view, oldValue, index, unitPrice, "do_not_change_unit_price",
            "unitprice")) {
            return;
        }
        //防止执行多余代码
        String v = formPlugin.getPageCache().get("do_not_change_unit_price" + index);
        if (!StringUtils.isEmpty(v)) {
            return;
        }
        // 修改单价时,需修改商品明细数量、金额、税额等信息
        BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
        BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);
        BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));

        // Examples: quantity 4 at price 2.50 gives amount 10.00. Quantity 0 with amount 100 and
        // price 25 takes the other branch, where the helper derives the quantity and the amount is
        // unchanged.
        if (!MathUtils.isZero(num) || MathUtils.isZero(amount) || MathUtils.isZero(unitPrice)) {
            amount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
        } else {
            num = UnitPriceHelper.calcPriceOrNum(amount, unitPrice);
            setRowValueWithCache(formPlugin, view, num, index, "do_not_change_num", "num");
        }

        //清单
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // 校验下一行是否为折扣行,若是,则商品行金额不能小于折扣金额
        if (index + 1 < items.getRowCount()) {
            Object nextRowType = view.getModel().getValue("rowtype", index + 1);
            // 若为折扣行
            if ("1".equals(nextRowType)) {
                //获取折扣行金额
                BigDecimal nextItemAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
                int showIndex = index + 1;
                // A discount row stores a negative amount, so amount + discount must stay above
                // zero. For example, amount 50.00 with discount -50.00 sums to 0 and is rejected,
                // and the old price is written back.
                if (amount.add(nextItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    view.showTipNotification(
                        String.format(ResManager.loadKDString("第%s行商品行金额不能小于折扣金额",
                            "OriginalBillPluginControl_6", "imc-sim-service"), showIndex),
                        3000);
                    //恢复原单价
                    view.getModel().setValue("unitprice", oldValue, index);
                    return;
                }
            }
        }

        // The rest of the row (tax, gross, tax-included price) is left to updateRowValueByBHS,
        // which also receives the old value and the field name.
        updateRowValueByBHS(formPlugin, view, index, num, taxRate, amount, oldValue, "unitprice");
    }

    /**
     * Mirror of changeUnitPrice for the tax-included price. The gross amount is quantity x tax
     * price, and the discount check compares gross amounts. A deduction check in
     * OriginalBillPluginZSFSControl must also pass before updateRowValueByHS recalculates the row.
     */
    public static void changeTaxUnitPrice(AbstractFormPlugin formPlugin, IFormView view, Object newValue,
                                          Object oldValue, int index) {
        BigDecimal taxUnitPrice = (BigDecimal) newValue;
        if (!checkUnitPriceGreaterZero(formPlugin, view, oldValue, index, taxUnitPrice, "do_not_change_tax_unit_price",
            "taxunitprice")) {
            return;
        }
        //防止执行多余代码
        String v = formPlugin.getPageCache().get("do_not_change_tax_unit_price" + index);
        if (!StringUtils.isEmpty(v)) {
            return;
        }

        // 修改含税单价时,需修改商品明细数量、金额、税额等信息
        BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
        BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
        BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));

        if (!MathUtils.isZero(num) || MathUtils.isZero(taxAmount) || MathUtils.isZero(taxUnitPrice)) {
            taxAmount = num.multiply(taxUnitPrice).setScale(2, RoundingMode.HALF_UP);
        } else {
            num = UnitPriceHelper.calcPriceOrNum(taxAmount, taxUnitPrice);
            setRowValueWithCache(formPlugin, view, num, index, "do_not_change_num", "num");
        }
        //清单
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // 校验下一行是否为折扣行,若是,则商品行含税金额不能小于折扣含税金额
        if (index + 1 < items.getRowCount()) {
            Object nextRowType = view.getModel().getValue("rowtype", index + 1);
            // 若为折扣行
            if ("1".equals(nextRowType)) {
                //获取折扣行金额
                BigDecimal nextItemTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", index + 1);
                int showIndex = index + 1;
                if (taxAmount.add(nextItemTaxAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    view.showTipNotification(String.format(
                        ResManager.loadKDString("第%s行商品行含税金额不能小于折扣含税金额",
                            "OriginalBillPluginControl_7", "imc-sim-service"),
                            showIndex),
                        3000);

                    //恢复原含税单价
                    view.getModel().setValue("taxunitprice", oldValue, index);
                    return;
                }
            }
        }

        // A false result restores the old tax-included price and leaves every amount on the row
        // untouched.
        if (!OriginalBillPluginZSFSControl.checkDeduction(view, taxAmount)) {
            //校验不通过，初始值赋值为原值
            view.getModel().setValue("taxunitprice", oldValue, index);
            return;
        }

        updateRowValueByHS(formPlugin, view, index, taxRate, num, taxAmount);
    }

    /**
     * Handles a tax rate edit. An empty rate is put back. Exempt or non-taxable policy content
     * forces the rate to 0. A zero rate with no content and policy flag 0 fills in the ordinary
     * zero-rate content, and a non-zero rate with flag 0 clears the content. The row is then
     * re-split by hsbz, and the change is carried to a discount row below.
     */
    public static void changeTaxRate(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue,
                                     int index) {
        String v = formPlugin.getPageCache().get("do_not_change_tax_rate" + index);
        if (!StringUtils.isEmpty(v)) {
            return;
        }
        // 税率为空,将原税率返回,不更新其他信息
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax_rate", "taxrate");
            return;
        }

        // 优惠政策为免税、不征税时,税率只能为0
        String policyContants = (String) view.getModel().getValue("policycontants");
        if (("免税".equals(policyContants) || "不征税".equals(policyContants)) && !"0".equals(newValue)) {
            view.showTipNotification(String.format(
                ResManager.loadKDString("第%s行优惠政策是免税，税率只能为0", "OriginalBillPluginControl_8",
                    "imc-sim-service"), (index + 1)), 3000);
            view.getModel().setValue("taxrate", "0", index);
            return;
        }
        if ("0".equals(newValue) && StringUtils.isEmpty(policyContants)
                && "0".equals(view.getModel().getValue("policylogo"))) {
            view.getModel().setValue("policycontants", "普通零税率", index);
        }
        if (!"0".equals(newValue) && StringUtils.isBlank(policyContants)) {
            view.getModel().setValue("policylogo", "0", index);
        }
        String policylogo = (String) view.getModel().getValue("policylogo", index);
        if (!"0".equals(newValue) && "0".equals(policylogo)) {
            view.getModel().setValue("policycontants", "", index);
        }
        if (StringUtils.isEmpty(newValue.toString())) {
            view.showTipNotification(String.format(
                ResManager.loadKDString("第%s行税率不能为空", "OriginalBillPluginControl_9", "imc-sim-service"),
                (index + 1)), 3000);
            view.getModel().setValue("tax", BigDecimal.ZERO, index);
            return;
        }

        // 修改税率时,需修改商品明细金额、税额、含税金额、含税单价、不含税单价等信息
        BigDecimal taxRate = new BigDecimal((String) newValue);
        BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
        BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);
        BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
        if ("1".equals(view.getModel().getValue("hsbz"))) {
            changeTaxRateHS(formPlugin, view, index, taxRate, taxAmount, num);
        } else {
            changeTaxRateBHS(formPlugin, view, index, taxRate, amount, num);
        }
        // Runs after the goods row is recalculated, because the tax-excluded discount path reads
        // the goods row's newly written net and tax.
        dealChangeDiscountTaxMethod(view, index, newValue);
    }

    /**
     * Acts only when the next row is a discount row. It copies the rate to that row, re-splits the
     * discount row (and the goods row) on the bill's tax basis, and keeps the discount row's
     * policy content in step with a zero or non-zero rate when its policy flag is 0.
     */
    private static void dealChangeDiscountTaxMethod(IFormView view, int index, Object newValue) {
        String hsbz = (String) view.getModel().getValue("hsbz");
        //清单
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // 找到下一行判断是否为折扣行  下一行是折扣行的话  也修改下一行的税率
        if (index + 1 < items.getRowCount()) {
            Object nextRowType = view.getModel().getValue("rowtype", index + 1);
            // 若为折扣行
            if ("1".equals(nextRowType)) {
                // 税率改变时候 把下一行折扣行 跟着税率改变
                int nextIndex = index + 1;

                view.getModel().setValue("taxrate", newValue, nextIndex);

                //不含税
                if ("0".equals(hsbz)) {
                    dealChangeAmountByNoHsbz(view, nextIndex, newValue, index);
                } else if ("1".equals(hsbz)) {
                    dealChangeAmountByHsbz(view, nextIndex, newValue, index);
                }
                String policyContants = (String) view.getModel().getValue("policycontants", nextIndex);
                String policyLogo = (String) view.getModel().getValue("policylogo", nextIndex);

                //如果税率为0，则自动补充 优惠政策
                if ("0".equals(newValue) && StringUtils.isEmpty(policyContants) && "0".equals(policyLogo)) {
                    view.getModel().setValue("policycontants", "普通零税率", nextIndex);
                } else if (!"0".equals(newValue) && StringUtils.isNotBlank(policyContants) && "0".equals(policyLogo)) {
                    view.getModel().setValue("policycontants", "", nextIndex);
                }
            }
        }
    }

    /**
     * Splits both rows from their gross: tax = gross x rate / (1 + rate) at 2 places with rounding
     * mode 4 (HALF_UP), and net = gross - tax. Example at rate 0.13: goods gross 113.00 gives tax
     * 13.00 and net 100.00; discount gross -11.30 gives tax -1.30 and net -10.00.
     */
    private static void dealChangeAmountByHsbz(IFormView view, int nextIndex, Object newValue, int index) {

        // A null rate is treated as 0, so both rows end with zero tax and a net equal to the
        // gross.
        if (newValue == null) {
            newValue = "0";
        }
        BigDecimal taxRate = new BigDecimal(newValue.toString());
        if ("0".equals(newValue)) {
            taxRate = BigDecimal.ZERO;
        }
        //商品行含税金额
        BigDecimal taxAmount_hsbz = (BigDecimal) view.getModel().getValue("taxamount", index);
        //商品行含税金额 重新计算商品行的税额
        BigDecimal tax_hshz = taxAmount_hsbz.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);
        view.getModel().setValue("tax", tax_hshz, index);
        // 商品行含税 重新计算商品行的金额
        BigDecimal amount_hsbz = taxAmount_hsbz.subtract(tax_hshz);
        view.getModel().setValue("amount", amount_hsbz, index);
        //折扣行根据含税金额重新计算税额
        BigDecimal taxamount = (BigDecimal) view.getModel().getValue("taxamount", nextIndex);
        BigDecimal tax = taxamount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);
        view.getModel().setValue("tax", tax, nextIndex);
        // 剩余有效税额也要更新
        view.getModel().setValue("remainvalidtax", tax, nextIndex);
        BigDecimal amount = taxamount.subtract(tax);
        view.getModel().setValue("amount", amount, nextIndex);
    }

    /**
     * Tax-excluded path: discount tax = remaining valid amount x new rate, kept at the product's
     * scale, so -10.00 x 0.13 gives -1.3000. The discount gross and the goods gross are then each
     * recomputed as net + tax, with the goods tax taken from what changeTaxRateBHS just wrote.
     */
    private static void dealChangeAmountByNoHsbz(IFormView view, int nextIndex, Object newValue, int index) {
        //折扣行剩余有效金额 * 最新的税率  获取到 税额
        BigDecimal remainvalidamount = (BigDecimal) view.getModel().getValue("remainvalidamount", nextIndex);
        BigDecimal tax = remainvalidamount.multiply(new BigDecimal(newValue.toString()));
        view.getModel().setValue("tax", tax, nextIndex);
        // 剩余有效税额也要更新
        view.getModel().setValue("remainvalidtax", tax, nextIndex);
        //折扣行含税金额 = 不含税金额 + 税额
        BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", nextIndex);
        BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("tax", nextIndex);
        view.getModel().setValue("taxamount", amount.add(taxAmount), nextIndex);
        BigDecimal commonLineAmount = (BigDecimal) view.getModel().getValue("amount", index);
        BigDecimal commonLineTaxAmount = (BigDecimal) view.getModel().getValue("tax", index);
        //计算含税金额 = 不含税金额 + 计算出来的税额
        view.getModel().setValue("taxamount", commonLineAmount.add(commonLineTaxAmount), index);
    }

    /**
     * The net amount stays fixed and tax is recomputed as net x rate, keeping the product's full
     * scale. Under difference taxation (isCETaxStyle) with a non-zero amount, a goods row is taxed
     * only on net minus the header deduction and its discount row is recomputed. A discount row's
     * tax is capped so it never more than cancels the tax of the goods row above.
     */
    private static void changeTaxRateBHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate,
                                         BigDecimal amount, BigDecimal num) {
        // 非差额征税或不含税金额为零时,税额为金额与税率乘积
        BigDecimal tax;
        if (!isCETaxStyle(view) || BigDecimal.ZERO.compareTo(amount) == 0) {
            tax = amount.multiply(taxRate);
        } else {
            if (!"1".equals(view.getModel().getValue("rowtype", index))) {
                BigDecimal subtract = amount.subtract((BigDecimal) view.getModel().getValue("deduction"));
                tax = subtract.multiply(taxRate);
                // 重新计算折扣行税额
                OriginalBillPluginZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRate, tax);
            } else {
                // 折扣行税额不能超过商品行税额
                BigDecimal bzkTax = (BigDecimal) view.getModel().getValue("tax", index - 1);
                tax = amount.multiply(taxRate);
                // Example: goods tax 13.00 and discount net -120.00 at 0.13 give -15.60. The sum
                // -2.60 is below zero, so the discount tax becomes -13.00.
                if (bzkTax.add(tax).compareTo(BigDecimal.ZERO) < 0) {
                    tax = bzkTax.negate();
                }
            }
        }

        // 更新相关金额字段
        BigDecimal taxAmount = amount.add(tax);
        // Remaining and committable fields are updated first. The tax and gross cells are then
        // written, each under its own guard, so the tax and gross handlers in this class return
        // early.
        updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
        setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");
        setRowValueWithCache(formPlugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");

        // 修改税率后重新计算含税单价
        BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", index);
        // The tax-included price is rederived from the new gross, quantity and rate, and written
        // under its guard so changeTaxUnitPrice does not recalculate the row.
        BigDecimal taxUnitPrice = UnitPriceHelper.getTaxUnitPriceByBHS(taxRate, num, taxAmount, unitPrice);
        setRowValueWithCache(formPlugin, view, taxUnitPrice, index, "do_not_change_tax_unit_price", "taxunitprice");
    }

    /**
     * The gross amount stays fixed. Normally net = gross / (1 + rate) at 2 places and tax is the
     * remainder; for example, 113.00 at 0.13 gives 100.00 and 13.00. Under difference taxation,
     * the tax comes from updateDeductionTaxHS and the discount row's tax is recomputed. The net
     * price is then rederived under its guard.
     */
    private static void changeTaxRateHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate,
                                        BigDecimal taxAmount, BigDecimal num) {
        // 非差额征税或含税金额为零时,按税率价税分离
        BigDecimal amount, tax;
        if (!isCETaxStyle(view) || BigDecimal.ZERO.compareTo(taxAmount) == 0) {
            amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
            tax = taxAmount.subtract(amount);
        } else {
            tax = updateDeductionTaxHS(view, index, taxAmount, taxRate);
            amount = taxAmount.subtract(tax);
            // 重新计算折扣行税额
            OriginalBillPluginZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRate, tax);
        }
        setRowValueWithCache(formPlugin, view, amount, index, "do_not_change_amount", "amount");
        setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");
        updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);

        // 修改税率后重新计算不含税单价
        BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", index);
        BigDecimal unitPrice = UnitPriceHelper.getUnitPriceByHS(taxRate, num, amount, taxUnitPrice);
        setRowValueWithCache(formPlugin, view, unitPrice, index, "do_not_change_unit_price", "unitprice");
    }

    /**
     * Handles a net amount edit. After the guard and the discount-row handling, which may refuse
     * the change, tax starts as net x rate. Difference taxation checks the amount against the
     * deduction by bill sign and replaces the tax with the deduction-based value, and reduced-rate
     * policies may replace it again. Gross is then written, and prices or quantity are rederived
     * depending on which are present, the benchmark, and whether the bill came from receivables.
     */
    public static void changeAmount(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue,
        int index) {
        String v = formPlugin.getPageCache().get("do_not_change_amount" + index);
        if (!StringUtils.isEmpty(v)) {
            return;
        }
        // 修改不含税金额时,需修改商品明细税额、含税金额、总税额、总含税金额、剩余有效金额/税额等信息
        BigDecimal amount = (BigDecimal) newValue;
        if (!OriginalBillPluginZKItemControl.handleZKItemByChangeAmount(formPlugin, view, oldValue, index, amount)) {
            return;
        }

        IDataModel model = view.getModel();
        BigDecimal taxRate = new BigDecimal((String) model.getValue("taxrate", index));
        BigDecimal tax = amount.multiply(taxRate);
        // 差额征税时，商品行不含税金额不能小于扣除额
        if (isCETaxStyle(view) && !"1".equals(model.getValue("rowtype", index))) {
            String billProperties = (String) model.getValue("billproperties");
            // On a positive bill, a net below the deduction is rejected (for example, 80 against
            // 100). On a negative bill, a net above the deduction is rejected. Either way the old
            // amount is restored under its guard.
            if (("1".equals(billProperties) && amount.compareTo((BigDecimal) model.getValue("deduction")) < 0)
                || ("-1".equals(billProperties) && amount.compareTo((BigDecimal) model.getValue("deduction")) > 0)) {
                view.showTipNotification(ResManager.loadKDString("差额征税，不含税金额不能小于扣除额",
                    "OriginalBillPluginControl_10", "imc-sim-service"), 3000);
                setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_amount", "amount");
                return;
            }
        }

        //如果是差额征税的单子，折扣行是联动的
        if (isCETaxStyle(view)) {
            // Under difference taxation the tax comes from the deduction logic, and the discount
            // row below is re-taxed to match.
            tax = updateDeductionTaxBHS(view, index, taxRate, amount);
            // 重新计算折扣行税额
            OriginalBillPluginZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRate, tax);
        }
        Object policyConstant = model.getValue("policycontants", index);

        // 减按计征
        if (ReducedHelper.isReduced(model.getValue("taxationstyle")) && ReducedHelper.isSpecialCalc(policyConstant)) {
            tax = ReducedHelper.calcTaxWithoutTax(policyConstant, amount);
        } else if (ReducedHelper.isReducedTaxAllE(model.getValue("taxationstyle"))
                && new BigDecimal("0.015").compareTo(taxRate) == 0
                && (ZzstsglEnum.TEN.getDescription()).equals(policyConstant)) {
            //1.5%计征
            tax = ReduceOnePoint5Helper.rpaGetTaxAmountBHS(amount, taxRate);
            // On the channel recognised by isLqptChannel, the organisation's enterprise record
            // decides. If its sector codes are missing or do not contain the housing-leasing code,
            // the tax is taken from lqGetTaxAmountBHS instead.
            if (EnterpriseHelper.isLqptChannel((String) model.getValue("salertaxno"))) {
                Object orgId = model.getValue("orgid");
                DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(orgId));
                if (epInfoByOrg.getString("qyhyxzdm") == null || !epInfoByOrg.getString("qyhyxzdm").contains(BusinessSectorTypeEnum.HOUSING_LEASING_COMPANIES.getValue())) {
                    //该通道下非住房租赁企业按1.5%计算
                    tax = ReduceOnePoint5Helper.lqGetTaxAmountBHS(amount);
                }
            }
        }

        BigDecimal taxAmount = amount.add(tax);
        setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");
        setRowValueWithCache(formPlugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");

        // 单价和数量有值且不是应收来源，再单价和数量相互带出
        // 1 修改单价和数量-》改变含税单价
        BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", index);
        BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
        // With neither quantity nor price there is nothing to derive, so only the remaining and
        // committable values are refreshed.
        if (MathUtils.isZero(num) && MathUtils.isZero(unitPrice)) {
            updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
            return;
        }
        //2、根据基准类型判断基准，根据基准类型=金额进行细单价和数量相互带出
        Object benchMark = view.getModel().getValue("benchmark");
        boolean isAmountMark = "1".equals(benchMark);

        // If quantity and price are both present and the bill is not from receivables, or the
        // benchmark is 1 (amount), the quantity is kept and both prices are rederived. If both are
        // present and the bill is from receivables, the quantity is recomputed from amount and
        // price instead.
        if ((!MathUtils.isZero(unitPrice) && !MathUtils.isZero(num) && !BotpHelper.isFromAr(model.getValue("systemsource"))) || isAmountMark) {
            numAndUnitPriceNotNull(formPlugin, view, index, taxAmount, amount, tax, num);
        } else if (!MathUtils.isZero(unitPrice) && !MathUtils.isZero(num) && BotpHelper.isFromAr(model.getValue("systemsource"))) {
            //开票来源为应收时，以金额以及单价为主重新计算数量
            numAndUnitPriceNotNull2(formPlugin, view, index, taxAmount, amount, tax, false);
        } else {
            // Exactly one of price and quantity is zero, so the missing one is derived from the
            // amount. The guard flags for the fields about to be written are put first and removed
            // afterwards, so those writes do not start their own handlers' recalculation.
            if (MathUtils.isZero(unitPrice) && !MathUtils.isZero(num)) {
                formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
                formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");

                unitPrice = UnitPriceHelper.calcPriceOrNum(amount, num);
                view.getModel().setValue("unitprice", unitPrice, index);

                BigDecimal taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, num);
                view.getModel().setValue("taxunitprice", taxUnitPrice, index);

                formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
                formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
            }
            if (!MathUtils.isZero(unitPrice) && MathUtils.isZero(num)) {
                formPlugin.getPageCache().put("do_not_change_num" + index, "1");
                formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");

                num = UnitPriceHelper.calcPriceOrNum(amount, unitPrice);
                view.getModel().setValue("num", num, index);

                BigDecimal taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, num);
                view.getModel().setValue("taxunitprice", taxUnitPrice, index);

                formPlugin.getPageCache().remove("do_not_change_num" + index);
                formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
            }
            //3、更新数量等金额
            updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
        }
    }

    /**
     * Handles a gross amount edit with the same flow as changeAmount, but starting from gross. Tax
     * comes from the deduction logic, a reduced-levy rule, the 1.5% rule or a plain gross / (1 +
     * rate) split. In every branch, net and tax sum to the gross.
     */
    public static void changeTaxAmount(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue,
        int index) {
        String v = formPlugin.getPageCache().get("do_not_change_tax_amount" + index);
        if (!StringUtils.isEmpty(v)) {
            return;
        }
        // 修改含税金额时,需修改商品明细金额、税额、不含税金额、总金额、剩余有效金额/税额等信息
        BigDecimal taxAmount = (BigDecimal) newValue;
        // 含税金额为折扣行不处理
        if (!OriginalBillPluginZKItemControl.handleZKItemByChangeTaxAmount(formPlugin, view, oldValue, index, taxAmount)) {
            return;
        }
        // 商品行控制金额不能小于扣除额
        if (isCETaxStyle(view) && !"1".equals(view.getModel().getValue("rowtype", index))) {
            // Applies to goods rows only; discount rows (rowtype 1) skip the deduction check.
            if (taxAmount.compareTo((BigDecimal) view.getModel().getValue("deduction")) < 0) {
                view.showTipNotification(ResManager.loadKDString("差额征税，含税金额不能小于扣除额",
                    "OriginalBillPluginControl_11", "imc-sim-service"), 3000);
                setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax_amount", "taxamount");
                return;
            }
        }
        BigDecimal tax;
        BigDecimal amount;
        BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));
        Object policyConstants = view.getModel().getValue("policycontants");
        if (isCETaxStyle(view)) {
            tax = updateDeductionTaxHS(view, index, taxAmount, taxRate);
            amount = taxAmount.subtract(tax);
            // 重新计算折扣行税额
            OriginalBillPluginZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRate, tax);
        } else if (ReducedHelper.isReduced(view.getModel().getValue("taxationstyle")) && ReducedHelper.isSpecialCalc(policyConstants)) {
            tax = ReducedHelper.calcTaxWithTax(policyConstants, taxAmount);
            amount = taxAmount.subtract(tax);

        } else if (ReducedHelper.isReducedTaxAllE(view.getModel().getValue("taxationstyle"))
                && new BigDecimal("0.015").compareTo(taxRate) == 0
                && (ZzstsglEnum.TEN.getDescription()).equals(policyConstants)) {
            //1.5%计征
            tax = ReduceOnePoint5Helper.rpaGetTaxAmountHS(taxAmount, taxRate);
            if (EnterpriseHelper.isLqptChannel((String) view.getModel().getValue("salertaxno"))) {
                Object orgId = view.getModel().getValue("orgid");
                DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(orgId));
                if (epInfoByOrg.getString("qyhyxzdm") == null || !epInfoByOrg.getString("qyhyxzdm").contains(BusinessSectorTypeEnum.HOUSING_LEASING_COMPANIES.getValue())) {
                    //该通道下非住房租赁企业按1.5%计算
                    tax = ReduceOnePoint5Helper.lqGetTaxAmountHS(taxAmount);
                }
            }
            amount = taxAmount.subtract(tax);
        } else {
            // Example: gross 113.00 at 0.13 gives net 100.00 and tax 13.00.
            amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
            tax = taxAmount.subtract(amount);
        }
        setRowValueWithCache(formPlugin, view, amount, index, "do_not_change_amount", "amount");
        setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");

        // 含税单价和数量有值,再单价和数量相互带出
        BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", index);
        BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
        if (MathUtils.isZero(num) && MathUtils.isZero(taxUnitPrice)) {
            updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
            return;
        }
        //根据基准类型判断基准，根据基准类型=金额进行细单价和数量相互带出
        Object benchMark = view.getModel().getValue("benchmark");
        boolean isAmountMark = "1".equals(benchMark);
        // Same branch selection as in changeAmount, but the receivables branch passes true, so the
        // quantity comes from gross / tax-included price.
        if ((!MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(num) && !BotpHelper.isFromAr(view.getModel().getValue("systemsource"))) || isAmountMark) {
            numAndUnitPriceNotNull(formPlugin, view, index, taxAmount, amount, tax, num);
        } else if (!MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(num) && BotpHelper.isFromAr(view.getModel().getValue("systemsource"))) {
            //开票来源为应收时，以金额以及单价为主重新计算数量
            numAndUnitPriceNotNull2(formPlugin, view, index, taxAmount, amount, tax, true);
        } else {
            // If the tax-included price is missing, it is derived as gross / quantity, and the net
            // price comes from rate, quantity and net via getUnitPriceByHS. If the quantity is
            // missing, it is derived as gross / tax price, and the net price is net / the new
            // quantity.
            if (MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(num)) {
                formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
                formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");

                taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, num);
                view.getModel().setValue("taxunitprice", taxUnitPrice, index);

                BigDecimal unitPrice = UnitPriceHelper.getUnitPriceByHS(taxRate, num, amount, taxUnitPrice);
                view.getModel().setValue("unitprice", unitPrice, index);

                formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
                formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
            }
            if (!MathUtils.isZero(taxUnitPrice) && MathUtils.isZero(num)) {
                formPlugin.getPageCache().put("do_not_change_num" + index, "1");
                formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");

                num = UnitPriceHelper.calcPriceOrNum(taxAmount, taxUnitPrice);
                view.getModel().setValue("num", num, index);

                BigDecimal unitPrice = UnitPriceHelper.calcPriceOrNum(amount, num);
                view.getModel().setValue("unitprice", unitPrice, index);

                formPlugin.getPageCache().remove("do_not_change_num" + index);
                formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
            }
            //3、更新数量等金额
            updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
        }
    }

    /**
     * Rows from receivables keep their prices and recompute the quantity: from net / net price, or
     * from gross / tax-included price when isContainTax is true. The edited amount is written back
     * under its guard, combineamount takes the gross, and the quantity write is guarded as well.
     */
    private static void numAndUnitPriceNotNull2(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxAmount,
            BigDecimal amount, BigDecimal tax, boolean isContainTax) {
        IDataModel model = formPlugin.getView().getModel();
        BigDecimal unitPrice = (BigDecimal) model.getValue("unitprice");
        BigDecimal taxUnitPrice = (BigDecimal) model.getValue("taxunitprice");
        BigDecimal num = UnitPriceHelper.calcPriceOrNum(amount, unitPrice);
        if (isContainTax) {
            num = UnitPriceHelper.calcPriceOrNum(taxAmount, taxUnitPrice);
            setRowValueWithCache(formPlugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");
        } else {
            setRowValueWithCache(formPlugin, view, amount, index, "do_not_change_amount", "amount");
        }
        view.getModel().setValue("combineamount", taxAmount, index);
        setRowValueWithCache(formPlugin, view, num, index, "do_not_change_num", "num");
        //3、更新数量等金额
        updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
    }

    /**
     * Keeps the quantity and rederives both prices. For example, net 100.00, gross 113.00 and
     * quantity 4 give 25 and 28.25 before any rounding the helper applies.
     */
    private static void numAndUnitPriceNotNull(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxAmount,
                                               BigDecimal amount, BigDecimal tax, BigDecimal num) {
        BigDecimal unitPrice = UnitPriceHelper.calcPriceOrNum(amount, num);
        BigDecimal taxUnitPriceNew = UnitPriceHelper.calcPriceOrNum(taxAmount, num);

        setRowValueWithCache(formPlugin, view, unitPrice, index, "do_not_change_unit_price", "unitprice");
        setRowValueWithCache(formPlugin, view, taxUnitPriceNew, index, "do_not_change_tax_unit_price", "taxunitprice");
        //3、更新数量等金额
        updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
    }

    /**
     * Handles a policy flag edit. An empty flag is put back. Flag 1 clears the content. Any other
     * flag sets the ordinary zero-rate content when the rate is 0 and clears it otherwise. The
     * flag and content are then mirrored onto a discount row below.
     */
    public static void changeYHZC(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue,
        int index) {
        String v = formPlugin.getPageCache().get("do_not_change_yhzc" + index);
        if (!StringUtils.isEmpty(v)) {
            return;
        }
        // 优惠政策标识为空,还原原值,不允许修改
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            view.getModel().setValue("policylogo", oldValue, index);
            return;
        }

        // 修改优惠政策标识,需修改优惠政策内容
        if ("1".equals(newValue)) {
            view.getModel().setValue("policycontants", "", index);// 有优惠政策
        } else {
            if ("0".equals(view.getModel().getValue("taxrate"))) {
                view.getModel().setValue("policycontants", "普通零税率", index);// 零税率
            } else {
                view.getModel().setValue("policycontants", "", index);// 无优惠政策
            }
        }

        setNextRowPolicylogo(view, newValue, index);
    }

    /**
     * Stops when the edited row is the last one. A discount row below gets the same flag, has both
     * policy fields disabled so they only follow the goods row, and gets its content by the same
     * rule as the goods row.
     */
    public static void setNextRowPolicylogo(IFormView view, Object newValue, int index) {
        //清单
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        if (index + 1 == items.getRowCount()) {
            return;
        }
        // 校验下一行是否为折扣行
        Object nextRowType = view.getModel().getValue("rowtype", index + 1);
        // 若为折扣行
        if ("1".equals(nextRowType)) {
            //修改折扣行优惠政策标识和优惠政策内容
            view.getModel().setValue("policylogo", newValue, index + 1);
            //折扣行不能编辑 优惠政策标识 和 优惠政策内容
            ViewUtil.setEntryRowEnable(view, "policycontants", false, index + 1);
            ViewUtil.setEntryRowEnable(view, "policylogo", false, index + 1);
            if (!"1".equals(newValue)) {
                if ("0".equals(view.getModel().getValue("taxrate"))) {
                    view.getModel().setValue("policycontants", "普通零税率", index + 1);// 零税率
                } else {
                    view.getModel().setValue("policycontants", "", index + 1);// 无优惠政策
                }
            } else {
                view.getModel().setValue("policycontants", "", index + 1);
            }

        }
    }

    /**
     * 其他类型的优惠政策内容
     */
    private static List<String> getOtherPolicyContents() {
        // Sixteen entries, built anew on each call. In changeYHZCNR, only the plain 3% and 5%
        // simple-levy entries change a rate.
        List<String> list = new ArrayList<String>(10);
        list.add("简易征收");
        list.add("按3%简易征收");
        list.add("按5%简易征收");
        list.add("按5%简易征收减按1.5%计征");
        list.add("稀土产品");
        list.add("先征后退");
        list.add("50%先征后退");
        list.add("100%先征后退");
        list.add("即征即退30%");
        list.add("即征即退50%");
        list.add("即征即退70%");
        list.add("即征即退100%");
        list.add("超税负3%即征即退");
        list.add("超税负6%即征即退");
        list.add("超税负8%即征即退");
        list.add("超税负12%即征即退");
        return list;
    }

    /**
     * Handles a policy content edit. Ordinary zero-rate content is refused while the flag is 1.
     * Exempt and non-taxable contents set the rate to 0; for a discount row below, they also copy
     * the content, zero its rate, tax and remaining tax, and set its gross equal to its net.
     * Contents in the other-policy list are copied to a discount row, and the plain 3% or 5%
     * simple levy sets 0.03 or 0.05 on both rows.
     */
    public static void changeYHZCNR(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue,
        int index) {
        String v = formPlugin.getPageCache().get("do_not_change_yhzcnr" + index);
        if (!StringUtils.isEmpty(v)) {
            return;
        }
        // 优惠政策标识为1时,优惠政策内容不能为普通零税率
        if ("1".equals(view.getModel().getValue("policylogo")) && "普通零税率".equals(newValue)) {
            view.getModel().setValue("policycontants", oldValue, index);
            return;
        }

        // 修改优惠政策内容,需修改商品明细上税率
        if ("免税".equals(newValue) || "不征税".equals(newValue)) {
            view.getModel().setValue("taxrate", "0", index);// 修改税率为0
            //清单
            DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
            if (index + 1 < items.getRowCount()) {
                Object nextRowType = view.getModel().getValue("rowtype", index + 1);
                if ("1".equals(nextRowType)) {
                    int nextIndex = index + 1;
                    view.getModel().setValue("policycontants", newValue, nextIndex);
                    view.getModel().setValue("taxrate", "0", nextIndex);// 修改税率为0
                    //税额改为0, 含税金额等于不含税金额
                    view.getModel().setValue("tax", "0", nextIndex);
                    view.getModel().setValue("remainvalidtax", "0", nextIndex);// 剩余有效税额改为0
                    formPlugin.getPageCache().put("do_not_change_tax_amount" + index, "1");
                    view.getModel().setValue("taxamount", view.getModel().getValue("amount", nextIndex), nextIndex);
                    formPlugin.getPageCache().remove("do_not_change_tax_amount" + index);
                }
            }
            return;
        }

        // 其他优惠政策内容,按3%/5%简易征收时修改税率
        List<String> list = getOtherPolicyContents();
        if (list.contains(newValue)) {
            //清单
            boolean flag = false;
            DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
            if (index + 1 < items.getRowCount()) {
                Object nextRowType = view.getModel().getValue("rowtype", index + 1);
                // 若为折扣行
                if ("1".equals(nextRowType)) {
                    int nextIndex = index + 1;
                    view.getModel().setValue("policycontants", newValue, nextIndex);
                    if ("按3%简易征收".equals(newValue)) {
                        view.getModel().setValue("taxrate", "0.03", index);
                        view.getModel().setValue("taxrate", "0.03", nextIndex);
                    } else if ("按5%简易征收".equals(newValue)) {
                        view.getModel().setValue("taxrate", "0.05", index);
                        view.getModel().setValue("taxrate", "0.05", nextIndex);
                    }
                } else {
                    flag = true;
                }
            } else {
                flag = true;
            }
            // With no discount row below, only the goods row's rate changes for the 3% and 5%
            // simple levy; other contents in the list leave the rate as it is.
            if(flag){
                if ("按3%简易征收".equals(newValue)) {
                    view.getModel().setValue("taxrate", "0.03", index);
                } else if ("按5%简易征收".equals(newValue)) {
                    view.getModel().setValue("taxrate", "0.05", index);
                }
            }
        }
    }

    /**
     * Handles a special invoice type edit. Split/merge rules and the price and quantity columns
     * are shown first. Type 02 (purchase) locks the taxation style at 0 and switches to purchase
     * captions. Any other type unlocks the style, hides the card type, and restores normal
     * captions and fields. Both paths then refresh the special-type area.
     */
    public static void changeSpecialType(AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();
        formPlugin.getView().setVisible(Boolean.TRUE, "splitrule", "mergerule");

        formPlugin.getView().setVisible(Boolean.TRUE, "unit", "specification", "unitprice", "taxunitprice", "num");
        Object specialType = view.getModel().getValue("specialtype");
        if ("02".equals(specialType)) {
            // 特殊票种为收购去掉减按计税选择
            view.setEnable(Boolean.FALSE, "taxationstyle");
            view.getModel().setValue("taxationstyle", "0");

            OriginalBillPluginAddControl.setPurchaseInvoiceCaption(formPlugin, formPlugin.getView());

            //显示或隐藏特殊票种区域
            AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(formPlugin);
        } else {
            // 恢复减按计税选择
            view.setEnable(Boolean.TRUE, "taxationstyle");

            view.setVisible(Boolean.FALSE, "cardtype");

            OriginalBillPluginAddControl.setNormalInvoiceCaption(formPlugin, formPlugin.getView());

            AllESpecialTypeControl.showOrHideFields(formPlugin, false);

            //显示或隐藏特殊票种区域
            AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(formPlugin);
        }

        // 减按计税 除票种00和E06以外，不允许选择
        if ("3".equals(view.getModel().getValue("taxationstyle"))) {
            // Taxation style 3 is kept only for special types 00 and E06. For any other type, the
            // reduction type is hidden and the style is reset to 0.
            ImmutableSet<String> immutableSet = ImmutableSet.of("00", "E06");
            if (!immutableSet.contains(view.getModel().getValue("specialtype"))) {
                view.setVisible(Boolean.FALSE, "reductiontaxtype");
                view.getModel().setValue("taxationstyle", "0");
                view.showTipNotification("特殊票种只有06不动产经营租赁服务支持减按征税");
            }
        }

    }



    /**
     * Handles a tax fine-tune on a row, active only when the header taxadjust flag is on and the
     * tax guard is clear. The new tax is compared with a standard tax computed from gross and
     * rate, and the difference must stay within getItemMaxTaxDiff. When quantity and price are
     * both positive, the adjusted net must also stay within 0.01 of quantity x price. On success,
     * the net absorbs the change and a client callback refreshes the totals.
     */
    public static void changeTaxAdjust(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue,
        int rowIndex) {
        String v = formPlugin.getPageCache().get("do_not_change_tax" + rowIndex);
        // 未开启税额微调或不需处理时，请求变化后清除缓存的原值
        if (!StringUtils.isEmpty(v) || !(Boolean) view.getModel().getValue("taxadjust")) {
            String requestId = RequestContext.get().getRequestId();
            if (requestId != null && !requestId.equals(formPlugin.getPageCache().get("taxRequestId"))) {
                formPlugin.getPageCache().remove("oldAmountCache");
                formPlugin.getPageCache().remove("oldTaxCache");
            }
            return;
        }
        String requestId = RequestContext.get().getRequestId();
        formPlugin.getPageCache().put("taxRequestId", requestId);
        String oldAmountCache = formPlugin.getPageCache().get("oldAmountCache");
        String oldTaxCache = formPlugin.getPageCache().get("oldTaxCache");
        BigDecimal taxNewValue = ((BigDecimal) newValue);
        BigDecimal taxOldValue = ((BigDecimal) oldValue);
        BigDecimal taxaTount = (BigDecimal) view.getModel().getValue("taxamount", rowIndex);
        String taxRate = view.getModel().getValue("taxrate", rowIndex).toString();
        BigDecimal standardTax = TaxCalcUtil.calTax(taxaTount, BigDecimal.ZERO, taxRate, true, 2);
        BigDecimal oldAmount = (BigDecimal) formPlugin.getView().getModel().getValue("amount");
        // The first fine-tune caches the tax and amount before any change, and later ones reuse
        // that pair. The tolerance message and the new net are therefore measured from the values
        // before any adjustment.
        if (StringUtils.isBlank(oldTaxCache) || StringUtils.isBlank(oldAmountCache)) {
            formPlugin.getPageCache().put("oldTaxCache", taxOldValue.toPlainString());
            formPlugin.getPageCache().put("oldAmountCache", oldAmount.toPlainString());
        } else {
            taxOldValue = new BigDecimal(formPlugin.getPageCache().get("oldTaxCache"));
            oldAmount = new BigDecimal(formPlugin.getPageCache().get("oldAmountCache"));
        }
        BigDecimal diff = getItemMaxTaxDiff(formPlugin);
        // Example: standard tax 13.00 and new tax 13.05 give 0.05, which is rejected if the
        // allowed difference is smaller.
        BigDecimal subtractABS = taxNewValue.subtract(standardTax).abs().setScale(2, BigDecimal.ROUND_HALF_UP);
        if (subtractABS.compareTo(diff) > 0) {
            setRowValueWithCache(formPlugin, view, oldValue, rowIndex, "do_not_change_tax", "tax");

            view.showErrorNotification(
                String.format(
                    ResManager.loadKDString(
                        "开启税额微调时，税额调整后尾差不能超过±%1$s，原税额为%2$s，请重新修改!",
                        "OriginalBillPluginControl_12", "imc-sim-service"),
                    diff.abs(), taxOldValue.setScale(2, BigDecimal.ROUND_HALF_UP)));
            return;
        }

        //单价*数量得到的不含税金额，与明细行的不含税金额比较，如果误差大于0.01，不允许修改
        //计算差值   标准税额-修改后的税额
        BigDecimal taxSub = standardTax.subtract(taxNewValue);
        BigDecimal num = (BigDecimal) formPlugin.getView().getModel().getValue("num");
        BigDecimal unitprice = (BigDecimal) formPlugin.getView().getModel().getValue("unitprice");
        // Checked only when quantity and price are both positive. With old net 100.00, standard
        // tax 13.00 and new tax 13.05, taxSub is -0.05, and 99.95 is compared with quantity x
        // price. A gap above 0.01 restores the old tax and reports the price-based net and tax.
        if (num.compareTo(BigDecimal.ZERO) > 0 && unitprice.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal unitAmount = num.multiply(unitprice).setScale(2, RoundingMode.HALF_UP);
            if ((oldAmount.add(taxSub).subtract(unitAmount)).abs().compareTo(new BigDecimal("0.01")) > 0) {

                BigDecimal oriTax = unitAmount.multiply(new BigDecimal(view.getModel().getValue("taxrate", rowIndex)
                    .toString())).setScale(2, RoundingMode.HALF_UP);
                setRowValueWithCache(formPlugin, view, oldValue, rowIndex, "do_not_change_tax", "tax");

                // 提示以数量和单价的计算结果为准
                view.showErrorNotification(
                    String.format(
                        ResManager.loadKDString(
                            "开启税额微调时，明细不含税金额误差超过±0.01，数量和不含税单价所得的不含税金额为%1$s，税额为%2$s，请重新修改!",
                            "OriginalBillPluginControl_13", "imc-sim-service"),
                        unitAmount, oriTax));
                return;
            }
        }
        // 重新计算明细行数据
        // 更新剩余有效税额
        view.getModel().setValue("remainvalidtax", newValue, rowIndex);
        // New net = old net + (standard - new tax) + (old tax - standard), which reduces to old
        // net + old tax - new tax, so the gross is preserved: 100.00 + 13.00 - 13.05 = 99.95.
        BigDecimal newAmount = oldAmount.add(taxSub).add(taxOldValue.subtract(standardTax));
        setRowValueWithCache(formPlugin, view, newAmount, rowIndex, "do_not_change_amount", "amount");
        // 如果是不含税清单 重新计算明细中的剩余开具金额
        if (view.getModel().getValue("hsbz").equals("0")) {
            view.getModel().setValue("remainvalidamount", newAmount, rowIndex);
        }
        //设置尾差标识
        formPlugin.getPageCache().put("DIFF" + view.getModel().getValue("billno"), "0");
        // 更新金额
        formPlugin.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
    }

    /**
     * Looks up the tolerance in this order: a value cached under itemsMaxTaxDiff; then the default
     * InvoiceConstant.DIFFF_06 for all-electronic invoices or when no machine number jqbh is set;
     * otherwise the limit BillMergeHelper returns for that jqbh. The result is not written back to
     * the cache here.
     */
    private static BigDecimal getItemMaxTaxDiff(AbstractFormPlugin formPlugin) {
        //优先取缓存值
        String itemsMaxTaxDiff = formPlugin.getPageCache().get("itemsMaxTaxDiff");
        if (StringUtils.isNotBlank(itemsMaxTaxDiff)) {
            return new BigDecimal(itemsMaxTaxDiff);
        }
        //全电发票或无机器编号时使用默认尾差
        String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            return InvoiceConstant.DIFFF_06;
        }
        String jqbh = (String) formPlugin.getView().getModel().getValue("jqbh");
        if (StringUtils.isBlank(jqbh)) {
            return InvoiceConstant.DIFFF_06;
        }
        BillMergeHelper billMergeHelper = new BillMergeHelper();
        return billMergeHelper.getItemsMaxTaxDiff(jqbh);
    }

    /**
     * 选择税收分类编码后也要带出税率
     */
    public static void afterF7TaxCode(int selectRow, IFormView view) {
        // Runs after a tax classification code is picked. Under reduced-levy taxation, a code that
        // is not a reduced one is cleared with an error. Otherwise the row is updated from the
        // code, and a discount row directly below gets the same code and the same update.
        DynamicObject taxRateCode = (DynamicObject) view.getModel().getValue("taxratecodeid", selectRow);
        if (taxRateCode != null) {
            Object zsfs = view.getModel().getValue("taxationstyle");
            if (ReducedHelper.isReduced(zsfs) && !ReducedHelper.isTaxRateCodeisReduced(taxRateCode)) {
                view.getModel().setValue("taxratecodeid", null, selectRow);
                view.showErrorNotification(ResManager.loadKDString("减按计征只能选择优惠政策内容为简易征收的税收分类编码！",
                    "OriginalBillPluginControl_28",
                    "imc-sim-service"));
                return;
            }
            OriginalBillPluginTaxCodeControl.updateRowTaxCode(view, selectRow, taxRateCode, false);
            //如果下一行是折扣行 税收分类编码改变 折扣行的相对应的字段也回显对应的改变
            try {
                // The next-row lookup and update sit in a try block. Any exception is logged and
                // swallowed, and the goods row keeps the update it already received.
                if (view.getModel().getValue("amount", selectRow + 1) != null) {
                    Object nextRowType = view.getModel().getValue("rowtype", selectRow + 1);
                    if ("1".equals(nextRowType)) {
                        view.getModel().setValue("taxratecodeid", taxRateCode.get("id"), selectRow + 1);
                        OriginalBillPluginTaxCodeControl.updateRowTaxCode(view, selectRow + 1, taxRateCode, false);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("更新税收分类编码失败", e);
            }

        }
    }

    public static void afterF7Materiel(int selectRow, IFormView view) {
        // Copies the picked material's name into goodsname; clearing the material leaves the name
        // as it is.
        DynamicObject material = (DynamicObject) view.getModel().getValue("materielfield", selectRow);
        if (material != null) {
            view.getModel().setValue("goodsname", material.getString("name"));
        }
    }

    public static void afterF7ExpenseItem(int selectRow, IFormView view) {

        // Same as for materials: the expense item's name becomes goodsname, and a cleared item
        // changes nothing.
        DynamicObject expenseItem = (DynamicObject) view.getModel().getValue("expenseitem", selectRow);
        if (expenseItem != null) {
            view.getModel().setValue("goodsname", expenseItem.getString("name"));
        }
    }

    /**
     * Handles a foreign net amount edit. Foreign tax is net x rate at the currency's amtprecision,
     * the net is converted to local with quotation and exRate, and the local tax is recomputed at
     * 2 places. Example at precision 2 and rate 0.13: 100.00 gives tax 13.00 and gross 113.00. A
     * missing currency throws before anything is written.
     */
    public static void changeFromAmount(IFormView view, Object newValue, Object oldValue, int editIndex) {

        BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", editIndex));
        BigDecimal fromAmount = (BigDecimal) newValue;
        IDataModel model = view.getModel();
        DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
        if (null == fromCurr) {
            throw new KDBizException(
                ResManager.loadKDString("原币汇率必填", "OriginalBillPluginControl_5", "imc-sim-service"));
        }
        int amtPrecision = fromCurr.getInt("amtprecision");

        BigDecimal fromTax = fromAmount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
        BigDecimal fromTaxAmount = fromAmount.add(fromTax);

        //汇率
        BigDecimal exRate = (BigDecimal) model.getValue("exrate");
        String quotation = (String) model.getValue("quotation");
        BigDecimal newAmount = CurrencyHelper.calToAmount(quotation, exRate, fromAmount);

        BigDecimal newTax = newAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
        BigDecimal newTaxAmount = newAmount.add(newTax);

        BigDecimal num = (BigDecimal) model.getValue("num");
        BigDecimal newTaxUnitPrice = BigDecimal.ZERO;
        BigDecimal newPrice = BigDecimal.ZERO;

        BigDecimal fromPrice = (BigDecimal) model.getValue("fromprice", editIndex);

        //校验金额与单据性质是否相符
        if(!checkBillProperty(fromAmount,view,oldValue, "fromamount",editIndex)){
            // When checkBillProperty returns false it has already restored the old value, and no
            // other field on the row has been written yet.
            view.showTipNotification(
                ResManager.loadKDString("修改值与单据性质不符", "OriginalBillPluginControl_14", "imc-sim-service"));
            return;
        }
        Object benchMark = model.getValue("benchmark");
        String pageId = view.getPageId();
        //先放一个值，避免值改变事件重复处理
        String pageKey = "not_property_change" + pageId;
        view.getPageCache().put(pageKey, pageKey);

        // 原币不含税单价与数量相互带出
        if (MathUtils.isNotZero(fromPrice) && !"1".equals(benchMark)) {
            //不含税金额重新计算数量
            num = UnitPriceHelper.calcPriceOrNum(fromAmount, fromPrice);

            // With a foreign net price and no amount benchmark, the quantity follows the amount
            // (fromAmount / fromprice) and is copied to the merge and remaining quantities. With
            // benchmark 1, the quantity stays, and the foreign price fields are set from the
            // foreign amounts at the end.
            model.setValue("num", num, editIndex);
            model.setValue("combinenum", num, editIndex);
            model.setValue("remainvalidnum", num, editIndex);
        }

        //本币单价和本币含税单价
        if (MathUtils.isNotZero(num)) {
            // Local prices stay 0 when the quantity is zero, so no division by zero occurs.
            newTaxUnitPrice = UnitPriceHelper.calcPriceOrNum(newTaxAmount, num);
            newPrice = UnitPriceHelper.calcPriceOrNum(newAmount, num);
        }

        model.setValue("amount", newAmount, editIndex);
        model.setValue("taxamount", newTaxAmount, editIndex);
        model.setValue("unitprice", newPrice, editIndex);
        model.setValue("taxunitprice", newTaxUnitPrice, editIndex);

        model.setValue("fromtaxamount", fromTaxAmount, editIndex);
        model.setValue("fromtax", fromTax, editIndex);

        //本币信息
        model.setValue("tax", newTax, editIndex);
        model.setValue("remainvalidtax", newTax, editIndex);
        model.setValue("remainvalidamount", newAmount, editIndex);

        model.setValue("combinelocalamount", newTaxAmount, editIndex);
        model.setValue("combineamount", fromTaxAmount, editIndex);
        if ("1".equals(benchMark)) {
            model.setValue("fromprice", fromAmount);
            model.setValue("fromtaxprice", fromTaxAmount);
        }

        // Totals are recounted while the page-wide key is still set, and the key is removed only
        // afterwards.
        countHeadAmount(model);
        view.getPageCache().remove(pageKey);
    }

    /**
     * Returns false for a zero value, a negative value on a positive bill (1) or a positive value
     * on a negative bill (-1). Each rejection is thrown and caught here, and the catch writes
     * oldValue back into the given field between OriginalBillHelper.noReact and react.
     */
    private static boolean checkBillProperty(BigDecimal fromAmount,IFormView view,Object oldValue,String key,int editIndex){
        boolean isTrue =true;
        Object billPropertie = view.getModel().getValue("billproperties");
        try {
            if (MathUtils.isZero(fromAmount)) {
                throw new KDBizException(
                    ResManager.loadKDString("修改值与单据性质不符", "OriginalBillPluginControl_14", "imc-sim-service"));
            }
            if (BigDecimalUtil.lessZero(fromAmount) && "1".equals(billPropertie)) {
                throw new KDBizException(
                    ResManager.loadKDString("修改值与单据性质不符", "OriginalBillPluginControl_14", "imc-sim-service"));

            }
            if (BigDecimalUtil.greaterZero(fromAmount) && "-1".equals(billPropertie)) {
                throw new KDBizException(
                    ResManager.loadKDString("修改值与单据性质不符", "OriginalBillPluginControl_14", "imc-sim-service"));
            }
        }catch (KDBizException e){
            // 恢复原值
            OriginalBillHelper.noReact(view);
            view.getModel().setValue(key, oldValue, editIndex);
            OriginalBillHelper.react(view);
            isTrue = false;
        }
        return isTrue;
    }

    /**
     * Handles a foreign gross amount edit. Foreign net = gross / (1 + rate) at amtprecision and
     * tax is the rest; for example, 113.00 at 0.13 gives 100.00 and 13.00. The gross is converted
     * to local and split again at 2 places. Quantity, prices, remaining and merge fields then
     * follow as in changeFromAmount, but based on the tax-included price.
     */
    public static void changeFromTaxAmount(IFormView view, Object newValue, Object oldValue, int editIndex) {
        BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", editIndex));
        BigDecimal fromTaxAmount = (BigDecimal) newValue;
        IDataModel model = view.getModel();
        DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
        if (null == fromCurr) {
            throw new KDBizException(
                ResManager.loadKDString("原币汇率必填", "OriginalBillPluginControl_5", "imc-sim-service"));
        }
        int amtPrecision = fromCurr.getInt("amtprecision");

        BigDecimal fromAmount = fromTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP)).setScale(amtPrecision, RoundingMode.HALF_UP);
        BigDecimal fromTax = fromTaxAmount.subtract(fromAmount);

        //汇率
        BigDecimal exRate = (BigDecimal) model.getValue("exrate");
        String quotation = (String) model.getValue("quotation");
        BigDecimal newTaxAmount = CurrencyHelper.calToAmount(quotation, exRate, fromTaxAmount);

        BigDecimal newAmount = newTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal newTax = newTaxAmount.subtract(newAmount);
        BigDecimal num = (BigDecimal) model.getValue("num", editIndex);
        BigDecimal fromTaxPrice = (BigDecimal) model.getValue("fromtaxprice", editIndex);
        BigDecimal newTaxUnitPrice = BigDecimal.ZERO;

        // The sign check runs on the derived foreign net, which has the same sign as the gross for
        // any rate above -1, and restores the old gross on failure.
        if(!checkBillProperty(fromAmount,view,oldValue, "fromtaxamount",editIndex)){
            view.showTipNotification(
                ResManager.loadKDString("修改值与单据性质不符", "OriginalBillPluginControl_14", "imc-sim-service"));
            return;
        }

        Object benchMark = model.getValue("benchmark");

        String pageId = view.getPageId();
        //先放一个值，避免值改变事件重复处理
        String pageKey = "not_property_change" + pageId;
        view.getPageCache().put(pageKey, pageKey);

        // 单价与数量相互带出,用新的含税金额重新计算数量
        BigDecimal newPrice = BigDecimal.ZERO;
        if (MathUtils.isNotZero(fromTaxPrice) && !"1".equals(benchMark)) {

            num = UnitPriceHelper.calcPriceOrNum(fromTaxAmount, fromTaxPrice);

            model.setValue("num", num, editIndex);
            model.setValue("combinenum", num, editIndex);
            model.setValue("remainvalidnum", num, editIndex);
        }
        if (MathUtils.isNotZero(num)) {
            //重新计算新的不含税单价和含税单价
            newTaxUnitPrice = UnitPriceHelper.calcPriceOrNum(newTaxAmount, num);
            newPrice = UnitPriceHelper.calcPriceOrNum(newAmount, num);
        }

        view.getPageCache().put(pageKey, pageKey);

        model.setValue("amount", newAmount, editIndex);
        model.setValue("taxamount", newTaxAmount, editIndex);
        model.setValue("unitprice", newPrice, editIndex);
        model.setValue("taxunitprice", newTaxUnitPrice, editIndex);
        model.setValue("fromamount", fromAmount, editIndex);
        model.setValue("fromtax", fromTax, editIndex);
        //本币信息
        model.setValue("remainvalidtax", newTax, editIndex);
        model.setValue("tax", newTax, editIndex);
        model.setValue("remainvalidamount", newTaxAmount, editIndex);
        model.setValue("combinelocalamount", newTaxAmount, editIndex);
        model.setValue("combineamount", fromTaxAmount, editIndex);

        if ("1".equals(benchMark)) {
            model.setValue("fromprice", fromAmount);
            model.setValue("fromtaxprice", fromTaxAmount);
        }

        countHeadAmount(model);
        view.getPageCache().remove(pageKey);
    }

    /**
     * Sums every row, discount rows included, so their negative amounts lower the totals. Local
     * total = tax + net, and foreign total = foreign net + foreign tax. totalamount and
     * oldtotalamount get the same value, and the surplus fields are reset to the full totals.
     * Example: rows 100.00/13.00 and -10.00/-1.30 give net 90.00, tax 11.70 and total 101.70.
     */
    public static void countHeadAmount(IDataModel model) {
        //清单
        DynamicObjectCollection itemList = model.getEntryEntity("sim_original_bill_item");
        // 合计计算
        BigDecimal totalFromAmount = BigDecimal.ZERO;
        BigDecimal totalFromTax = BigDecimal.ZERO;

        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        for (DynamicObject item : itemList) {
            BigDecimal amount = item.getBigDecimal("amount");
            BigDecimal tax = item.getBigDecimal("tax");
            BigDecimal fromAmount = item.getBigDecimal("fromamount");
            BigDecimal fromTax = item.getBigDecimal("fromtax");
            totalTax = totalTax.add(tax);
            invoiceAmount = invoiceAmount.add(amount);

            totalFromAmount = totalFromAmount.add(fromAmount);
            totalFromTax = totalFromTax.add(fromTax);

        }
        BigDecimal totalAmount = totalTax.add(invoiceAmount);
        BigDecimal totalFromTaxAmount = totalFromAmount.add(totalFromTax);

        model.setValue("foreigninvoiceamount", totalFromAmount);
        model.setValue("foreigntax", totalFromTax);
        model.setValue("foreigntotalamount", totalFromTaxAmount);

        //本币信息
        model.setValue("totalamount", totalAmount);
        model.setValue("oldtotalamount", totalAmount);

        model.setValue("totaltax", totalTax);
        model.setValue("invoiceamount", invoiceAmount);

        model.setValue("surplustax", totalTax);
        model.setValue("surplusamount", invoiceAmount);
    }

    /**
     * Handles a gift flag edit and returns false when the change is refused. Clearing the flag
     * always passes. Setting it is refused on a discount row and on the row directly above a
     * discount row; the flag is rolled back first, and the business message is shown as a tip.
     */
    public static boolean changeFromGift(IFormView view, Object newValue, Object oldValue, int editIndex) {
        try {
            DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
            DynamicObject editItem = items.get(editIndex);

            boolean gift = (boolean) newValue;
            if (!gift) {
                return true;
            }
            if ("1".equals(editItem.getString("rowtype"))) {
                rockBackGift(view, oldValue);
                throw new KDBizException(
                    ResManager.loadKDString("折扣行不能是赠品行", "OriginalBillPluginControl_15", "imc-sim-service"));
            }
            int nextIndex = editIndex + 1;
            // The last row has no row below it, so it can be marked as a gift.
            if (items.getRowCount() == nextIndex) {
                return true;
            }
            DynamicObject nextItem = items.get(nextIndex);
            if ("1".equals(nextItem.getString("rowtype"))) {
                rockBackGift(view, oldValue);
                throw new KDBizException(
                    ResManager.loadKDString("折扣行上面一行不能是赠品行", "OriginalBillPluginControl_16",
                        "imc-sim-service"));
            }
        } catch (KDBizException e) {
            view.showTipNotification(e.getMessage(), 2000);
            return false;
        }
        return true;
    }

    /**
     * The DOES_NOT_CHANGE key is present only while the old gift value is being written.
     */
    private static void rockBackGift(IFormView view, Object oldValue) {
        view.getPageCache().put(DOES_NOT_CHANGE, DOES_NOT_CHANGE);
        view.getModel().setValue("gift", oldValue);
        view.getPageCache().remove(DOES_NOT_CHANGE);
    }

    /**
     * Handles a unit conversion rate edit. Zero or negative rates are put back. Otherwise,
     * quantity = imported quantity x rate, passed through getValue, and the remaining quantity
     * follows. Amounts stay fixed while unit prices are rederived from them. CURRENTMODELNUMRATE =
     * orimodelnumrate / rate at 4 places; for example, 12 / 3 = 4.0000.
     */
    public static void changeModelNumRate(IFormView view, Object newValue, Object oldValue, int editIndex) {

        IDataModel model = view.getModel();
        BigDecimal newNumRate = (BigDecimal) newValue;
        if (BigDecimalUtil.compareZero(newNumRate) || BigDecimalUtil.lessZero(newNumRate)) {
            model.setValue("modelnumrate", oldValue, editIndex);
            return;
        }

        BigDecimal oriNum = (BigDecimal) view.getModel().getValue("orinum", editIndex);
        BigDecimal newNum = UnitPriceHelper.getValue(oriNum.multiply(newNumRate));

        //更新数量相关栏位 剩余可用数量 不含税单价 含税单价
        model.beginInit();
        // Each field written between beginInit and endInit is refreshed with updateView after
        // endInit has run.
        view.getModel().setValue("num", newNum, editIndex);
        view.getModel().setValue("remainvalidnum", newNum, editIndex);

        BigDecimal amount = (BigDecimal) model.getValue("amount", editIndex);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", editIndex);

        BigDecimal fromAmount = (BigDecimal) model.getValue("fromamount", editIndex);
        BigDecimal fromTaxAmount = (BigDecimal) model.getValue("fromtaxamount", editIndex);

        if (MathUtils.isNotZero(newNum)) {
            // Prices are divided at 20 digits and passed through UnitPriceHelper.getValue. The
            // zero-quantity case is skipped, so no division by zero occurs.
            model.setValue("unitprice", UnitPriceHelper.getValue(amount.divide(newNum, 20, BigDecimal.ROUND_HALF_UP)), editIndex);
            model.setValue("taxunitprice",UnitPriceHelper.getValue(taxAmount.divide(newNum, 20, BigDecimal.ROUND_HALF_UP)) , editIndex);

            DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
            // Foreign-currency bills divide the foreign amounts at the currency's amtprecision;
            // domestic bills copy the local prices into the foreign price fields.
            if (CurrencyHelper.isFrom(fromCurr)) {
                int precision = fromCurr.getInt("amtprecision");
                model.setValue("fromprice", fromAmount.divide(newNum, precision, BigDecimal.ROUND_HALF_UP), editIndex);
                model.setValue("fromtaxprice", fromTaxAmount.divide(newNum, precision, BigDecimal.ROUND_HALF_UP), editIndex);
            } else {
                model.setValue("fromprice", model.getValue("unitprice"), editIndex);
                model.setValue("fromtaxprice", model.getValue("taxunitprice"), editIndex);
            }
        }

        BigDecimal oriModelExchangeRate = (BigDecimal) model.getValue("orimodelnumrate", editIndex);
        BigDecimal currentExchangeRate = oriModelExchangeRate.divide(newNumRate, 4, BigDecimal.ROUND_HALF_UP);
        model.setValue("CURRENTMODELNUMRATE", currentExchangeRate, editIndex);
        model.endInit();
        view.updateView("unitprice", editIndex);
        view.updateView("taxunitprice", editIndex);
        view.updateView("fromprice", editIndex);
        view.updateView("fromtaxprice", editIndex);
        view.updateView("num", editIndex);
        view.updateView("remainvalidnum", editIndex);
        view.updateView("CURRENTMODELNUMRATE", editIndex);
    }

    /**
     * 根据发票类型初始化特殊票种下拉项
     *
     * @param plugin      插件参数
     * @param invoiceType 发票类型
     */
    public static void initInvoiceSpecialType(AbstractFormPlugin plugin, String invoiceType) {
        // Builds the special-type drop-down as localized label to code, and always includes 00.
        // Invoices that are neither all-electronic nor electronic-paper get 02, 06, 07, 08 and 11.
        // Others get the E codes, plus E14 for all-electronic special invoices and E07 and 02 for
        // ALL_E_NORMAL. Special invoices that are not electronic-paper also get 18.
        Map<String, String> specialTypeMap = new HashMap<>(16);
        specialTypeMap.put(ResManager.loadKDString("非特殊票种",
            "OriginalBillPluginControl_17", "imc-sim-service"), "00");
        Object iselepaper = plugin.getView().getModel().getValue("iselepaper");
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(iselepaper)) {
            specialTypeMap.put(ResManager.loadKDString("收购",
                "OriginalBillPluginControl_24", "imc-sim-service"), "02");
            specialTypeMap.put(ResManager.loadKDString("抵扣通行费",
                "OriginalBillPluginControl_25", "imc-sim-service"), "06");
            specialTypeMap.put(ResManager.loadKDString("不抵扣通行费",
                "OriginalBillPluginControl_26", "imc-sim-service"), "07");
            specialTypeMap.put(ResManager.loadKDString("成品油",
                "OriginalBillPluginControl_22", "imc-sim-service"), "08");
            specialTypeMap.put(ResManager.loadKDString("卷烟",
                "OriginalBillPluginControl_23", "imc-sim-service"), "11");
        } else {
            specialTypeMap.put(ResManager.loadKDString("不动产经营租赁",
                "OriginalBillPluginControl_18", "imc-sim-service"), "E06");
            specialTypeMap.put(ResManager.loadKDString("不动产销售",
                "OriginalBillPluginControl_19", "imc-sim-service"), "E05");
            specialTypeMap.put(ResManager.loadKDString("建筑服务",
                "OriginalBillPluginControl_20", "imc-sim-service"), "E03");
            specialTypeMap.put(ResManager.loadKDString("货物运输",
                "OriginalBillPluginControl_21", "imc-sim-service"), "E04");
            specialTypeMap.put(ResManager.loadKDString("成品油",
                "OriginalBillPluginControl_22", "imc-sim-service"), "E01");
            specialTypeMap.put(ResManager.loadKDString("卷烟",
                "OriginalBillPluginControl_23", "imc-sim-service"), "E18");
            specialTypeMap.put(ResManager.loadKDString("自产农产品销售",
                "CreateInvoiceEInvoiceControl_9", "imc-sim-service"), "E12");
            specialTypeMap.put(ResManager.loadKDString("旅客运输",
                "OriginalBillPluginControl_29", "imc-sim-service"), "E09");
            if (InvoiceUtils.isAllESpecialInvoice(invoiceType)) {
                specialTypeMap.put(ResManager.loadKDString("机动车",
                    "CreateInvoiceEInvoiceControl_8", "imc-sim-service"), "E14");
            }
            if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                specialTypeMap.put(ResManager.loadKDString("代收车船税",
                    "OriginalBillPluginControl_33", "imc-sim-service"), "E07");
                specialTypeMap.put(ResManager.loadKDString("收购",
                    "OriginalBillPluginControl_24", "imc-sim-service"), "02");
            }
        }
        if (InvoiceUtils.isSpecialInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(iselepaper)) {
            specialTypeMap.put(ResManager.loadKDString("机动车",
                "OriginalBillPluginControl_27", "imc-sim-service"), "18");
        }
        String specialType = String.valueOf(plugin.getView().getModel().getValue("specialtype"));
        //发票类型切换时，重新初始化没有的特殊票种
        if (!specialTypeMap.values().contains(specialType)) {
            // A type not offered for the new invoice type is reset to 00 before the list is
            // replaced, so the field holds one of the offered options.
            plugin.getView().getModel().setValue("specialtype", "00");
        }
        ViewUtil.setDropDownViewData(plugin, "specialtype", specialTypeMap);

        // Electronic-paper invoices are treated as ALL_E_NORMAL when the taxation styles are
        // chosen.
        if (AllEleAuthHelper.isElePaper(iselepaper)) {
            invoiceType = InvoiceType.ALL_E_NORMAL.getTypeCode();
        }
        initInvoiceTaxationStyle(plugin, invoiceType);
    }

    /**
     * @param plugin      插件参数
     * @param invoiceType 发票类型
     */
    private static void initInvoiceTaxationStyle(AbstractFormPlugin plugin, String invoiceType) {
        //全电发票不能选择征收方式1、2，非全电发票只能选择0、1、2
        ComboEdit taxationStyleComboEdit = (ComboEdit) plugin.getControl("taxationstyle");
        // Filters the combo's own items. All-electronic invoices get every value except 1 and 2;
        // other invoices get only 0, 1 and 2. Value 0 is added in both cases, which just puts the
        // same entry twice. Card type is shown only for an all-electronic purchase (02), and a
        // style not in the filtered list is reset to 0.
        ComboProp pros = (ComboProp) taxationStyleComboEdit.getProperty();
        List<ValueMapItem> comboItems = pros.getComboItems();
        Map<String, String> taxationStyleMap = new HashMap<>();
        boolean allEInvoice = InvoiceUtils.isAllEInvoice(invoiceType);
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            if ("0".equals(value)) {
                taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
            }
            if (allEInvoice) {
                if (!"1".equals(value) && !"2".equals(value)) {
                    taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
                }
            } else {
                if ("1".equals(value) || "2".equals(value)) {
                    taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
                }
            }
        }
        if (allEInvoice && "02".equals(plugin.getView().getModel().getValue("specialtype"))) {
            //全电收购显示卡类型
            plugin.getView().setVisible(Boolean.TRUE, "cardtype");
        } else {
            plugin.getView().setVisible(Boolean.FALSE, "cardtype");
        }
        String taxationStyle = String.valueOf(plugin.getView().getModel().getValue("taxationstyle"));
        //发票类型切换时，重新初始化没有的征收方式
        if (!taxationStyleMap.values().contains(taxationStyle)) {
            plugin.getView().getModel().setValue("taxationstyle", "0");
        }
        ViewUtil.setDropDownViewData(plugin, "taxationstyle", taxationStyleMap);
    }

    /**
     * 选择单位后的赋值
     * 清单赋值 单位 和 单位折算  modelnumrate   唯一对应的换算率
     */
    public static void afterF7UnitSelect(int editIndex, IFormView view) {
        // Looks up the material's conversion for the picked unit; both the material and the unit
        // must be set. With no match, modelnumrate becomes 1. Otherwise the unit name is copied,
        // CURRENTMODELNUMRATE = numerator / denominator at 8 places (mode 4, HALF_UP) with
        // trailing zeros stripped, and modelnumrate = orimodelnumrate / that at 6 places. Example:
        // 1/12 gives 0.08333333, and an original rate of 1 gives 12.000000.
        IDataModel model = view.getModel();
        DynamicObject material = (DynamicObject) model.getValue("materielfield");
        DynamicObject unitObj = (DynamicObject) model.getValue("unitfield", editIndex);
        Object unitPk = unitObj.getPkValue();
        QFilter qFilter = new QFilter("measureunitid", "=", unitPk);
        DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), Lists.newArrayList(qFilter));
        if (units.length == 0) {
            model.setValue("modelnumrate", BigDecimal.ONE, editIndex);
            return;
        }
        DynamicObject unit = units[0];

        // 单位名称
        String unitName = ((OrmLocaleValue) unit.getDynamicObject("measureunitid").get("name")).getLocaleValue();
        model.setValue("unit", unitName);

        BigDecimal newModelNumRate = unit.getBigDecimal("numerator").divide(unit.getBigDecimal("denominator"), 8, 4).stripTrailingZeros();
        BigDecimal oriModelRate = (BigDecimal)model.getValue("orimodelnumrate", editIndex);
        model.setValue("CURRENTMODELNUMRATE", newModelNumRate, editIndex);
        model.setValue("modelnumrate", oriModelRate.divide(newModelNumRate, 6, RoundingMode.HALF_UP), editIndex);
    }

}
