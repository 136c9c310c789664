/*
 * Recalculates an original-bill item row after its quantity changes, in a tax-exclusive mode (BHS)
 * and a tax-inclusive mode (HS). When the row's price is zero but its amount is not, both unit
 * prices are back-filled from the existing amounts and quantity. Otherwise the amount becomes
 * quantity times price and is checked against a discount row directly below. If the check fails,
 * the old quantity is restored; if it passes, the row is handed to the base class's update
 * routine. Row-indexed page cache flags are set only while the derived prices are written.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * num属性变化事件
 */
public class OriginalBillPluginChangeNumControl extends OriginalBillPluginBaseControl {

    /**
     * 1、单价为0且金额不为0时，按 单价 = 金额/数量、含税单价 = 含税金额/数量 反算
     * 2、否则按 金额 = 数量*单价 重算行(不含税)
     */
    public static void changeNumByBHS(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int index, BigDecimal num, BigDecimal taxRate, BigDecimal unitPrice, BigDecimal taxAmount, BigDecimal amount) {
        //单价和金额都为0，直接返回
        if (MathUtils.isZero(unitPrice) && MathUtils.isZero(amount)) {
            // With both price and amount zero there is no value to derive anything from, so the
            // row is left untouched.
            return;
        }
        //单价为0且金额不为0，按金额/数量反算单价和含税单价
        if (MathUtils.isZero(unitPrice) && !MathUtils.isZero(amount)) {
            unitPrice = UnitPriceHelper.calcPriceOrNum(amount, num);
            // Each flag key carries the row index, so flags for different rows never collide.
            formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
            view.getModel().setValue("unitprice", unitPrice, index);
            BigDecimal taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, num);
            formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
            view.getModel().setValue("taxunitprice", taxUnitPrice, index);
            // Both flags are removed only after both price writes, so they stay set across each
            // setValue call.
            formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
            formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
            return;
        }
        // The amount is recomputed from quantity and unit price; for example, 3 times 20 gives 60.
        amount = num.multiply(unitPrice);

        //下一行为折扣行时，校验商品行金额不小于折扣金额（不含税）
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // The discount check runs only when a row exists after the current one.
        if (index + 1 < items.getRowCount()) {
            Object nextRowType = view.getModel().getValue("rowtype", index + 1);
            if ("1".equals(nextRowType)) {
                BigDecimal nextItemAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
                // index + 1 is the current row's one-based number, which is the number shown to
                // the user.
                int showIndex = index + 1;
                // The next row's amount is added, not subtracted. For example, 60 plus -60 gives
                // 0, which is rejected.
                if (amount.add(nextItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%s行商品行不含税金额不能小于折扣不含税金额", "OriginalBillPluginChangeNumControl_0", "imc-sim-service", new Object[0]), showIndex), 3000);
                    // Writing the old quantity back undoes the user's edit, and the row is not
                    // recalculated.
                    view.getModel().setValue("num", oldValue, index);
                    return;
                }
            }
        }
        // The old value and field name "num" are passed so the shared update can work out which
        // field changed.
        updateRowValueByBHS(formPlugin, view, index, num, taxRate, amount, oldValue, "num");
    }

    /**
     * 1、含税单价为0且含税金额不为0时，按 含税单价 = 含税金额/数量、单价 = 金额/数量 反算
     * 2、否则按 含税金额 = 数量*含税单价 重算行(含税)
     */
    public static void changeNumByHS(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int index, BigDecimal num, BigDecimal taxRate, BigDecimal taxUnitPrice, BigDecimal taxAmount, BigDecimal amount) {
        //含税单价和含税金额都为0，直接返回
        if (MathUtils.isZero(taxUnitPrice) && MathUtils.isZero(taxAmount)) {
            return;
        }
        if (MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(taxAmount)) {
            taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, num);
            formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
            view.getModel().setValue("taxunitprice", taxUnitPrice, index);
            BigDecimal unitPrice = UnitPriceHelper.calcPriceOrNum(amount, num);
            formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
            view.getModel().setValue("unitprice", unitPrice, index);
            formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
            formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
            return;
        }
        // This mirrors the tax-exclusive path but derives the tax-inclusive amount from the
        // tax-inclusive unit price.
        taxAmount = num.multiply(taxUnitPrice);
        // A failed deduction check rejects the edit the same way the discount check does, by
        // restoring the old quantity.
        if (!OriginalBillPluginZSFSControl.checkDeduction(view, taxAmount)) {
            view.getModel().setValue("num", oldValue, index);
            return;
        }
        if (BotpHelper.isBotpCreateBill(formPlugin)) {
            // For bills where BotpHelper.isBotpCreateBill is true, combineamount is kept equal to
            // the new tax-inclusive amount.
            view.getModel().setValue("combineamount", taxAmount, index);
        }
        //下一行为折扣行时，校验商品行金额不小于折扣金额（含税）
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        if (index + 1 < items.getRowCount()) {
            Object nextRowType = view.getModel().getValue("rowtype", index + 1);
            if ("1".equals(nextRowType)) {
                BigDecimal nextItemTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", index + 1);
                int showIndex = index + 1;
                if (taxAmount.add(nextItemTaxAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%s行商品行含税金额不能小于折扣含税金额", "OriginalBillPluginChangeNumControl_1", "imc-sim-service", new Object[0]), showIndex), 3000);
                    view.getModel().setValue("num", oldValue, index);
                    return;
                }
            }
        }
        // Unlike the tax-exclusive call, taxRate comes before num here and no old value or field
        // name is passed.
        updateRowValueByHS(formPlugin, view, index, taxRate, num, taxAmount);
    }
}
