/*
 * Recomputes rows and header fields of an original-bill form when the taxation style
 * (taxationstyle), the deduction or the tax of a discount row changes. changeZSFS dispatches on
 * the new style code. It then applies the switch, reverts it through setValueDoNotChangeZSFS, or
 * opens a confirmation when item rows would have to be cleared. The discount and deduction
 * routines treat row 0 as the discounted item and row 1 as its discount row. They wrap their row
 * writes in putCache/removeCache, so the do_not_change_* page-cache flags for rows 0 and 1 exist
 * only while those writes run. Each changed row is then passed to
 * updateRowSurplusAndCanCommitAmountNumTax from the base control.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 清单增加折扣或差额相关逻辑
 *
 */
public class OriginalBillPluginZSFSControl extends OriginalBillPluginBaseControl {

    /**
     * 不含税折扣
     *
     * @param view
     * @param index
     * @param taxRate
     * @param bzkTax
     */
    public static void changeZKTaxBHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal bzkTax) {
        // Stays null unless index is 0 and row 1 already holds a tax value; a null result means
        // nothing below is written.
        BigDecimal zkTax = null;
        if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero(bzkTax)) {
            // A discounted row with zero tax gives the discount row zero tax as well.
            zkTax = BigDecimal.ZERO;
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero((BigDecimal) view.getModel().getValue("tax", 1))) {
            // When the discount row's tax is still zero, its tax comes from the base helper
            // getZKItemTaxAmountByDeductionBHS instead of the clamp logic below.
            zkTax = getZKItemTaxAmountByDeductionBHS(view, taxRate, bzkTax);
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null) {
            BigDecimal oldZkTax = (BigDecimal) view.getModel().getValue("tax", 1);
            //原折扣税额 + 被折扣税额 < 0 时，折扣税额 = -被折扣税额
            if (bzkTax.add(oldZkTax).compareTo(BigDecimal.ZERO) < 0) {
                zkTax = bzkTax.negate();
            } else {
                //折扣金额
                BigDecimal zkAmount = (BigDecimal) view.getModel().getValue("amount", 1);
                //折扣税额=折扣金额*税率
                zkTax = zkAmount.multiply(taxRate);
                //折扣税额 + 被折扣税额 < 0
                if (zkTax.add(bzkTax).compareTo(BigDecimal.ZERO) < 0) {
                    // The product above is not rounded. Example: discount amount -100 at rate 0.13
                    // gives -13. With discounted tax 10 the sum is -3, so the discount tax becomes
                    // -10 and the two rows net to zero tax.
                    zkTax = bzkTax.negate();
                }
            }
        }
        if (zkTax != null) {
            // Row 1 keeps its amount, and its taxamount is rebuilt as amount plus the new tax; for
            // example, -100 and -10 give -110.
            BigDecimal zkAmount = (BigDecimal) view.getModel().getValue("amount", 1);
            //折扣金额 + 折扣税额
            BigDecimal zkTaxAmount = zkAmount.add(zkTax);
            // Flags for both rows are raised before the two setValue calls and removed right after
            // them, so only these writes run while the flags exist.
            putCache(formPlugin, 0);
            putCache(formPlugin, 1);
            view.getModel().setValue("taxamount", zkTaxAmount, 1);
            view.getModel().setValue("tax", zkTax, 1);
            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);
            // The surplus update for row 1 gets zero as quantity, together with the amount and tax
            // just written.
            updateRowSurplusAndCanCommitAmountNumTax(view, BigDecimal.ZERO, zkAmount, zkTax, 1);
        }
    }

    /**
     * 含税折扣
     *
     * @param view
     * @param index
     * @param taxRate
     * @param bzkTax
     */
    public static void changeZKTaxHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal bzkTax) {
        // Same branch structure as the tax-exclusive variant, but here row 1's taxamount stays
        // fixed and its amount is derived from it.
        BigDecimal zkTax = null;
        if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero(bzkTax)) {
            zkTax = BigDecimal.ZERO;
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero((BigDecimal) view.getModel().getValue("tax", 1))) {
            // A discount row whose tax is still zero gets its tax from the base helper
            // getZKItemTaxAmountByDeductionHS.
            zkTax = getZKItemTaxAmountByDeductionHS(view, taxRate, bzkTax);
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null) {
            BigDecimal oldZkTax = (BigDecimal) view.getModel().getValue("tax", 1);
            //原折扣税额 + 被折扣税额 < 0 时，折扣税额 = -被折扣税额
            if (bzkTax.add(oldZkTax).compareTo(BigDecimal.ZERO) < 0) {
                zkTax = bzkTax.negate();
            } else {
                // Tax is split out of the tax-inclusive discount. For example, -113 at 0.13
                // divides to -100.00 (two decimals, HALF_UP), leaving -13.00 tax; the clamp below
                // still applies.
                BigDecimal zkTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", 1);
                //折扣不含税金额
                BigDecimal amount = zkTaxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                //折扣税额
                zkTax = zkTaxAmount.subtract(amount);
                //折扣税额 + 被折扣税额 < 0
                if (zkTax.add(bzkTax).compareTo(BigDecimal.ZERO) < 0) {
                    zkTax = bzkTax.negate();
                }

            }
        }
        if (zkTax != null) {
            //折扣含税金额
            BigDecimal zkTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", 1);

            // Amount is taxamount minus tax, so the two always add back to the unchanged
            // taxamount; for example, -113 with a clamped tax of -10 gives amount -103.
            BigDecimal zkAmount = zkTaxAmount.subtract(zkTax);
            putCache(formPlugin, 0);
            putCache(formPlugin, 1);
            view.getModel().setValue("amount", zkAmount, 1);
            view.getModel().setValue("tax", zkTax, 1);
            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);
            updateRowSurplusAndCanCommitAmountNumTax(view, BigDecimal.ZERO, zkAmount, zkTax, 1);
        }
    }

    public static boolean checkDeduction(IFormView view, BigDecimal taxAmount) {
        // Fails only under a difference-style taxation, for a nonzero amount whose magnitude is
        // below the header deduction. Signs are ignored: 80 against a deduction of 100 fails,
        // while 0 or 120 pass.
        if (isCETaxStyle(view)
                && BigDecimal.ZERO.compareTo(taxAmount) != 0
                && taxAmount.abs().compareTo(((BigDecimal) view.getModel().getValue("deduction")).abs()) < 0) {
            view.showTipNotification(ResManager.loadKDString("差额征税，明细金额不能小于扣除额", "OriginalBillPluginZSFSControl_0", "imc-sim-service", new Object[]{}), 3000);
            return false;
        }
        return true;
    }

    public static void changeZSFS(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue) {
        // The previous style stays in the page cache. It is removed again only on the failed
        // difference-levy path, so it is still present while any confirmation opened below is
        // pending.
        formPlugin.getView().getPageCache().put("oldZSFS", String.valueOf(oldValue));
        // reductiontaxtype is hidden for every style and shown again only under style 3. Its value
        // is cleared for other styles on bills whose billproperties is 1.
        view.setVisible(Boolean.FALSE, "reductiontaxtype");
        if (!"3".equals(newValue) && view.getModel().getValue("billproperties").equals("1"))
            view.getModel().setValue("reductiontaxtype", null);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("sim_original_bill_item");
        switch (String.valueOf(newValue)) {
            case "0": // 普通征税
                // Leaving style 3 with existing rows needs the user's consent, so nothing changes
                // yet and the confirmation is tagged ZSFS_NORMAL. Without rows, or when coming
                // from any other style, the switch is applied at once.
                if ("3".equals(oldValue) && entryEntity.size() > 0) {
                    // 切换为普通征税, 需要清空明细
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空明细数据,是否继续操作？", "OriginalBillPluginZSFSControl_1", "imc-sim-service", new Object[]{}), "ZSFS_NORMAL");
                    return;
                }
                // 切换为普通征税
                change2Normal(formPlugin, oldValue);
                break;

            case "1": // 减按计征
                Object invoiceType = view.getModel().getValue("invoicetype");
                // 校验发票票种，专票不能减按计征
                if (InvoiceUtils.isSpecialInvoice(String.valueOf(invoiceType))) {
                    // For special invoice types the style field is put back to oldValue and the
                    // switch is abandoned.
                    setValueDoNotChangeZSFS(formPlugin, oldValue);
                    view.showTipNotification(ResManager.loadKDString("专票不能减按计征", "OriginalBillPluginZSFSControl_2", "imc-sim-service", new Object[]{}));
                    return;
                }
                // Accepting style 1 strips the earlier difference-levy remark and clears all item
                // rows and totals.
                changeInvoiceRemarkByDeduction(view);
                break;
            case "2": // 差额征税
            case "01": // 差额征税
            case "02": // 差额征税
                // Codes 2, 01 and 02 are handled alike. If the rows fail checkDifferenceLevy, the
                // style is reverted and the cached old style dropped, since no confirmation
                // follows.
                if (!checkDifferenceLevy(view)) {
                    setValueDoNotChangeZSFS(formPlugin, oldValue);
                    formPlugin.getView().getPageCache().remove("oldZSFS");
                    return;
                }
                // Rows of rowtype 1 are not counted, so one ordinary row plus rows of rowtype 1
                // passes without confirmation. Two or more other rows need the
                // ZSFS_DIFFERENCE_LEVY confirmation.
                if (entryEntity.stream().filter(entry -> !"1".equals(entry.getString("rowtype"))).count() > 1) {
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空明细数据,是否继续操作？", "OriginalBillPluginZSFSControl_1", "imc-sim-service", new Object[]{}), "ZSFS_DIFFERENCE_LEVY");
                    return;
                }
                // 切换为差额征税
                view.setEnable(Boolean.FALSE, "taxadjust");

                IDataModel model = view.getModel();
                // The deduction restarts at zero and the remark and deductions entry are emptied,
                // so a new deduction is entered from a blank state.
                model.setValue("deduction", 0);
                model.setValue("invoiceremark", null);
                model.deleteEntryData("deductions");

                break;

            case "3": // 减征扣除
                // Entering style 3 from another style with rows present requires the
                // ZSFS_REDUCED_TAX confirmation; re-selecting 3 does not.
                if (!"3".equals(oldValue) && entryEntity.size() > 0) {
                    // 切换为减征扣除, 需要清空明细
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空明细数据,是否继续操作？", "OriginalBillPluginZSFSControl_1", "imc-sim-service", new Object[]{}), "ZSFS_REDUCED_TAX");
                    return;
                }
                String salertaxno = (String) view.getModel().getValue("salertaxno");
                // The reduction type selector is shown only when EnterpriseHelper.isLqptChannel is
                // false for the seller tax number.
                if (!EnterpriseHelper.isLqptChannel(salertaxno)) {
                    view.setVisible(Boolean.TRUE, "reductiontaxtype");
                }

                view.getModel().setValue("specialtype", "00");
                break;

            default:
                break;
        }
    }

    public static void changeInvoiceRemarkByDeduction(IFormView view) {
        Object deduction = view.getModel().getValue("deduction");
        // 清除掉之前的差额说明
        if (BigDecimal.ZERO.compareTo((BigDecimal) deduction) != 0) {
            // The fragment to remove is rebuilt from the current deduction's toString, so it
            // matches only a remark written with the same scale; a deduction of 50.00 matches a
            // fragment containing 50.00.
            String deductionRemark = String.format("差额征税：%s。", deduction);
            // String.valueOf turns a missing remark into the text null, which cannot contain the
            // fragment, so nothing is replaced.
            String invoiceRemark = String.valueOf(view.getModel().getValue("invoiceremark"));
            if (invoiceRemark.contains(deductionRemark)) {
                view.getModel().setValue("invoiceremark", invoiceRemark.replace(deductionRemark, ""));
            }
        }
        // Item rows and totals are dropped after the remark edit; taxadjust is then enabled unless
        // the style is 2.
        deleteBillOriginalItem(view);
        view.setEnable(!"2".equals(view.getModel().getValue("taxationstyle")), "taxadjust");

    }

    public static void change2Normal(AbstractFormPlugin formPlugin, Object oldValue) {
        IFormView view = formPlugin.getView();
        IDataModel model = view.getModel();
        // Deduction data is reset first, whether or not rows exist.
        model.setValue("deduction", 0);
        model.setValue("invoiceremark", null);
        model.deleteEntryData("deductions");
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // With no rows there is nothing to recompute, so only taxadjust is re-enabled.
        if (items.isEmpty()) {
            view.setEnable(Boolean.TRUE, "taxadjust");
            return;
        }
        // 重新计算清单
        model.beginInit();
        // Rows are rewritten between beginInit and endInit, and the grid is refreshed once with
        // updateView at the end.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // 金额是0 或空
            if (MathUtils.isZero(item.getBigDecimal("amount"))) {
                continue;
            }
            BigDecimal num = item.getBigDecimal("num");
            BigDecimal taxRate = item.getBigDecimal("taxrate");
            BigDecimal amount;
            BigDecimal tax;
            if ("1".equals(model.getValue("hsbz"))) {
                // Tax-inclusive mode keeps taxamount and derives amount; for example, 113 at 0.13
                // gives amount 100.00 and tax 13.00.
                BigDecimal taxAmount = item.getBigDecimal("taxamount");
                // 不含税金额：含税金额/（1+税率）
                amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                // 金额的税额：含税金额-金额
                tax = taxAmount.subtract(amount);
                model.setValue("amount", amount, i);//金额
                // Unit price is recomputed only when the row already has a tax-inclusive unit
                // price and a nonzero quantity.
                if (!MathUtils.isZero(item.getBigDecimal("taxunitprice")) && !MathUtils.isZero(item.getBigDecimal("num"))) {
                    //不含税单价=金额/数量。
                    BigDecimal unitPrice = UnitPriceHelper.calcPriceOrNum(amount, item.getBigDecimal("num"));
                    model.setValue("unitprice", unitPrice, i);//不含税单价
                }
                //含税金额不变

            } else {
                // Tax-exclusive mode keeps amount and adds the unrounded amount times rate; for
                // example, 100 at 0.06 gives tax 6.00 and taxamount 106.00.
                amount = item.getBigDecimal("amount");
                tax = amount.multiply(taxRate);
                BigDecimal taxAmount = item.getBigDecimal("amount").add(tax);
                model.setValue("taxamount", taxAmount, i);//含税金额
                // The tax-inclusive unit price is refreshed only for rows that already carry a
                // unit price and a nonzero quantity.
                if (!MathUtils.isZero(item.getBigDecimal("unitprice")) && !MathUtils.isZero(item.getBigDecimal("num"))) {
                    //含税单价=含税金额/数量。
                    BigDecimal taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, item.getBigDecimal("num"));
                    model.setValue("taxunitprice", taxUnitPrice, i);//含税单价
                }
                //金额不变
            }
            // Tax is written in both modes. The row's surplus and committable figures then follow
            // from num, amount and the new tax.
            model.setValue("tax", tax, i);
            updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, i);
        }
        // taxadjust ends enabled after a recalculation, the same as on the empty-row path.
        view.setEnable(Boolean.TRUE, "taxadjust");
        model.endInit();
        view.updateView("sim_original_bill_item");
    }

    public static void deleteBillOriginalItem(IFormView view) {
        IDataModel model = view.getModel();
        // Clears every item row and zeroes the header totals and surpluses, so the bill has to be
        // refilled.
        model.deleteEntryData("sim_original_bill_item");
        model.setValue("oldtotalamount", BigDecimal.ZERO);
        model.setValue("invoiceamount", BigDecimal.ZERO);
        model.setValue("totalamount", BigDecimal.ZERO);
        model.setValue("totaltax", BigDecimal.ZERO);
        model.setValue("surplusamount", BigDecimal.ZERO);
        model.setValue("surplusamount", BigDecimal.ZERO);
        model.setValue("surplustax", BigDecimal.ZERO);
    }

    public static boolean checkDifferenceLevy(IFormView view) {
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // Only the second row is inspected. A bill with one row, or whose second row has rowtype
        // 1, passes; any other second row fails with a tip.
        if (items.size() > 1 && !"1".equals(items.get(1).getString("rowtype"))) {
            view.showTipNotification(ResManager.loadKDString("差额征税只支持一行商品明细", "OriginalBillPluginZSFSControl_3", "imc-sim-service", new Object[]{}), 3000);
            return false;
        }
        return true;
    }

    private static void setValueDoNotChangeZSFS(AbstractFormPlugin formPlugin, Object oldValue) {
        // The revert is written inside beginInit/endInit so it is not handled as a new style edit,
        // and updateView then shows the restored value.
        formPlugin.getView().getModel().beginInit();
        formPlugin.getView().getModel().setValue("taxationstyle", oldValue);
        formPlugin.getView().getModel().endInit();
        formPlugin.getView().updateView("taxationstyle");
    }

    /**
     * 差额扣除
     *
     * @param view
     */
    public static boolean editDeduction(AbstractFormPlugin formPlugin, IFormView view, BigDecimal newValue, BigDecimal oldValue) {
        // Deductions apply only under a difference-style taxation; otherwise nothing changes and
        // false is returned.
        if (!isCETaxStyle(view)) {
            return false;
        }
        IDataModel model = formPlugin.getView().getModel();
        Object billProperty = model.getValue("billproperties");
        // A bill with billproperties -1 rejects a positive deduction, and any other bill rejects a
        // negative one. Either way the deduction is reset to zero.
        if ("-1".equals(billProperty)) {
            if (BigDecimalUtil.greaterZero(newValue)) {
                view.showErrorNotification(ResManager.loadKDString("负数单据扣除额不能大于0", "OriginalBillPluginZSFSControl_4", "imc-sim-service", new Object[]{}));
                model.setValue("deduction", BigDecimal.ZERO);
                return false;
            }
        } else {
            if (BigDecimalUtil.lessZero(newValue)) {
                view.showErrorNotification(ResManager.loadKDString("正数单据扣除额不能小于0", "OriginalBillPluginZSFSControl_5", "imc-sim-service", new Object[]{}));
                model.setValue("deduction", BigDecimal.ZERO);
                return false;
            }
        }
        // The value is forced to the bill's sign: billproperties 1 keeps it positive and
        // everything else makes it negative. So 50 or -50 become 50 on a bill of type 1 and -50 on
        // one of type -1; zero stays zero.
        if ("1".equals(view.getModel().getValue("billproperties"))) {
            newValue = newValue.abs();
        } else {
            newValue = new BigDecimal("-" + newValue.abs());
        }

        //单据明细
        DynamicObjectCollection goodsItems = view.getModel().getEntryEntity("sim_original_bill_item");

        //总含税金额
        BigDecimal billTaxAmount = (BigDecimal) view.getModel().getValue("totalamount");
        // The total read above, taken before any row is recalculated, decides the result: true
        // only when rows exist and that total is nonzero.
        if (goodsItems.size() > 0) {
            BigDecimal itemAmount;
            //校验
            if ("0".equals(view.getModel().getValue("hsbz"))) {
                //不含税
                itemAmount = (BigDecimal) goodsItems.get(0).get("amount");
            } else {
                //含税
                itemAmount = (BigDecimal) goodsItems.get(0).get("taxamount");
            }

            // The check uses row 0 and the deduction stored in the model, not the normalised
            // newValue. A nonzero row amount below the deduction (80 against 100) restores
            // oldValue; a zero row amount passes.
            if (itemAmount.abs().compareTo(((BigDecimal) view.getModel().getValue("deduction")).abs()) < 0 && !MathUtils.isZero(itemAmount)) {
                view.showTipNotification(ResManager.loadKDString("差额征税，明细金额不能小于扣除额", "OriginalBillPluginZSFSControl_0", "imc-sim-service", new Object[]{}), 3000);
                view.getModel().setValue("deduction", oldValue);
                return false;
            }
            // Flags cover rows 0 and 1 only, while the loop below visits every row.
            putCache(formPlugin, 0);
            putCache(formPlugin, 1);

            for (int i = 0; i < goodsItems.size(); i++) {
                DynamicObject item = goodsItems.get(i);
                BigDecimal taxRate = item.getBigDecimal("taxrate");
                BigDecimal taxAmount = item.getBigDecimal("taxamount");
                BigDecimal amount = item.getBigDecimal("amount");
                BigDecimal num = item.getBigDecimal("num");
                BigDecimal tax;
                //判断含税还是不含税
                if ("1".equals(view.getModel().getValue("hsbz"))) {
                    //含税：更新某一笔明细不含税金额、不含税单价
                    tax = updateDeductionTaxHS(view, i, taxAmount, taxRate);

                    // In tax-inclusive mode the base helper updateDeductionTaxHS supplies the tax,
                    // and amount becomes taxamount minus that tax at two decimals.
                    amount = taxAmount.subtract(tax).setScale(2, RoundingMode.HALF_UP);
                    //自行计算
                    view.getModel().setValue("amount", amount, i);
                    //不含税单价
                    if (!MathUtils.isZero(num) && !MathUtils.isZero(item.getBigDecimal("unitprice"))) {
                        //不含税单价：由当前的不含税金额和数量算出
                        BigDecimal unitPrice = UnitPriceHelper.calcPriceOrNum(amount, num);
                        // The unit price is refreshed only for rows with a quantity that already
                        // carry one, and is written through setRowValueWithCache with the
                        // do_not_change_unit_price key.
                        setRowValueWithCache(formPlugin, view, unitPrice, i, "do_not_change_unit_price", "unitprice");
                    }
                } else {
                    //不含税：更新某一笔明细含税金额、含税单价
                    tax = updateDeductionTaxBHS(view, i, taxRate, amount);
                    // 含税金额=不含税金额+该行不含税金额对应的下的税额
                    taxAmount = amount.add(tax).setScale(2, RoundingMode.HALF_UP);

                    // 自行计算
                    view.getModel().setValue("taxamount", taxAmount, i);

                    // 计算含税单价
                    if (!MathUtils.isZero(num) && !MathUtils.isZero(item.getBigDecimal("taxunitprice"))) {
                        // 由该行商品的含税金额/数量
                        BigDecimal taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, num);
                        // In tax-exclusive mode, taxamount is amount plus the tax from
                        // updateDeductionTaxBHS. The tax-inclusive unit price is refreshed only
                        // where one and a quantity already exist.
                        setRowValueWithCache(formPlugin, view, taxUnitPrice, i, "do_not_change_tax_unit_price", "taxunitprice");
                    }
                }
                // Tax is written last through the same cache-aware setter, before the row's
                // surplus figures are updated.
                setRowValueWithCache(formPlugin, view, tax, i, "do_not_change_tax", "tax");
                //更新发票明细剩余金额，可开票数据
                updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, i);
            }
            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);
            // The remark is built from the normalised, signed value.
            setDeductionRemark(view, newValue);
            return !MathUtils.isZero(billTaxAmount);
        } else {
            // Without rows the remark is still set, but false is returned.
            setDeductionRemark(view, newValue);
            return false;
        }
    }

    private static void setDeductionRemark(IFormView view, BigDecimal newValue) {
        // For all-electronic invoice types, the remark becomes the deduction rounded HALF_UP to
        // two decimals with trailing zeros stripped: 50.00 gives 50 and 12.345 gives 12.35. A null
        // or zero deduction leaves the remark as it is.
        String invoiceType = (String) view.getModel().getValue("invoicetype");
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            if (!MathUtils.isNullOrZero(newValue)) {
                view.getModel().setValue("invoiceremark", String.format("扣除额：%s。", newValue.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()));
            }
            return;
        }
        //总含税金额
        BigDecimal billTaxAmount = (BigDecimal) view.getModel().getValue("totalamount");
        // Other invoice types use RemarkTemplateHelper. It is passed 0 for billproperties 1 and 1
        // otherwise, plus the total, the deduction and the blue invoice code and number.
        Object billProperties = view.getModel().getValue("billproperties");
        String generateRemark = RemarkTemplateHelper.generateRemark("", "1".equals(billProperties) ? "0" : "1", 2, billTaxAmount, newValue, (String) view.getModel().getValue("blueinvoicecode"), (String) view.getModel().getValue("blueinvoiceno"));
        view.getModel().setValue("invoiceremark", generateRemark);
    }

    /**
     * Sets five flag keys, each suffixed with row i and holding 1. Every caller here pairs it with
     * removeCache for the same row once its writes are done.
     */
    private static void putCache(AbstractFormPlugin formPlugin, int i) {
        formPlugin.getPageCache().put("do_not_change_amount" + i, "1");
        formPlugin.getPageCache().put("do_not_change_unit_price" + i, "1");
        formPlugin.getPageCache().put("do_not_change_tax_amount" + i, "1");
        formPlugin.getPageCache().put("do_not_change_tax_unit_price" + i, "1");
        formPlugin.getPageCache().put("do_not_change_tax" + i, "1");
    }

    /**
     * Removes the same five keys that putCache wrote for row i.
     */
    private static void removeCache(AbstractFormPlugin formPlugin, int i) {
        formPlugin.getPageCache().remove("do_not_change_amount" + i);
        formPlugin.getPageCache().remove("do_not_change_unit_price" + i);
        formPlugin.getPageCache().remove("do_not_change_tax_amount" + i);
        formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + i);
        formPlugin.getPageCache().remove("do_not_change_tax" + i);
    }
}
