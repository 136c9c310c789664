/*
 * Checks an edited amount or tax-inclusive amount on one row of the sim_original_bill_item entry
 * against discount-row rules, and rejects values that break them. Both static methods read the
 * row's rowtype, with "1" handled as a discount row and "2" as a product row, and pass every other
 * row type. A discount row is checked against the row just above it, and a product row in a bill
 * whose billproperties is "1" is checked against a discount row just below it. Each rejection
 * shows a 3000 ms tip, calls the inherited setRowValueWithCache with the old value, a
 * do_not_change key and the field name, then returns false.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 折扣行相关操作校验
 */
public class OriginalBillPluginZKItemControl extends OriginalBillPluginBaseControl {


    /**
     * 金额变动 折扣行校验，校验不通过时恢复原值
     */
    public static boolean handleZKItemByChangeAmount(AbstractFormPlugin abstractFormPlugin,IFormView billView, Object oldValue, int changeRowIndex, BigDecimal changeAmount) {

        // The row type is read from the model at the edited index, so the new amount is passed in
        // separately as changeAmount and is not read back from the row.
        Object rowType = billView.getModel().getValue("rowtype", changeRowIndex);
        // Only types "1" and "2" are validated; any other value, including null, is accepted
        // unchanged.
        if (!"1".equals(rowType) && !"2".equals(rowType)) {
            return true;
        }
        // The entry index is zero-based but the messages count rows from one, so an edit at index
        // 0 is reported as row 1.
        int rowShowIndex = changeRowIndex + 1;
        if ("1".equals(rowType)) {
            // 折扣行
            if(MathUtils.isZero(changeAmount)){
                // A zero discount is tested before the sign, so it gets its own message and not
                // the "greater than 0" one.
                billView.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行金额不能为0","OriginalBillPluginZKItemControl_0","imc-sim-service",new Object[0]), rowShowIndex),3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_amount","amount");

                return false;
            }
            // The discount row is assumed to sit directly after its product row, so the product
            // amount is read from changeRowIndex - 1.
            BigDecimal normalItemAmount = (BigDecimal) billView.getModel().getValue("amount", changeRowIndex - 1);
            // A discount amount must be negative; the zero case has already returned above, so
            // only positive values reach this message.
            if (changeAmount.compareTo(BigDecimal.ZERO) > 0) {
                billView.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行金额不能大于0","OriginalBillPluginZKItemControl_1","imc-sim-service",new Object[0]), rowShowIndex), 3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_amount","amount");

                return false;
            } else if (changeAmount.add(normalItemAmount).compareTo(BigDecimal.ZERO) < 0) {
                // The overrun is only rejected when InvoiceUtils.normalRowCheck() returns true;
                // otherwise the edit falls through to return true.
                if(InvoiceUtils.normalRowCheck()){
                    billView.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣金额不能超过原商品行金额","OriginalBillPluginZKItemControl_2","imc-sim-service",new Object[0]), rowShowIndex), 3000);
                    setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_amount","amount");

                    return false;
                }

            }
        } else {
            // The sign rule for product rows depends on the bill-level billproperties value: "1"
            // forbids negative amounts here and "-1" forbids positive ones below.
            if (changeAmount.compareTo(BigDecimal.ZERO) < 0 && "1".equals(billView.getModel().getValue("billproperties"))) {
                // 正数发票 商品行 金额不得小于 0
                billView.showTipNotification(String.format(ResManager.loadKDString("正数发票第%d行商品行不含税金额不能小于0","OriginalBillPluginZKItemControl_3","imc-sim-service",new Object[0]), rowShowIndex), 3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_amount","amount");

                return false;
            } else if (changeAmount.compareTo(BigDecimal.ZERO) > 0 && "-1".equals(billView.getModel().getValue("billproperties"))) {
                // 负数发票 商品行 金额不得大于 0
                billView.showTipNotification(String.format(ResManager.loadKDString("负数发票第%d行商品行不含税金额不能大于0","OriginalBillPluginZKItemControl_4","imc-sim-service",new Object[0]), rowShowIndex), 3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_amount","amount");

                return false;
            } else if (isCETaxStyle(billView) && MathUtils.isZero(changeAmount)) {
                // 差额征税下 商品明细行 不能为 0
                billView.showTipNotification(String.format(ResManager.loadKDString("差额征税第%d行商品行金额不能为0","OriginalBillPluginZKItemControl_5","imc-sim-service",new Object[0]), rowShowIndex), 3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_amount","amount");

                return false;
            } else if ("1".equals(billView.getModel().getValue("billproperties"))){
                // 蓝票情况
                DynamicObjectCollection originalBillItems = billView.getModel().getEntryEntity("sim_original_bill_item");
                // The last row cannot have a discount row after it, and returning here also keeps
                // the read at changeRowIndex + 1 inside the entry.
                if(changeRowIndex == originalBillItems.getRowCount() -1){
                    return true;
                }
                // A discount row belonging to this product row is expected immediately below it.
                Object nextRowType = billView.getModel().getValue("rowtype", changeRowIndex + 1);
                if("1".equals(nextRowType)){
                    if(MathUtils.isZero(changeAmount)){
                        billView.showTipNotification(String.format(ResManager.loadKDString("第%d行商品行存在折扣行，金额不能为0","OriginalBillPluginZKItemControl_6","imc-sim-service",new Object[0]), rowShowIndex),3000);
                        setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_amount","amount");

                        return false;
                    }
                    BigDecimal nextItemAmount = (BigDecimal) billView.getModel().getValue("amount", changeRowIndex + 1);
                    // Here a sum of zero is also rejected: product 100 with discount -100 sums to
                    // 0 and fails, while 100 with -30 sums to 70 and passes.
                    if(changeAmount.add(nextItemAmount).compareTo(BigDecimal.ZERO) <=0){
                        if(InvoiceUtils.normalRowCheck()){
                            billView.showTipNotification(String.format(ResManager.loadKDString("第%d行商品行金额不能小于折扣金额","OriginalBillPluginZKItemControl_7","imc-sim-service",new Object[0]), rowShowIndex),3000);
                            setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_amount","amount");

                            return false;
                        }

                    }
                }
            }
        }
        // Reached when no rule rejected the value, including the case where normalRowCheck
        // disabled an overrun check.
        return true;
    }


    /**
     * 修改含税金额 折扣行校验，校验不通过时恢复原值
     */
    public static boolean handleZKItemByChangeTaxAmount(AbstractFormPlugin abstractFormPlugin,IFormView billView, Object oldValue, int changeRowIndex, BigDecimal changeTaxAmount) {
        // Same flow as the amount check, but applied to taxamount and rejected with the
        // do_not_change_tax_amount key.
        Object rowType = billView.getModel().getValue("rowtype", changeRowIndex);
        if (!"1".equals(rowType) && !"2".equals(rowType)) {
            return true;
        }
        int rowShowIndex = changeRowIndex + 1;
        if ("1".equals(rowType)) {
            // 折扣行
            if(MathUtils.isZero(changeTaxAmount)){
                billView.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行含税金额不能为0","OriginalBillPluginZKItemControl_8","imc-sim-service",new Object[0]), rowShowIndex),3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_tax_amount","taxamount");

                return false;
            }
            // As above, the product row's tax-inclusive amount is read from the row directly
            // before the discount row.
            BigDecimal originalBillItemTaxTotalAmont = (BigDecimal) billView.getModel().getValue("taxamount", changeRowIndex - 1);
            if (changeTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                billView.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行含税金额不能大于0","OriginalBillPluginZKItemControl_9","imc-sim-service",new Object[0]), rowShowIndex), 3000);

                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_tax_amount","taxamount");
                return false;
            }
            // normalRowCheck only gates the overrun check here; the zero and positive-sign checks
            // above always apply.
            boolean is_check = InvoiceUtils.normalRowCheck();
            // Unlike the plain amount check, equality is rejected: a product taxamount of 113 with
            // a discount of -113 sums to 0 and fails, while -13 sums to 100 and passes.
            if (is_check && changeTaxAmount.add(originalBillItemTaxTotalAmont).compareTo(BigDecimal.ZERO) <= 0) {
                billView.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行含税金额不能超过原商品行含税金额","OriginalBillPluginZKItemControl_10","imc-sim-service",new Object[0]), rowShowIndex), 3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_tax_amount","taxamount");
                return false;
            }
        } else {
            // 商品行
            if (changeTaxAmount.compareTo(BigDecimal.ZERO) < 0 && "1".equals(billView.getModel().getValue("billproperties"))) {
                // 正数发票 商品行 金额不得小于 0
                billView.showTipNotification(String.format(ResManager.loadKDString("正数发票第%d行商品行含税金额不能小于0","OriginalBillPluginZKItemControl_11","imc-sim-service",new Object[0]), rowShowIndex), 3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_tax_amount","taxamount");
                return false;
            } else if (changeTaxAmount.compareTo(BigDecimal.ZERO) > 0 && "-1".equals(billView.getModel().getValue("billproperties"))) {
                // 负数发票 商品行 金额不得大于 0
                billView.showTipNotification(String.format(ResManager.loadKDString("负数发票第%d行商品行含税金额不能大于0","OriginalBillPluginZKItemControl_12","imc-sim-service",new Object[0]), rowShowIndex), 3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_tax_amount","taxamount");
                return false;
            } else if (isCETaxStyle(billView) && MathUtils.isZero(changeTaxAmount)) {
                // 差额征税下 商品明细行 不能为 0
                billView.showTipNotification(String.format(ResManager.loadKDString("差额征税第%d行商品行含税金额不能为0","OriginalBillPluginZKItemControl_13","imc-sim-service",new Object[0]), rowShowIndex), 3000);
                setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_tax_amount","taxamount");
                return false;
            } else if ("1".equals(billView.getModel().getValue("billproperties"))){
                // 蓝票情况
                DynamicObjectCollection originalBillItems = billView.getModel().getEntryEntity("sim_original_bill_item");
                // Returning on the last row also keeps the lookup at changeRowIndex + 1 within the
                // entry's row count.
                if(changeRowIndex == originalBillItems.getRowCount() -1){
                    return true;
                }
                Object nextRowType = billView.getModel().getValue("rowtype", changeRowIndex + 1);
                if("1".equals(nextRowType)){
                    if(MathUtils.isZero(changeTaxAmount)){
                        billView.showTipNotification(String.format(ResManager.loadKDString("第%d行商品行存在折扣行，含税金额不能为0","OriginalBillPluginZKItemControl_14","imc-sim-service",new Object[0]), rowShowIndex),3000);
                        setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_tax_amount","taxamount");
                        return false;
                    }
                    BigDecimal nextItemTaxAmount = (BigDecimal) billView.getModel().getValue("taxamount", changeRowIndex + 1);
                    // This check runs without normalRowCheck, so a product taxamount of 50
                    // followed by a discount of -50 is always rejected, since the sum 0 is not
                    // greater than zero.
                    if(changeTaxAmount.add(nextItemTaxAmount).compareTo(BigDecimal.ZERO) <=0){
                        billView.showTipNotification(String.format(ResManager.loadKDString("第%d行商品行含税金额不能小于折扣行含税金额","OriginalBillPluginZKItemControl_15","imc-sim-service",new Object[0]), rowShowIndex),3000);
                        setRowValueWithCache(abstractFormPlugin, billView,oldValue,changeRowIndex,"do_not_change_tax_amount","taxamount");
                        return false;
                    }
                }

            }
        }
        // Row types outside "1" and "2", bills with billproperties "-1" on the discount pairing,
        // and values meeting every rule all end here as accepted.
        return true;
    }


}
