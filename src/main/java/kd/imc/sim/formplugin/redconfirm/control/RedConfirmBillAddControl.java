/*
 * Recalculates the linked money fields of one detail row of a red confirmation bill when the user
 * edits quantity, amount, unit price, tax rate, tax-inclusive amount or tax-inclusive unit price,
 * or picks a goods record, and then re-totals the header. Each edit method makes its writes
 * between the model's beginInit and endInit, derives the other fields from the edited one using
 * amount × (1 + rate) = tax-inclusive amount, refreshes the row through updateField and re-sums
 * the header through countHeadAmount. An edit that would make a quantity, amount or tax-inclusive
 * amount positive, or a unit price negative, is rejected and the old value is written back. Amount
 * edits are also checked against the remaining red-offset amount of the original blue invoice row,
 * loaded from sim_vatinvoice. editGoodsId fills the row from the chosen goods and hands its price
 * to editUnitPrice or editTaxUnitPrice, while checkZZSTSGLNotNull is a separate check over all
 * rows.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

/**
 * 电子红字确认单的editEntry事件拦截器控制层
 *
 */
public class RedConfirmBillAddControl {

    /**
     * Handles a new quantity on row editIndex: zero clears both unit prices, positive is refused,
     * and negative fills amounts or prices from whichever side is known. The tax, amount and
     * tax-inclusive amount are then reconciled in one shared step at the end.
     */
    public static void editNum(AbstractFormPlugin addPLugin, int editIndex, BigDecimal newNum, BigDecimal oldValue) {
        // Init mode is opened before any read, so the setValue calls below do not re-enter
        // field-change handling, and the finally block always closes it.
        addPLugin.getView().getModel().beginInit();
        IFormView iFormView = addPLugin.getView();
        try {
            boolean saleApplicant;
            BigDecimal itemTaxAmount, itemAmount;
            Object applicant = iFormView.getModel().getValue("applicant");
            // For a seller-side applicant, the shared step below does not overwrite the unit
            // prices it could derive.
            saleApplicant = RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant);
            BigDecimal taxUnitPrice = (BigDecimal) iFormView.getModel().getValue("taxunitprice", editIndex);
            BigDecimal unitPrice = (BigDecimal) iFormView.getModel().getValue("unitprice", editIndex);
            // hsbz is read from the header, not the row, so every row follows the bill's
            // tax-inclusive flag; "1" selects the tax-inclusive branch.
            Object hsbz = iFormView.getModel().getValue("hsbz");
            // num为0，单价全部置0
            if (BigDecimalUtil.compareZero(newNum)) {
                // This return still passes through finally, so endInit runs, but the row refresh
                // and header totals after the try block are skipped.
                iFormView.getModel().setValue("taxunitprice", BigDecimal.ZERO, editIndex);
                iFormView.getModel().setValue("unitprice", BigDecimal.ZERO, editIndex);
                return;
            }
            // num > 0
            if (BigDecimalUtil.greaterZero(newNum)) {
                addPLugin.getView()
                        .showTipNotification(ResManager.loadKDString("红字确认单数量不能大于0", "RedConfirmBillAddControl_0",
                                "imc-sim-service", new Object[0]), 3000);
                // The previous quantity is written back so the row keeps its last valid,
                // non-positive value.
                iFormView.getModel().setValue("num", oldValue, editIndex);
                return;
            }
            // Both locals start at zero so the shared step after the branches treats an amount not
            // touched by a branch as missing and derives it from the other one.
            itemTaxAmount = BigDecimal.ZERO;
            itemAmount = BigDecimal.ZERO;
            // 含税价
            if ("1".equals(hsbz)) {
                // 含税单价为空，由含税金额和金额反算单价
                if (BigDecimalUtil.compareZero(taxUnitPrice)) {
                    // With no tax-inclusive unit price, the stored totals are kept and the prices
                    // are derived from them by dividing by the new quantity.
                    itemTaxAmount = (BigDecimal) iFormView.getModel().getValue("taxamount", editIndex);
                    itemAmount = (BigDecimal) iFormView.getModel().getValue("amount", editIndex);
                    // 含税金额有值则反算含税单价
                    if (!BigDecimalUtil.compareZero(itemTaxAmount)) {
                        // calcPriceOrNum divides the first argument by the second, so a
                        // tax-inclusive amount of -226 and a quantity of -2 give a tax-inclusive
                        // unit price of 113.
                        taxUnitPrice = UnitPriceHelper.calcPriceOrNum(itemTaxAmount, newNum);
                        iFormView.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                    }

                    if (!BigDecimalUtil.compareZero(itemAmount)) {
                        unitPrice = UnitPriceHelper.calcPriceOrNum(itemAmount, newNum);
                        iFormView.getModel().setValue("unitprice", unitPrice, editIndex);
                    }
                } else {
                    taxUnitPrice = (BigDecimal) iFormView.getModel().getValue("taxunitprice", editIndex);
                    unitPrice = (BigDecimal) iFormView.getModel().getValue("unitprice", editIndex);
                    // 由含税单价计算含税金额
                    itemTaxAmount = taxUnitPrice.multiply(newNum).setScale(2, RoundingMode.HALF_UP);
                    iFormView.getModel().setValue("taxamount", itemTaxAmount, editIndex);

                    if (!BigDecimalUtil.compareZero(unitPrice)) {
                        itemAmount = unitPrice.multiply(newNum).setScale(2, RoundingMode.HALF_UP);
                        iFormView.getModel().setValue("amount", itemAmount, editIndex);
                    }

                }
            } else {
                // 单价为空，由金额反算单价
                if (BigDecimalUtil.compareZero(unitPrice)) {
                    itemTaxAmount = (BigDecimal) iFormView.getModel().getValue("taxamount", editIndex);
                    itemAmount = (BigDecimal) iFormView.getModel().getValue("amount", editIndex);
                    // 含税金额有值则反算含税单价
                    if (!BigDecimalUtil.compareZero(itemTaxAmount)) {
                        taxUnitPrice = UnitPriceHelper.calcPriceOrNum(itemTaxAmount, newNum);
                        iFormView.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                    }
                    if (!BigDecimalUtil.compareZero(itemAmount)) {
                        unitPrice = UnitPriceHelper.calcPriceOrNum(itemAmount, newNum);
                        iFormView.getModel().setValue("unitprice", unitPrice, editIndex);
                    }
                } else {
                    // 不含税价行，由单价计算金额
                    unitPrice = (BigDecimal) iFormView.getModel().getValue("unitprice", editIndex);
                    // On a price-exclusive row with a known unit price, the amount is price ×
                    // quantity, for example 50 × -2 = -100.00. With rate 0.13 the tax is -13.00
                    // and the tax-inclusive amount is -113.00.
                    itemAmount = unitPrice.multiply(newNum).setScale(2, RoundingMode.HALF_UP);
                    iFormView.getModel().setValue("amount", itemAmount, editIndex);
                    String taxRate = (String) iFormView.getModel().getValue("taxrate", editIndex);
                    if (StringUtils.isNotBlank(taxRate)) {
                        BigDecimal tax = itemAmount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
                        itemTaxAmount = itemAmount.add(tax);
                        // 销方不算含税单价
                        if (!saleApplicant) {
                            // The tax-inclusive unit price is the unit price × (1 + rate), passed
                            // through UnitPriceHelper.getValue, so 50 at 0.13 becomes 56.5 before
                            // that call.
                            taxUnitPrice = UnitPriceHelper.getValue(unitPrice.multiply(BigDecimal.ONE.add(new BigDecimal(taxRate))));
                            iFormView.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                        }
                        iFormView.getModel().setValue("taxamount", itemTaxAmount, editIndex);
                        iFormView.getModel().setValue("tax", tax, editIndex);
                    }

                }

            }
            // The rate is read again here because the branch-local rate above exists only in one
            // branch; a blank rate leaves tax untouched.
            String taxRate = (String) iFormView.getModel().getValue("taxrate", editIndex);
            // 有税率时，依据金额和含税金额推算税额
            if (StringUtils.isNotBlank(taxRate)) {
                BigDecimal tax = BigDecimal.ZERO;
                if (!BigDecimalUtil.compareZero(itemTaxAmount) && !BigDecimalUtil.compareZero(itemAmount)) {
                    // When both totals are known, the tax is simply their difference, for example
                    // -226.00 - (-200.00) = -26.00.
                    tax = itemTaxAmount.subtract(itemAmount);
                }
                // 金额不为空并且含税金额为空则自动补充一个含税金额
                if (null != itemAmount && !BigDecimalUtil.compareZero(itemAmount)
                        && BigDecimalUtil.compareZero(itemTaxAmount)) {

                    // Only the amount is known, so the tax-inclusive amount is built forward from
                    // it and the tax-inclusive unit price is re-derived unless a seller is
                    // applying.
                    tax = itemAmount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
                    itemTaxAmount = tax.add(itemAmount);
                    iFormView.getModel().setValue("taxamount", itemTaxAmount, editIndex);
                    if (!saleApplicant) {
                        taxUnitPrice = UnitPriceHelper.calcPriceOrNum(itemTaxAmount, newNum);
                        iFormView.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                    }
                }
                // 含税金额不为空金额为空则反推一个金额
                if (BigDecimalUtil.compareZero(itemAmount) && !BigDecimalUtil.compareZero(itemTaxAmount)) {
                    // Only the tax-inclusive amount is known, so the amount is backed out at 2
                    // decimals, for example -226.00 / 1.13 = -200.00, giving a tax of -26.00.
                    itemAmount = itemTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 2, RoundingMode.HALF_UP);
                    tax = itemTaxAmount.subtract(itemAmount);
                    iFormView.getModel().setValue("amount", itemAmount, editIndex);
                    if (!saleApplicant) {
                        unitPrice = UnitPriceHelper.calcPriceOrNum(itemAmount, newNum);
                        iFormView.getModel().setValue("unitprice", unitPrice, editIndex);
                    }
                }
                // When neither total is known, the tax is written as zero.
                iFormView.getModel().setValue("tax", tax, editIndex);
            }
        } finally {
            // 打开表单更新事件
            iFormView.getModel().endInit();
        }
        // 更新指定字段试图
        updateField(addPLugin, editIndex, null);
        // 重新计算表头金额
        countHeadAmount(addPLugin);
    }

    /**
     * Handles a new amount excluding tax. Zero clears quantity, tax and tax-inclusive amount,
     * positive is refused, and a value beyond the blue invoice row's remaining red-offset amount
     * is refused. Otherwise the quantity is derived from the unit price and the tax from the rate.
     */
    public static void editAmount(AbstractFormPlugin addPLugin, int editIndex, BigDecimal newAmount, BigDecimal oldAmount) {
        IFormView iFormView = addPLugin.getView();
        iFormView.getModel().beginInit();

        try {
            // amount为0，num\tax\taxamount全部置0
            if (BigDecimalUtil.compareZero(newAmount)) {
                iFormView.getModel().setValue("num", BigDecimal.ZERO, editIndex);
                iFormView.getModel().setValue("tax", BigDecimal.ZERO, editIndex);
                iFormView.getModel().setValue("taxamount", BigDecimal.ZERO, editIndex);
                // Init mode is closed so the refresh and totals run normally, then reopened so the
                // endInit in finally stays balanced.
                iFormView.getModel().endInit();
                updateField(addPLugin, editIndex, null);
                countHeadAmount(addPLugin);
                iFormView.getModel().beginInit();
                return;
            }
            // amount > 0
            if (BigDecimalUtil.greaterZero(newAmount)) {
                addPLugin.getView()
                        .showTipNotification(ResManager.loadKDString("红字确认单明细金额不能大于0", "RedConfirmBillAddControl_1",
                                "imc-sim-service", new Object[0]), 3000);
                iFormView.getModel().setValue("amount", oldAmount, editIndex);
                return;
            }

            // 不能大于明细可用红冲金额相反数
            QFilter qFilter = new QFilter("items.id", "=", iFormView.getModel().getValue("originalinvoiceitemid", editIndex));
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "items.itemremainredamount", qFilter.toArray());
            if (blueInvoice != null) {
                DynamicObjectCollection items = blueInvoice.getDynamicObjectCollection("items");
                for (DynamicObject item : items) {
                    // The loaded invoice holds all of its rows, so only the row whose key matches
                    // this line's original item id is checked.
                    if (item.getPkValue().equals(iFormView.getModel().getValue("originalinvoiceitemid", editIndex))) {
                        BigDecimal itemRemainAmount = item.getBigDecimal("itemremainredamount");
                        // The new amount may not exceed the remaining amount in size: with 80
                        // remaining, -100 gives -20 and is refused, while -80 gives 0 and is
                        // accepted.
                        if (itemRemainAmount.add(newAmount).compareTo(BigDecimal.ZERO) < 0) {
                            addPLugin.getView()
                                    .showTipNotification(
                                            String.format(ResManager.loadKDString("第%d行红字确认单明细金额不能大于原蓝票明细剩余可红冲金额%s", "RedConfirmBillAddControl_7",
                                                            "imc-sim-service", new Object[0]), editIndex + 1,
                                                    itemRemainAmount.stripTrailingZeros().toPlainString()), 5000);
                            iFormView.getModel().setValue("amount", oldAmount, editIndex);
                            return;
                        }
                    }
                }
            }

            BigDecimal unitPrice = (BigDecimal) iFormView.getModel().getValue("unitprice", editIndex);
            if (!BigDecimalUtil.compareZero(unitPrice)) {
                // The quantity is derived as amount / unit price and is left unchanged when there
                // is no unit price.
                BigDecimal num = UnitPriceHelper.calcPriceOrNum(newAmount, unitPrice);
                iFormView.getModel().setValue("num", num, editIndex);
            }
            String taxRate = (String) iFormView.getModel().getValue("taxrate", editIndex);
            if (StringUtils.isNotBlank(taxRate)) {
                // The tax is amount × rate rounded half-up to 2 decimals, so -100 at 0.13 gives
                // -13.00 tax and -113.00 including tax.
                BigDecimal tax = newAmount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
                BigDecimal itemTaxAmount = newAmount.add(tax);
                iFormView.getModel().setValue("tax", tax, editIndex);
                iFormView.getModel().setValue("taxamount", itemTaxAmount, editIndex);
            }

        } finally {
            iFormView.getModel().endInit();
        }
        // 更新指定字段试图
        updateField(addPLugin, editIndex, null);
        // 重新计算表头金额
        countHeadAmount(addPLugin);
    }

    /**
     * Handles a new unit price excluding tax. Zero clears the tax-inclusive price and the
     * quantity, negative is refused, and otherwise the amounts follow from the quantity, or the
     * quantity follows from the stored amount.
     */
    public static void editUnitPrice(AbstractFormPlugin addPLugin, int editIndex, BigDecimal newUnitPrice, BigDecimal oldUnitPrice) {
        IFormView iFormView = addPLugin.getView();
        iFormView.getModel().beginInit();
        try {
            // unitprice为0，taxunitprice和num置0
            if (BigDecimalUtil.compareZero(newUnitPrice)) {
                iFormView.getModel().setValue("taxunitprice", BigDecimal.ZERO, editIndex);
                iFormView.getModel().setValue("num", BigDecimal.ZERO, editIndex);
                // As in editNum, this return runs endInit but skips the refresh and header totals.
                return;
            }
            if (BigDecimalUtil.lessZero(newUnitPrice)) {
                addPLugin.getView()
                        .showTipNotification(ResManager.loadKDString("明细单价不能小于0", "RedConfirmBillAddControl_2",
                                "imc-sim-service", new Object[0]), 3000);
                iFormView.getModel().setValue("unitprice", oldUnitPrice, editIndex);
                return;
            }
            BigDecimal num = (BigDecimal) iFormView.getModel().getValue("num", editIndex);
            String taxRate = (String) iFormView.getModel().getValue("taxrate", editIndex);
            if (!BigDecimalUtil.compareZero(num)) {
                // With quantity -2 and unit price 50 the amount is -100.00; the tax-related fields
                // change only when the row has a rate.
                BigDecimal itemAmount = newUnitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                if (StringUtils.isNotBlank(taxRate)) {
                    BigDecimal itemTax = itemAmount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal itemTaxAmount = itemTax.add(itemAmount);
                    // The tax-inclusive unit price is derived from the rounded tax-inclusive
                    // amount, not from price × (1 + rate), so it stays consistent with the stored
                    // totals.
                    BigDecimal taxUnitPrice = UnitPriceHelper.calcPriceOrNum(itemTaxAmount, num);
                    iFormView.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                    iFormView.getModel().setValue("taxamount", itemTaxAmount, editIndex);
                    iFormView.getModel().setValue("tax", itemTax, editIndex);
                }
                iFormView.getModel().setValue("amount", itemAmount, editIndex);

            } else {
                // 数量为空时由金额和单价推算数量
                BigDecimal itemAmount = (BigDecimal) iFormView.getModel().getValue("amount", editIndex);
                if (!BigDecimalUtil.compareZero(itemAmount)) {
                    // With no quantity, it is inferred as amount / unit price, for example -100 /
                    // 50 = -2.
                    num = UnitPriceHelper.calcPriceOrNum(itemAmount, newUnitPrice);
                    iFormView.getModel().setValue("num", num, editIndex);
                }
            }
        } finally {
            iFormView.getModel().endInit();
        }
        // 更新指定字段试图
        updateField(addPLugin, editIndex, null);
        // 重新计算表头金额
        countHeadAmount(addPLugin);
    }

    /**
     * Refreshes the given row's fields on the view. The fixed money and quantity fields are always
     * added to any caller-supplied set, and a caller's set is extended in place.
     */
    public static void updateField(AbstractFormPlugin addPLugin, int editIndex, Set<String> fields) {
        if (null == fields) {
            fields = new HashSet<>();
        }
        // Because the set is a HashSet, the repeated unitprice and any overlap with the caller's
        // fields are refreshed once each.
        Collections.addAll(fields, "tax", "unitprice", "amount", "taxamount", "taxunitprice", "unitprice", "num");
        for (String field : fields) {
            addPLugin.getView().updateView(field, editIndex);
        }
    }

    /**
     * Sums amount, tax and tax-inclusive amount over every row of the items entry into the header
     * fields invoiceamount, totaltax and totalamount, then refreshes those three fields.
     */
    public static void countHeadAmount(AbstractFormPlugin addPLugin) {

        IFormView iFormView = addPLugin.getView();
        iFormView.getModel().beginInit();
        DynamicObjectCollection itemList = iFormView.getModel().getEntryEntity("items");
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        // With no entry collection the header values are left as they are, but the views are still
        // refreshed below.
        if (null != itemList) {
            for (DynamicObject item : itemList) {
                invoiceAmount = invoiceAmount.add(item.getBigDecimal("amount"));
                totalTax = totalTax.add(item.getBigDecimal("tax"));
                // 直接算明细的总金额
                totalAmount = totalAmount.add(item.getBigDecimal("taxamount"));
            }
            iFormView.getModel().setValue("totaltax", totalTax);
            iFormView.getModel().setValue("totalamount", totalAmount);
            iFormView.getModel().setValue("invoiceamount", invoiceAmount);
        }
        // Init mode is closed here without try/finally, so an exception while summing would leave
        // it open.
        iFormView.getModel().endInit();
        addPLugin.getView().updateView("totaltax");
        addPLugin.getView().updateView("totalamount");
        addPLugin.getView().updateView("invoiceamount");
    }


    /**
     * Handles a new tax rate string such as "0.13". A tax-inclusive bill keeps the tax-inclusive
     * amount and backs out amount, tax and unit price; otherwise the amount is kept and tax,
     * tax-inclusive amount and tax-inclusive unit price follow.
     */
    public static void editTaxRate(AbstractFormPlugin addPLugin, int editIndex, String taxRate) {

        IFormView iFormView = addPLugin.getView();
        iFormView.getModel().beginInit();

        try {
            // A blank rate or a missing base amount returns inside try, so endInit runs but no
            // refresh or header totals happen.
            if (StringUtils.isBlank(taxRate)) {
                return;
            }
            // 含税行
            String hsbz = (String) iFormView.getModel().getValue("hsbz");
            if ("1".equals(hsbz)) {
                BigDecimal taxAmount = (BigDecimal) iFormView.getModel().getValue("taxamount", editIndex);
                if (BigDecimalUtil.compareZero(taxAmount)) {
                    return;
                }
                // itemAmount 表示不含税的金额
                BigDecimal itemAmount = taxAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 2, RoundingMode.HALF_UP);
                // Amount is the tax-inclusive amount / (1 + rate) at 2 decimals, so -113 at 0.13
                // gives -100.00, and the tax takes the remainder, -13.00.
                iFormView.getModel().setValue("amount", itemAmount, editIndex);
                BigDecimal itemTax = taxAmount.subtract(itemAmount);
                iFormView.getModel().setValue("tax", itemTax, editIndex);
                BigDecimal num = (BigDecimal) iFormView.getModel().getValue("num", editIndex);
                if (!BigDecimalUtil.compareZero(num)) {
                    BigDecimal unitPrice = UnitPriceHelper.calcPriceOrNum(itemAmount, num);
                    iFormView.getModel().setValue("unitprice", unitPrice, editIndex);

                }
            } else {
                // 未含税行 金额为空则不计算
                BigDecimal itemAmount = (BigDecimal) iFormView.getModel().getValue("amount", editIndex);
                if (!BigDecimalUtil.compareZero(itemAmount)) {
                    // Tax is amount × rate half-up at 2 decimals, and the tax-inclusive unit price
                    // is derived only when a quantity exists.
                    BigDecimal itemTax = itemAmount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal taxAmount = itemTax.add(itemAmount);
                    iFormView.getModel().setValue("taxamount", taxAmount, editIndex);
                    iFormView.getModel().setValue("tax", itemTax, editIndex);
                    BigDecimal num = (BigDecimal) iFormView.getModel().getValue("num", editIndex);
                    if (!BigDecimalUtil.compareZero(num)) {
                        BigDecimal taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, num);
                        iFormView.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                    }
                } else {
                    return;
                }
            }
        } finally {
            iFormView.getModel().endInit();
        }
        // 更新指定字段试图
        updateField(addPLugin, editIndex, null);
        // 重新计算表头金额
        countHeadAmount(addPLugin);
    }

    /**
     * Handles a new tax-inclusive amount. Zero clears quantity, tax and amount, and positive is
     * refused. Otherwise the quantity or tax-inclusive unit price is derived, and with a rate the
     * amount is backed out and checked against the blue invoice row's remaining red-offset amount.
     */
    public static void editTaxAmount(AbstractFormPlugin addPLugin, int editIndex, BigDecimal newTaxAmount, BigDecimal oldTaxAmount) {
        IFormView iFormView = addPLugin.getView();
        iFormView.getModel().beginInit();
        try {
            if (BigDecimalUtil.compareZero(newTaxAmount)) {
                iFormView.getModel().setValue("num", BigDecimal.ZERO, editIndex);
                iFormView.getModel().setValue("tax", BigDecimal.ZERO, editIndex);
                iFormView.getModel().setValue("amount", BigDecimal.ZERO, editIndex);
                iFormView.getModel().endInit();
                updateField(addPLugin, editIndex, null);
                countHeadAmount(addPLugin);
                // Reopens init mode after the refresh so the endInit in finally stays balanced, as
                // in editAmount.
                iFormView.getModel().beginInit();
                return;
            }
            if (BigDecimalUtil.greaterZero(newTaxAmount)) {
                addPLugin.getView()
                        .showTipNotification(ResManager.loadKDString("明细含税金额不能大于0", "RedConfirmBillAddControl_3", "imc-sim-service", new Object[0]), 3000);
                iFormView.getModel().setValue("taxamount", oldTaxAmount, editIndex);
                return;
            }
            BigDecimal taxUnitPrice = (BigDecimal) iFormView.getModel().getValue("taxunitprice", editIndex);
            BigDecimal num = (BigDecimal) iFormView.getModel().getValue("num", editIndex);
            // These originals are kept because quantity or tax-inclusive unit price may be
            // overwritten just below, before the remaining-amount check can reject the edit.
            BigDecimal oldNum = num;
            BigDecimal oldTaxUnitPrice = taxUnitPrice;
            // 含税单价有值时由含税金额算数量
            if (!BigDecimalUtil.compareZero(taxUnitPrice)) {
                // A known tax-inclusive unit price takes priority, so the quantity is recomputed;
                // the price is derived only when the price is zero and a quantity exists.
                num = UnitPriceHelper.calcPriceOrNum(newTaxAmount, taxUnitPrice);
                iFormView.getModel().setValue("num", num, editIndex);
            } else if (!BigDecimalUtil.compareZero(num)) {
                // 知道数量可以算含税单价
                taxUnitPrice = UnitPriceHelper.calcPriceOrNum(newTaxAmount, num);
                iFormView.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
            }
            // 通过含税金额算税额
            String taxRate = (String) iFormView.getModel().getValue("taxrate", editIndex);
            if (StringUtils.isNotBlank(taxRate)) {
                // itemAmount 表示不含税的金额
                BigDecimal itemAmount = newTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)),
                        20, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);

                // The amount used for the check is the tax-inclusive amount × 1/(1 + rate), with
                // the reciprocal held to 20 decimals and the product rounded to 2, for example
                // -113 × 1/1.13 = -100.00.
                QFilter qFilter = new QFilter("items.id", "=", iFormView.getModel().getValue("originalinvoiceitemid", editIndex));
                DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        "items.itemremainredamount", qFilter.toArray());
                if (blueInvoice != null) {
                    DynamicObjectCollection items = blueInvoice.getDynamicObjectCollection("items");
                    for (DynamicObject item : items) {
                        if (item.getPkValue().equals(iFormView.getModel().getValue("originalinvoiceitemid", editIndex))) {
                            BigDecimal itemRemainAmount = item.getBigDecimal("itemremainredamount");
                            // The same limit as in editAmount applies to the backed-out amount, so
                            // with 80 remaining an amount of -100.00 is refused.
                            if (itemRemainAmount.add(itemAmount).compareTo(BigDecimal.ZERO) < 0) {
                                addPLugin.getView()
                                        .showTipNotification(
                                                String.format(ResManager.loadKDString("第%d行红字确认单明细金额不能大于原蓝票明细剩余可红冲金额%s", "RedConfirmBillAddControl_7",
                                                                "imc-sim-service", new Object[0]), editIndex + 1,
                                                        itemRemainAmount.stripTrailingZeros().toPlainString()), 5000);
                                // All three fields touched by this call are restored, so a refused
                                // edit leaves the row as it was before.
                                iFormView.getModel().setValue("taxamount", oldTaxAmount, editIndex);
                                iFormView.getModel().setValue("num", oldNum, editIndex);
                                iFormView.getModel().setValue("taxunitprice", oldTaxUnitPrice, editIndex);
                                return;
                            }
                        }
                    }
                }

                // The tax is taken as the difference so amount + tax always equals the entered
                // tax-inclusive amount exactly.
                BigDecimal tax = newTaxAmount.subtract(itemAmount);
                iFormView.getModel().setValue("tax", tax, editIndex);
                iFormView.getModel().setValue("amount", itemAmount, editIndex);
            }
        } finally {
            iFormView.getModel().endInit();
        }
        // 更新指定字段试图
        updateField(addPLugin, editIndex, null);
        // 重新计算表头金额
        countHeadAmount(addPLugin);
    }

    /**
     * Handles a new tax-inclusive unit price. Zero clears quantity and unit price, and negative is
     * refused. Otherwise the amounts follow from the quantity, or the quantity and unit price
     * follow from the stored tax-inclusive amount.
     */
    public static void editTaxUnitPrice(AbstractFormPlugin addPLugin, int editIndex, BigDecimal newTaxUnitPrice, BigDecimal oldTaxUnitPrice) {
        IFormView iFormView = addPLugin.getView();
        iFormView.getModel().beginInit();
        try {
            if (BigDecimalUtil.compareZero(newTaxUnitPrice)) {
                iFormView.getModel().setValue("num", BigDecimal.ZERO, editIndex);
                iFormView.getModel().setValue("unitprice", BigDecimal.ZERO, editIndex);
                // This return, like the later one when no tax-inclusive amount exists, runs
                // endInit but skips the refresh and header totals.
                return;
            }
            if (BigDecimalUtil.lessZero(newTaxUnitPrice)) {
                addPLugin.getView().showTipNotification(ResManager.loadKDString("明细含税单价不能小于0", "RedConfirmBillAddControl_4", "imc-sim-service", new Object[0]), 3000);
                iFormView.getModel().setValue("taxunitprice", oldTaxUnitPrice, editIndex);
                return;
            }

            BigDecimal num = (BigDecimal) iFormView.getModel().getValue("num", editIndex);
            if (!BigDecimalUtil.compareZero(num)) {
                // The tax-inclusive amount is price × quantity as computed, with no setScale
                // applied here.
                BigDecimal itemTaxAmount = newTaxUnitPrice.multiply(num);
                iFormView.getModel().setValue("taxamount", itemTaxAmount, editIndex);
                String taxRate = (String) iFormView.getModel().getValue("taxrate", editIndex);
                if (StringUtils.isNotBlank(taxRate)) {
                    // With a tax-inclusive amount of -113 at 0.13, the amount is -100.00 and the
                    // tax -13.00; the unit price is then amount / quantity.
                    BigDecimal itemAmount = itemTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 2, RoundingMode.HALF_UP);
                    BigDecimal itemTax = itemTaxAmount.subtract(itemAmount);
                    BigDecimal unitPrice = UnitPriceHelper.calcPriceOrNum(itemAmount, num);
                    iFormView.getModel().setValue("amount", itemAmount, editIndex);
                    iFormView.getModel().setValue("tax", itemTax, editIndex);
                    iFormView.getModel().setValue("unitprice", unitPrice, editIndex);

                }
            } else {
                // 数量为空时由含税金额和含税单价推算数量
                BigDecimal itemTaxAmount = (BigDecimal) iFormView.getModel().getValue("taxamount", editIndex);
                if (!BigDecimalUtil.compareZero(itemTaxAmount)) {
                    // The quantity is inferred as tax-inclusive amount / tax-inclusive price, and
                    // the unit price is the stored amount divided by that quantity.
                    num = UnitPriceHelper.calcPriceOrNum(itemTaxAmount, newTaxUnitPrice);
                    BigDecimal itemAmount = (BigDecimal) iFormView.getModel().getValue("amount", editIndex);
                    BigDecimal itemPrice = UnitPriceHelper.calcPriceOrNum(itemAmount, num);
                    iFormView.getModel().setValue("num", num, editIndex);
                    iFormView.getModel().setValue("unitprice", itemPrice, editIndex);

                } else {
                    return;
                }
            }
        } finally {
            iFormView.getModel().endInit();
        }
        // 更新指定字段试图
        updateField(addPLugin, editIndex, null);
        // 重新计算表头金额
        countHeadAmount(addPLugin);
    }

    /**
     * Fills row selectRow after a goods F7 pick. It copies name, specification, unit, rate and tax
     * code, looks up the tax classification code, then routes the goods price through the
     * unit-price or tax-inclusive-price handler according to the two tax-inclusive flags.
     */
    public static void editGoodsId(AbstractFormPlugin plugin, AfterF7SelectEvent event, int selectRow) {
        IFormView view = plugin.getView();
        // A multi-row selection is refused with a business exception before anything is written.
        if (event.getListSelectedRowCollection().size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条内容", "RedConfirmBillAddControl_5",
                    "imc-sim-service", new Object[0]));
        }
        // The goods record is read from the row's goodsid value; an empty value leaves the row
        // unchanged.
        DynamicObject goodsInfo = (DynamicObject) view.getModel().getValue("goodsid", selectRow);
        if (goodsInfo == null) {
            return;
        }
        // The nested edit handlers called below open and close init mode themselves inside this
        // outer pair.
        view.getModel().beginInit();
        try {
            view.getModel().setValue("goodsname", goodsInfo.getString("name"), selectRow);
            view.getModel().setValue("specification", goodsInfo.getString("specifications"), selectRow);
            view.getModel().setValue("unit", goodsInfo.getString("unit"), selectRow);
            // 商品信息中填入的单价
            BigDecimal goodsInfoPrice = (BigDecimal) goodsInfo.get("price");
            // 商品的含税标志
            Object goodsHsbz = goodsInfo.get("isinclusive");
            //  单据指定的含税标志
            String hsbz = (String) view.getModel().getValue("hsbz");
            String taxRate = goodsInfo.getString("taxrate");
            view.getModel().setValue("taxrate", taxRate, selectRow);
            view.getModel().setValue("taxratecodeid", goodsInfo.get("taxcode"), selectRow);
            // 带出商品的商品编码
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCodeById(
                    DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.getDynamicObject("taxcode")));
            // A missing tax classification record aborts the pick; the exception passes through
            // finally, so endInit still runs.
            if (null == taxClassCode) {
                throw new KDBizException(ResManager.loadKDString("税收分类编码为汇总项或不存在",
                        "RedConfirmBillAddControl_6", "imc-sim-service", new Object[0]));
            }
            // The row's goods code is the mergecode of the tax classification record.
            view.getModel().setValue("goodscode", taxClassCode.get("mergecode"), selectRow);
            // 选数据的时候有单价再进行编辑，没有单价就不处理
            if (StringUtils.isNotBlank(goodsHsbz) && !BigDecimalUtil.compareZero(goodsInfoPrice)) {
                // 同价同行直接赋值相关单价和金额
                if ("1".equals(goodsHsbz) && "1".equals(hsbz)) {
                    // The goods price and the bill agree on tax-inclusive pricing, so the price is
                    // written as is and editTaxUnitPrice derives the rest. ZERO is what would be
                    // restored if the price were refused.
                    view.getModel().setValue("taxunitprice", goodsInfoPrice, selectRow);
                    editTaxUnitPrice(plugin, selectRow, goodsInfoPrice, BigDecimal.ZERO);
                    // 不含税单价不含税行
                } else if ("0".equals(goodsHsbz) && "0".equals(hsbz)) {
                    view.getModel().setValue("unitprice", goodsInfoPrice, selectRow);
                    editUnitPrice(plugin, selectRow, goodsInfoPrice, BigDecimal.ZERO);
                    // 不含税单价 == > 含税行
                } else if ("0".equals(goodsHsbz) && "1".equals(hsbz)) {
                    // 不含税单价先算出含税单价
                    if (StringUtils.isNotBlank(taxRate)) {
                        // The goods price excludes tax but the bill includes it, so the price is
                        // lifted by (1 + rate) first, for example 100 at 0.13 gives 113 before
                        // getValue.
                        BigDecimal taxUnitPrice = UnitPriceHelper.getValue(goodsInfoPrice.multiply(BigDecimal.ONE.add(new BigDecimal(taxRate))));
                        view.getModel().setValue("taxunitprice", taxUnitPrice, selectRow);
                        editTaxUnitPrice(plugin, selectRow, taxUnitPrice, BigDecimal.ZERO);
                    }
                    // 含税单价==>不含税行
                } else if (StringUtils.isNotBlank(taxRate)) {
                    // 含税单价先算出不含税单价
                    BigDecimal unitPrice = UnitPriceHelper.calcPriceOrNum(goodsInfoPrice, BigDecimal.ONE.add(new BigDecimal(taxRate)));
                    // Reached for any other flag pairing when a rate exists: the price is divided
                    // by (1 + rate), so 113 at 0.13 gives 100, and is then handled as a unit
                    // price.
                    view.getModel().setValue("unitprice", unitPrice, selectRow);
                    editUnitPrice(plugin, selectRow, unitPrice, BigDecimal.ZERO);
                }
            }
        } finally {
            view.getModel().endInit();
        }
        // The descriptive fields written here are refreshed along with the fixed money fields that
        // updateField always adds.
        Set<String> fields = new HashSet<>();
        Collections.addAll(fields, "goodscode", "taxratecodeid", "taxrate", "unit", "specification", "goodsname");
        updateField(plugin, selectRow, fields);
        countHeadAmount(plugin);
    }

    /**
     * 电子红字确认单，点击适用优惠政策 - 优惠政策内容不能为空
     */
    public static void checkZZSTSGLNotNull(DynamicObjectCollection items) {
        // Walks every row and stops at the first one whose preferential-policy flag taxpremark is
        // "1" while its policy content zzstsgl is empty.
        for (int i = 0; i < items.size(); i++) {
            String privilegeFlag = ((DynamicObject) items.get(i)).getString("taxpremark");
            String privilegeType = ((DynamicObject) items.get(i)).getString("zzstsgl");
            String rowtype = ((DynamicObject) items.get(i)).getString("rowtype");
            // Rows with an empty rowtype or rowtype "1", and rows that already have policy
            // content, are never checked.
            if (Handle.isEmpty(rowtype) || "1".equals(rowtype) || Handle.isNotEmpty(privilegeType)) {
                continue;
            }
            // Only the flag value "1" triggers the exception; any other non-empty flag passes.
            if (!Handle.isEmpty(privilegeFlag) && "1".equals(privilegeFlag)) {
                throw new KDBizException(ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空。", "RedConfirmBillAddDialogPlugin_18", "imc-sim-formplugin", new Object[0]));
            }
        }
    }
}
