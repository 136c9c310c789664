/*
 * Static helpers that a customs declaration bill form plugin calls when a field is edited. Each
 * public edit method first checks the new value; a rejected value is written back as the old
 * value, usually with a tip. Accepted values drive recalculation: row issue amount, price,
 * original-currency amount and unpushed amount, then header totals. Rate edits spread to every
 * header rate field whose currency matches. Changes to fee, miscellaneous or insurance amounts, or
 * to the issue rule, rerun calculateAllIssueAmount, which rebuilds every row. Bulk writes go
 * between beginInit and endInit, followed by explicit updateView calls.
 */
package kd.imc.sim.formplugin.bill.delclarationbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.declarationbill.helper.BgdHelper;

public class DeclarationFormControl {

    /**
     * Handles a change to the issue rule field named by propertyName, then passes on to the
     * three-argument overload that does the actual reload.
     */
    public static void editIssueRule(AbstractFormPlugin page, String propertyName, Object value, Object oldValue) {
        IFormView view = page.getView();
        // A cleared rule is refused: the old value goes back into the same property and a tip says
        // the rule cannot be empty.
        if (null == value) {
            view.getModel().setValue(propertyName, oldValue);
            view.showTipNotification("报关单开票规则不能为空");
            return;
        }
        //校验出口日期是否填写，如果没有填写，则提示
        Date ieDate = (Date) view.getModel().getValue("iedate");
        // Rates are looked up by export date in the overload, so a missing iedate also rolls back
        // the rule change.
        if (null == ieDate) {
            view.getModel().setValue(propertyName, oldValue);
            view.showTipNotification("请先选择出口日期");
            return;
        }


        // The argument order differs from this method's own: oldValue comes before value here,
        // matching the (page, oldValue, value) overload.
        editIssueRule(page, oldValue, value);
    }

    /**
     * Handles an edit of a row's issue price: issue amount = price × the quantity getIssueNum
     * picks from the row, then the row's original-currency and unpushed amounts and the header
     * totals follow.
     */
    public static void editIssuePrice(AbstractFormPlugin page, Object oldValue, Object newValue, int rowIndex) {
        IFormView view = page.getView();
        // The not_property_change key plus page id is put before the old price is written back and
        // removed right after, so any code checking that key can tell the write is a revert; the
        // same bracket appears in every edit method below.
        if (BigDecimalUtil.lessZero((BigDecimal) newValue)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("issueprice", oldValue, rowIndex);
            view.showTipNotification("单价不能小于0");
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }

        // 处理金额 金额 = 单价 * 数量
        BigDecimal dollarAmount = (BigDecimal) view.getModel().getValue("issuedolaramount", rowIndex);
        // If compareZero reports false for the row's foreign-currency issue amount, the price edit
        // is undone silently with no tip, so price edits only stick on rows where that amount is
        // zero.
        if (!BigDecimalUtil.compareZero(dollarAmount)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("issueprice", oldValue, rowIndex);
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }

        BigDecimal issuePrice = (BigDecimal) newValue;
        // 获取明细
        DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
        DynamicObject item = itemList.get(rowIndex);
        // 获取开票规则
        BgdConfig baseConfig = BgdHelper.getBaseConfig((DynamicObject) view.getModel().getValue("issuerule"));
        BigDecimal issueNum = BgdHelper.getIssueNum(item, baseConfig);
        // 统计表头开票金额
        view.getModel().beginInit();
        // Example: price 12.5 and quantity 8 give 100.00 once scaled to MONEY_ACCURACY with
        // HALF_UP.
        BigDecimal issueAmount = issuePrice.multiply(issueNum).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
        view.getModel().setValue("issueamount", issueAmount, rowIndex);

        BigDecimal dealExchangeRate = (BigDecimal) view.getModel().getValue("dealexchangerate");
        if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
            // The original-currency amount is the local amount divided by the deal rate, two
            // decimals: 100.00 / 6.5 = 15.38. When compareZero accepts the rate, the old
            // issueoriginamount stays.
            BigDecimal issueOriginalAmount = issueAmount.divide(dealExchangeRate, 2, RoundingMode.HALF_UP);
            view.getModel().setValue("issueoriginamount", issueOriginalAmount, rowIndex);
        }
        // The unpushed amount is recomputed with the same formula, so it always equals the new
        // issue amount for this row.
        view.getModel().setValue("unpushamount", issuePrice.multiply(issueNum).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP), rowIndex);
        view.getModel().endInit();
        // The three row fields written inside the init block are refreshed here, before the header
        // sum reads them.
        view.updateView("issueamount", rowIndex);
        view.updateView("issueoriginamount", rowIndex);
        view.updateView("unpushamount", rowIndex);
        // 计算表头金额
        countHeadAmount(page);
    }

    /**
     * 编辑金额时，表头随之变动
     *
     * @param page
     */
    private static void countHeadAmount(AbstractFormPlugin page) {
        // Rebuilds six header totals by summing the rows, so it has to run after any row write. An
        // empty entry gives zero for each total.
        IFormView view = page.getView();
        // 计算表头金额 = 明细累加
        DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
        BigDecimal totalIssueAmount = BigDecimal.ZERO;
        BigDecimal totalDealFromAmount = BigDecimal.ZERO;
        BigDecimal totalDealAmount = BigDecimal.ZERO;
        BigDecimal totalIssueDollarAmount = BigDecimal.ZERO;
        BigDecimal totalFromAmount = BigDecimal.ZERO;
        // Each row contributes issueamount, decltotal, deallocalamount, issuedolaramount and
        // issueoriginamount to the matching running total.
        for (int i = 0; i < itemList.size(); i++) {

            DynamicObject item = itemList.get(i);
            BigDecimal itemIssueAmount = item.getBigDecimal("issueamount");
            BigDecimal itemDealFromAmount = item.getBigDecimal("decltotal");
            BigDecimal itemDealAmount = item.getBigDecimal("deallocalamount");
            BigDecimal itemDollarAmount = item.getBigDecimal("issuedolaramount");
            BigDecimal itemFromAmount = item.getBigDecimal("issueoriginamount");

            totalIssueAmount = totalIssueAmount.add(itemIssueAmount);
            totalDealFromAmount = totalDealFromAmount.add(itemDealFromAmount);
            totalDealAmount = totalDealAmount.add(itemDealAmount);
            totalIssueDollarAmount = totalIssueDollarAmount.add(itemDollarAmount);
            totalFromAmount = totalFromAmount.add(itemFromAmount);
        }
        // 本币开票金额
        view.getModel().setValue("issuetotalamount", totalIssueAmount);
        // 未下推金额
        view.getModel().setValue("totalunpushamount", totalIssueAmount);
        // 总成交本币金额
        view.getModel().setValue("dealtotalamount", totalDealAmount);
        // 总成交原币金额
        view.getModel().setValue("dealtotalfromamount", totalDealFromAmount);
        // 总开票金额（原币）
        view.getModel().setValue("issuedollartotalamount", totalIssueDollarAmount);
        // 总开票金额(原始金额)
        view.getModel().setValue("issuefromamount", totalFromAmount);

        // These setValue calls are not inside beginInit, but the fields are still refreshed
        // explicitly in one batch.
        updateFields(page, "issuetotalamount", "totalunpushamount", "dealtotalamount", "dealtotalfromamount",
                "issuedollartotalamount", "issuefromamount");
    }

    /**
     * 编辑开票金额
     *
     * @param page     表单
     * @param oldValue 旧值
     * @param value    新值
     * @param rowIndex 当前行
     */
    public static void editIssueAmount(AbstractFormPlugin page, Object oldValue, Object value, int rowIndex) {
        // Handles an edit of a row's local issue amount: the price is derived back from the
        // amount, and the original-currency and unpushed amounts are reset from it.
        IFormView view = page.getView();
        // Only negative amounts are refused; zero passes this guard, although the tip text says
        // the amount must be greater than zero.
        if (BigDecimalUtil.lessZero((BigDecimal) value)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("issueamount", oldValue, rowIndex);
            view.showTipNotification("开票金额必须大于0");
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        //处理金额 金额 = 单价 * 数量
        BigDecimal dollarAmount = (BigDecimal) view.getModel().getValue("issuedolaramount", rowIndex);
        // As with the price edit, a row whose foreign-currency issue amount is not zero under
        // compareZero gets the old amount back without a tip.
        if (!BigDecimalUtil.compareZero(dollarAmount)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("issueamount", oldValue, rowIndex);
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        BigDecimal issueAmount = (BigDecimal) value;
        // 获取明细
        DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
        DynamicObject item = itemList.get(rowIndex);
        // Quantity comes from the same rule-based lookup as in editIssuePrice, so price × quantity
        // and amount stay consistent between the two edits.
        BgdConfig baseConfig = BgdHelper.getBaseConfig((DynamicObject) view.getModel().getValue("issuerule"));
        BigDecimal issueNum = BgdHelper.getIssueNum(item, baseConfig);
        // 币别
        DynamicObject tradeCurr = (DynamicObject) view.getModel().getValue("tradecurr");
        DynamicObject dollarCurr = (DynamicObject) view.getModel().getValue("dollar");
        BigDecimal dealExchangeRate = (BigDecimal) view.getModel().getValue("dealexchangerate");
        view.getModel().beginInit();
        // 币别相同，目的是手动修改过开票金额（原币），此时手工填写不会触发汇率转换，所以这里重新设置一下开票原币金额
        if (tradeCurr == dollarCurr && dollarAmount.compareTo(BigDecimal.ZERO) != 0) {
            view.getModel().setValue("issueoriginamount", dollarAmount, rowIndex);
        } else {
            // 币别不相同，需要金额转换
            BigDecimal originAmount = rateConverter(issueAmount, dealExchangeRate, false);
            view.getModel().setValue("issueoriginamount", originAmount, rowIndex);

        }
        // The price is derived from amount and quantity through calcPriceOrNum, the inverse of the
        // step in editIssuePrice.
        view.getModel().setValue("issueprice", UnitPriceHelper.calcPriceOrNum(issueAmount, issueNum), rowIndex);
        // 保持与开票金额值一致
        view.getModel().setValue("unpushamount", value, rowIndex);
        view.getModel().endInit();

        // Refreshes the row fields written while events were suppressed, then recalculates the
        // header totals from every row.
        view.updateView("issueprice", rowIndex);
        view.updateView("unpushamount", rowIndex);
        view.updateView("issueoriginamount", rowIndex);
        // 计算表头金额
        countHeadAmount(page);
    }

    /**
     * 刷新表单明细中 相关字段信息
     *
     * @param page   表单
     * @param items  明细
     * @param fields 字段值
     */
    public static void updateItemFields(AbstractFormPlugin page, DynamicObjectCollection items, String... fields) {
        // Refreshes every listed field on every row; with n rows and k fields this makes n × k
        // updateView calls.
        for (int i = 0; i < items.size(); i++) {
            for (String field : fields) {
                page.getView().updateView(field, i);
            }
        }
    }

    /**
     * 计算开票金额
     *
     * @param page
     */
    public static void calculateAllIssueAmount(AbstractFormPlugin page) {
        // Recomputes every row's deduction, local deal amount, issue amount, price, quantity and
        // original-currency amount from header fees and rates, then writes the header totals. It
        // is the common end point for fee, rate and rule changes.
        IFormView view = page.getView();
        // 获取开票配置信息
        BgdConfig baseConfig = BgdHelper.getBaseConfig((DynamicObject) view.getModel().getValue("issuerule"));
        // A non-blank issueway replaces the issue config taken from the rule, and both the RMB FOB
        // test and getIssueNum then see the replaced value.
        String value = (String) view.getModel().getValue("issueway");
        if (StringUtils.isNotBlank(value)) {
            // 替换更新货币的配置项
            baseConfig.setIssueConfig(value);
        }
        // The header values read below are unboxed with add, multiply and divide without null
        // checks, so fee, miscellaneous, insurance and the totals are expected to hold numbers.
        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        // 表头成交方式
        String transModeName = (String) view.getModel().getValue("transmodename");
        // 总成交原币金额
        BigDecimal totalFromAmount = (BigDecimal) view.getModel().getValue("dealtotalfromamount");
        // 运费金额
        BigDecimal feeAmount = (BigDecimal) view.getModel().getValue("feeamount");
        // 杂费
        BigDecimal otherAmount = (BigDecimal) view.getModel().getValue("otherlocalamount");
        // 保费
        BigDecimal insurAmount = (BigDecimal) view.getModel().getValue("insurlocalamount");
        // 美元汇率
        BigDecimal dollarExchangeRate = (BigDecimal) view.getModel().getValue("dollarexchangerate");
        // 成交汇率
        BigDecimal dealExchangeRate = (BigDecimal) view.getModel().getValue("dealexchangerate");
        // 美元币别
        DynamicObject dollarCurr = (DynamicObject) view.getModel().getValue("dollar");
        // 成交币别
        DynamicObject tradeCurr = (DynamicObject) view.getModel().getValue("tradecurr");
        // 杂费+运费
        BigDecimal feeAndOther = feeAmount.add(otherAmount);
        // 运杂保
        BigDecimal threeAmount = feeAmount.add(otherAmount).add(insurAmount);
        // 处理汇率
        int lastIndex = items.size() - 1;
        // 去除内含后的总金额
        BigDecimal lastTotalDeducAmount = BigDecimal.ZERO;
        // 应开票本币金额
        BigDecimal totalIssueLocalAmount = BigDecimal.ZERO;
        // 应开票原币金额
        BigDecimal totalOriginalIssueAmount = BigDecimal.ZERO;
        // 成交本币金额
        BigDecimal dealTotalRmbAmount = BigDecimal.ZERO;
        // Everything up to endInit is written without change events, so no per-field handler fires
        // in the middle of this recalculation.
        view.getModel().beginInit();
        // 币种不同，如果有外币金额，如果没有直接用本币

        boolean containsDollarAmount = false;
        // The first pass only decides whether any row has a foreign-currency issue amount. That
        // flag changes how the last row's deduction is computed in the second pass.
        for (int i = 0; i < items.size(); i++) {
            //判断明细是否有值
            DynamicObject item = (DynamicObject) items.get(i);
            BigDecimal dollarIssuedAmount = item.getBigDecimal("issuedolaramount");
            if (!BigDecimalUtil.compareZero(dollarIssuedAmount)) {
                //有美元金额
                containsDollarAmount = true;
            }
        }
        // The second pass handles one row per iteration, and the running totals for issue,
        // original and deal amounts are built in the same pass.
        for (int i = 0; i < items.size(); i++) {
            BigDecimal deducAmount = BigDecimal.ZERO;
            DynamicObject item = (DynamicObject) items.get(i);
            //先判断是否有美元金额
            BigDecimal dollarIssuedAmount = item.getBigDecimal("issuedolaramount");
            // If both the row's foreign amount and the header dollar rate are nonzero under
            // compareZero, the local issue amount is just foreign amount × dollar rate; no
            // deduction is computed or written for such a row.
            if (!BigDecimalUtil.compareZero(dollarIssuedAmount) && !BigDecimalUtil.compareZero(dollarExchangeRate)) {
                //只有外币币种，按照外币汇率转换
                BigDecimal issueAmount = rateConverter(dollarIssuedAmount, dollarExchangeRate, true);
                // This branch reads the quantity already stored in the row's issuenum rather than
                // recomputing it from the rule.
                BigDecimal issueNum = (BigDecimal) view.getModel().getValue("issuenum", i);
                view.getModel().setValue("issueamount", issueAmount, i);
                view.getModel().setValue("issueprice", UnitPriceHelper.calcPriceOrNum(issueAmount, issueNum), i);
                view.getModel().setValue("unpushamount", issueAmount, i);
            } else {
                //有人民币币种+外币币种 或 只有人民币币种
                BigDecimal issueNum = BgdHelper.getIssueNum(item, baseConfig);
                // decltotal is the row's deal amount in original currency and serves as its share
                // weight when header fees are split across rows.
                BigDecimal dealTotalFromAmount = item.getBigDecimal("decltotal");
                // 计算内含的杂费、运费 D=前序段运费+杂费+保费 E=后续段运费+杂费+保费
                if (!BgdHelper.isRmbFobWay(baseConfig.getIssueConfig(), transModeName)) {
                    // 校验 CIF、C&F 是否为 FOB 来处理

                    if ("C&F".equals(transModeName)) {
                        // 后续段运输杂费
                        // 公式： 成交金额 / 总成交原币金额 * 运费
                        if (i != lastIndex) {
                            // The C&F share uses fee plus miscellaneous. Example: fees 120 and
                            // header total 1000 give a row with decltotal 300 a deduction of 300 ×
                            // 120 / 1000 = 36.00. A header total of zero would make divide throw
                            // ArithmeticException.
                            deducAmount = dealTotalFromAmount.multiply(feeAndOther).divide(totalFromAmount, 2, RoundingMode.HALF_UP);
                            // 记录前面累计内含的保费
                            lastTotalDeducAmount = lastTotalDeducAmount.add(deducAmount);
                        } else {
                            // When some row has a foreign amount, the last row also gets a plain
                            // proportional share, because foreign rows take no part in the running
                            // total.
                            if (containsDollarAmount) {
                                deducAmount = dealTotalFromAmount.multiply(feeAndOther).divide(totalFromAmount, 2, RoundingMode.HALF_UP);
                            } else {
                                // Otherwise the last row gets what is left after the earlier
                                // shares, so rounding cannot leave a gap: with 120 in fees and
                                // 36.00 already taken, the last row gets 84.00.
                                deducAmount = feeAndOther.subtract(lastTotalDeducAmount);
                            }
                            // 计算最后一条的保费，最后一条 = 筛选条件的保费 - 前面几条累计内含的保费
                        }
                    } else if ("CIF".equals(transModeName)) {
                        // 前序段运输杂费保费
                        // 到中国口岸之前之间的运费+杂费+保费
                        if (i != lastIndex) {
                            // CIF uses the same split, but over fee + miscellaneous + insurance
                            // (threeAmount) instead of fee + miscellaneous.
                            deducAmount = dealTotalFromAmount.multiply(threeAmount).divide(totalFromAmount, 2, RoundingMode.HALF_UP);
                            // 记录前面累计内含的保费
                            lastTotalDeducAmount = lastTotalDeducAmount.add(deducAmount);
                        } else {
                            if (containsDollarAmount) {
                                deducAmount = dealTotalFromAmount.multiply(threeAmount).divide(totalFromAmount, 2, RoundingMode.HALF_UP);
                            } else {
                                // The remainder rule again: the last row takes threeAmount minus
                                // the sum of earlier rounded shares, so the shares add up exactly
                                // to threeAmount.
                                deducAmount = threeAmount.subtract(lastTotalDeducAmount);
                            }
                            // 计算最后一条的保费，最后一条 = 筛选条件的保费 - 前面几条累计内含的保费
                        }
                    }
                }
                // For other transaction modes, and when isRmbFobWay holds, deducAmount stays zero
                // and the issue amount equals the full local deal amount.
                view.getModel().setValue("deductamount", deducAmount, i);
                // 要计算的后的成交金额
                // 取值 応折算和税价款本币合计 == 成交总价*从表成交汇率
                BigDecimal declTotal = item.getBigDecimal("decltotal");
                // Local deal amount = decltotal × deal rate to two decimals; e.g. 300 × 6.5 =
                // 1950.00.
                BigDecimal dealLocalAmount = declTotal.multiply(dealExchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP);
                // Set directly on the row object rather than through the model, so no change event
                // is raised and the view sees it only through the updateItemFields call at the
                // end.
                item.set("deallocalamount", dealLocalAmount);
                // 获取成交数量
                BigDecimal dealNum = item.getBigDecimal("gqty");
                // The local deal unit price is filled only when compareZero reports false for
                // gqty; otherwise the old deallocalprice stays.
                if (!BigDecimalUtil.compareZero(dealNum)) {
                    // 获取成交单价
                    item.set("deallocalprice", UnitPriceHelper.calcPriceOrNum(dealLocalAmount, dealNum));
                }
                // 开票金额
                BigDecimal subtract = item.getBigDecimal("deallocalamount").subtract(deducAmount).setScale(2, RoundingMode.HALF_UP);
                // Issue amount = local deal amount minus deduction, e.g. 1950.00 − 36.00 =
                // 1914.00, and the unpushed amount is reset to the same value.
                view.getModel().setValue("issueamount", subtract, i);
                view.getModel().setValue("unpushamount", subtract, i);
                // 开票数量
                view.getModel().setValue("issuenum", issueNum, i);
                // 开票单价
                if (!BigDecimalUtil.compareZero(issueNum)) {
                    // The amount is read back from the row object just written through the model;
                    // the price is set to zero when compareZero accepts the quantity, which also
                    // avoids dividing by it.
                    view.getModel().setValue("issueprice", UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("issueamount"), issueNum), i);
                } else {
                    view.getModel().setValue("issueprice", BigDecimal.ZERO, i);
                }
            }
            // 本币开票金额
            totalIssueLocalAmount = totalIssueLocalAmount.add(item.getBigDecimal("issueamount"));
            // Both branches above meet here, so the original-currency amount and the totals are
            // computed the same way for foreign-amount rows and local rows.
            BigDecimal dollarIssueAmount = (BigDecimal) item.get("issuedolaramount");

            BigDecimal issueRmbAmount = (BigDecimal) item.get("issueamount");
            // When the dollar and trade currencies match under isEqualsCurr, a row with a foreign
            // amount keeps that amount as its original amount. Otherwise the local amount is
            // converted back with the deal rate, e.g. 1914.00 / 6.5 = 294.46.
            if (BgdHelper.isEqualsCurr(dollarCurr, tradeCurr)) {
                if (!BigDecimalUtil.compareZero(dollarIssueAmount)) {
                    // 已经有美元币别金额
                    // 原始开票金额 = 原币开票金额
                    view.getModel().setValue("issueoriginamount", dollarIssueAmount, i);
                } else {
                    // 美元币别金额空值，意味着需要本币自己计算，此时原始金额 = 开票金额/成交汇率
                    if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
                        view.getModel().setValue("issueoriginamount", issueRmbAmount.divide(dealExchangeRate, 2, RoundingMode.HALF_UP), i);
                    }
                }
            } else {
                // When the currencies differ, the original amount always comes from local amount ÷
                // deal rate, and is left untouched if compareZero accepts the rate.
                if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
                    view.getModel().setValue("issueoriginamount", issueRmbAmount.divide(dealExchangeRate, 2, RoundingMode.HALF_UP), i);
                }
            }
            // 原币开票金额
            totalOriginalIssueAmount = totalOriginalIssueAmount.add(item.getBigDecimal("issueoriginamount"));
            // 成交本币金额
            dealTotalRmbAmount = dealTotalRmbAmount.add(item.getBigDecimal("deallocalamount"));
        }
        // 表头成交本币金额、明细累加
        view.getModel().setValue("dealtotalamount", dealTotalRmbAmount);
        // 表头应开票合计本币金额
        view.getModel().setValue("issuetotalamount", totalIssueLocalAmount);
        // 表头应开票原币金额
        view.getModel().setValue("issuefromamount", totalOriginalIssueAmount);
        // 表头未开票合计本币金额
        view.getModel().setValue("totalunpushamount", totalIssueLocalAmount);

        // After the init block closes, the row fields and then the header fields are refreshed in
        // two batches.
        view.getModel().endInit();
        // The list includes deallocalamount, which is written only by item.set in this method and
        // would otherwise not show.
        updateItemFields(page, items, "deductamount", "issueamount", "issueprice", "issuenum", "unpushamount", "deallocalprice", "issueoriginamount",
                "deallocalamount");
        // dealtotalfromamount is refreshed although this method only reads it.
        updateFields(page, "issuetotalamount", "totalunpushamount", "issuefromamount", "dealtotalfromamount",
                "dealtotalamount");
    }


    /**
     * 杂费汇率处理
     *
     * @param page
     * @param oldValue
     * @param value
     */
    public static void editOtherExchangeRate(AbstractFormPlugin page, Object oldValue, Object value) {
        IFormView view = page.getView();
        // Zero and negative rates are refused here, which keeps the divisions by otherexchangerate
        // elsewhere safe once this field is set.
        if (!BigDecimalUtil.greaterZero((BigDecimal) value)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("otherexchangerate", oldValue);
            view.showTipNotification("汇率必须大于0");
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }

        Object otherMark = view.getModel().getValue("otherMark");
        // Rates are kept at four decimals; 7.12345 becomes 7.1235.
        BigDecimal newExchangeRate = ((BigDecimal) value).setScale(4, RoundingMode.HALF_UP);
        // 杂费币别
        DynamicObject otherCurr = (DynamicObject) view.getModel().getValue("othercurr");
        // Copies the new rate into every header rate field whose currency matches othercurr,
        // including this one, and refreshes them.
        updateAllExchangeRate(page, newExchangeRate, otherCurr);
        // When otherMark is "3", the miscellaneous local amount is otherrate × new rate, e.g. 10 ×
        // 7.1235 = 71.24 at two-decimal accuracy.
        if ("3".equals(otherMark)) {
            // 杂费折扣率
            BigDecimal otherRate = (BigDecimal) view.getModel().getValue("otherrate");
            // This write happens outside beginInit, so it goes through as an ordinary model
            // change.
            view.getModel().setValue("otherlocalamount", otherRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }

    /**
     * 保费汇率处理
     *
     * @param page
     * @param oldValue
     * @param value
     */
    public static void editInsurExchangeRate(AbstractFormPlugin page, Object oldValue, Object value) {
        IFormView view = page.getView();
        // Same guard as the other rate edits: only a rate above zero is accepted; anything else
        // restores the old insurance rate with a tip.
        if (!BigDecimalUtil.greaterZero((BigDecimal) value)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            // 设置旧值
            view.getModel().setValue("insurexchangerate", oldValue);
            view.showTipNotification("汇率必须大于0");
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        // 保费回自动计算
        Object insurMark = view.getModel().getValue("insurMark");
        // 新汇率
        BigDecimal newExchangeRate = ((BigDecimal) value).setScale(4, RoundingMode.HALF_UP);
        // 保费币别
        DynamicObject insurCurr = (DynamicObject) view.getModel().getValue("insurcurr");
        // The insurance currency is the source here, so every other header rate tied to the same
        // currency takes the new value too.
        updateAllExchangeRate(page, newExchangeRate, insurCurr);
        view.updateView("insurexchangerate");
        // With insurMark "3" the insurance local amount is recomputed as insurrate × new rate.
        if ("3".equals(insurMark)) {
            // 保费折扣率
            BigDecimal insurRate = (BigDecimal) view.getModel().getValue("insurrate");
            view.getModel().setValue("insurlocalamount", insurRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));

        }
    }

    /**
     * 运费汇率处理
     *
     * @param page
     * @param oldValue
     * @param value
     */
    public static void editFeeExchangeRate(AbstractFormPlugin page, Object oldValue, Object value) {
        IFormView view = page.getView();
        // Fee-rate counterpart of the two methods above, with the same positive-only check and
        // rollback.
        if (!BigDecimalUtil.greaterZero((BigDecimal) value)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            // 设置旧值
            view.getModel().setValue("feeexchangerate", oldValue);
            view.showTipNotification("汇率必须大于0");
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        // 运费回自动计算
        Object feeMark = view.getModel().getValue("feeMark");
        // 新汇率
        BigDecimal newExchangeRate = ((BigDecimal) value).setScale(4, RoundingMode.HALF_UP);
        DynamicObject feeCurr = (DynamicObject) view.getModel().getValue("feecurr");
        // Spreads the new rate to every header rate whose currency matches feecurr.
        updateAllExchangeRate(page, newExchangeRate, feeCurr);
        view.updateView("feeexchangerate");
        // With feeMark "3" the fee amount becomes feerate × new rate, scaled to MONEY_ACCURACY.
        if ("3".equals(feeMark)) {
            // 运费折扣率
            BigDecimal feeRate = (BigDecimal) view.getModel().getValue("feerate");
            view.getModel().setValue("feeamount", feeRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }

    /**
     * 批量刷新表头字段
     *
     * @param page not-null
     * @param keys 字段名称
     */
    public static void updateFields(AbstractFormPlugin page, String... keys) {
        // Header-level counterpart of updateItemFields: one updateView per key, no row index.
        for (String key : keys) {
            page.getView().updateView(key);
        }
    }

    /**
     * 成交汇率处理
     *
     * @param page
     * @param propertyName
     * @param value
     * @param oldValue
     */
    public static void editDealExchangeRate(AbstractFormPlugin page, String propertyName, BigDecimal value, Object oldValue) {
        // 币别发生变化，当前成交汇率
        IFormView view = page.getView();
        // Unlike most other edits, the tip is shown before the old value is restored; the rejected
        // property is named by propertyName.
        if (!BigDecimalUtil.greaterZero(value)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification("汇率必须大于0");
            // 设置旧值
            view.getModel().setValue(propertyName, oldValue);
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        // 明细
        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        // 计算表头成交总金额(本位币)
        BigDecimal totalDealAmount = BigDecimal.ZERO;
        // Scales to four decimals before use, so row amounts are computed with the same rate that
        // updateAllExchangeRate stores.
        BigDecimal newExchangeRate = value.setScale(4, RoundingMode.HALF_UP);
        // 成交币别
        DynamicObject tradeCurr = (DynamicObject) view.getModel().getValue("tradecurr");
        // Also pushes the rate into fee, insurance, miscellaneous and dollar rates that share the
        // trade currency.
        updateAllExchangeRate(page, newExchangeRate, tradeCurr);
        // Only local deal amounts and prices are rebuilt here; issue amounts and deductions keep
        // their current values.
        view.getModel().beginInit();
        for (int i = 0; i < items.size(); i++) {
            // 成交总价(原币)
            BigDecimal dealFromAmount = items.get(i).getBigDecimal("decltotal");
            // 获取数量字段
            BigDecimal dealNum = items.get(i).getBigDecimal("gqty");
            // 成交总价(本位币) = 丛表成交总价(原币) * 从表成交汇率
            BigDecimal dealAmount = dealFromAmount.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
            // Example: decltotal 300 at rate 6.5000 gives 1950.00 at MONEY_ACCURACY.
            view.getModel().setValue("deallocalamount", dealAmount, i);
            // The unit price is set only for a quantity greater than zero, so a zero or negative
            // gqty leaves the old price.
            if (BigDecimalUtil.greaterZero(dealNum)) {
                // 成交单价(本位币) = 成交总价(本位币) / 数量
                BigDecimal dealPrice = UnitPriceHelper.calcPriceOrNum(dealAmount, dealNum);
                view.getModel().setValue("deallocalprice", dealPrice, i);
            }
            // 计算表头成交总金额(本位币)
            totalDealAmount = totalDealAmount.add(dealAmount);
        }
        // Header local deal total is the sum of the rounded row amounts, so it matches the rows
        // exactly.
        view.getModel().setValue("dealtotalamount", totalDealAmount);
        view.getModel().endInit();
        // Only the two row fields and one header field touched here are refreshed.
        updateItemFields(page, items, "deallocalamount", "deallocalprice");
        updateFields(page, "dealtotalamount");
    }

    /**
     * 杂费金额
     *
     * @param page
     * @param oldValue
     * @param value
     */
    public static void editOtherAmount(AbstractFormPlugin page, Object oldValue, Object value) {
        IFormView view = page.getView();
        // Negative miscellaneous amounts are refused; zero is allowed, matching the tip text.
        if (BigDecimalUtil.lessZero((BigDecimal) value)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification("杂费必须大于等于0");
            view.getModel().setValue("otherlocalamount", oldValue);
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        BigDecimal amount = (BigDecimal) value;

        // Writing otherrate under beginInit keeps editOtherRate from being triggered by this write
        // and recomputing the amount back from the rounded rate.
        view.getModel().beginInit();
        // 需要同步修改折扣率
        Object otherMark = view.getModel().getValue("otherMark");
        BigDecimal otherExchangeRate = (BigDecimal) view.getModel().getValue("otherexchangerate");
        // The rate is worked back only when otherMark is "3" and compareZero reports false for the
        // rate: 50 / 7.0000 = 7.14.
        if ("3".equals(otherMark)) {
            if (!BigDecimalUtil.compareZero(otherExchangeRate)) {
                // The local variable is named insurRate, but it holds the miscellaneous rate
                // written to otherrate.
                BigDecimal insurRate = amount.divide(otherExchangeRate, 2, RoundingMode.HALF_UP);
                view.getModel().setValue("otherrate", insurRate);
            }
        }
        view.getModel().endInit();
        view.updateView("otherrate");
        // Any change to miscellaneous fees changes the C&F and CIF deductions, so every row is
        // recalculated.
        calculateAllIssueAmount(page);
    }

    /**
     * 运费金额
     *
     * @param page
     * @param oldValue
     * @param value
     */
    public static void editFeeAmount(AbstractFormPlugin page, Object oldValue, Object value) {
        IFormView view = page.getView();
        // Zero fees pass; only negatives are rolled back.
        if (BigDecimalUtil.lessZero((BigDecimal) value)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification("运费必须大于等于0");
            view.getModel().setValue("feeamount", oldValue);
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        BigDecimal amount = (BigDecimal) value;

        view.getModel().beginInit();
        // 需要同步修改折扣率
        Object feeMark = view.getModel().getValue("feeMark");
        BigDecimal feeExchangeRate = (BigDecimal) view.getModel().getValue("feeexchangerate");
        // Reverse rate for a fee: amount ÷ feeexchangerate to two decimals, applied only under
        // mark "3" with a rate that compareZero does not accept.
        if ("3".equals(feeMark) && !BigDecimalUtil.compareZero(feeExchangeRate)) {
            BigDecimal feeRate = amount.divide(feeExchangeRate, 2, RoundingMode.HALF_UP);
            view.getModel().setValue("feerate", feeRate);
        }
        view.getModel().endInit();
        view.updateView("feerate");
        // Fee changes alter feeAndOther and threeAmount, so all row issue amounts are rebuilt.
        calculateAllIssueAmount(page);
    }

    /**
     * 保费金额
     *
     * @param page
     * @param oldValue
     * @param value
     */
    public static void editInsurAmount(AbstractFormPlugin page, Object oldValue, Object value) {
        IFormView view = page.getView();
        // Zero insurance passes; only negatives are rolled back.
        if (BigDecimalUtil.lessZero((BigDecimal) value)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification("保费必须大于等于0");
            view.getModel().setValue("insurlocalamount", oldValue);
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        BigDecimal amount = (BigDecimal) value;

        view.getModel().beginInit();
        // 需要同步修改折扣率
        Object insurMark = view.getModel().getValue("insurMark");
        BigDecimal insurExchangeRate = (BigDecimal) view.getModel().getValue("insurexchangerate");
        // Same back-calculation as for fees: insurance amount ÷ insurance rate gives insurrate.
        if ("3".equals(insurMark) && !BigDecimalUtil.compareZero(insurExchangeRate)) {
            BigDecimal insurRate = amount.divide(insurExchangeRate, 2, RoundingMode.HALF_UP);
            view.getModel().setValue("insurrate", insurRate);
        }
        view.getModel().endInit();
        view.updateView("insurrate");
        // Insurance enters only the CIF deduction, but the full recalculation runs whatever the
        // transaction mode.
        calculateAllIssueAmount(page);
    }

    /**
     * 修改开票规则
     *
     * @param page
     * @param oldValue
     * @param value
     */
    public static void editIssueRule(AbstractFormPlugin page, Object oldValue, Object value) {
        // Reloads the rule's config for the org and export date, fetches current rates for the
        // four header currencies, writes them, and then recalculates every row.
        IFormView view = page.getView();
        // 获取开票规则， 修改配置信息
        // 获取开票规则,传递基础数据
        BgdCollectDTO dto = new BgdCollectDTO();
        // The query window starts and ends on the same export date, so rates are for that single
        // day.
        dto.setOrg((DynamicObject) view.getModel().getValue("org"));
        Date ieDate = (Date) view.getModel().getValue("iedate");
        dto.setStart(ieDate);
        dto.setEnd(ieDate);

        // value is the newly chosen rule; editIssueRule(page, propertyName, value, oldValue) has
        // already checked that it is not null.
        BgdConfig config = BgdHelper.getBgdConfig(dto, (DynamicObject) value);
        // 成交币别当前汇率
        DynamicObject tradeCurrency = (DynamicObject) view.getModel().getValue("tradecurr");
        // Each currency is looked up on its own, so two header fields with the same currency get
        // the same rate from the same lookup.
        BigDecimal tradeExchangeRate = BgdHelper.getExchangeRate(ieDate, tradeCurrency, config);
        // 杂费当前汇率
        DynamicObject otherCurrency = (DynamicObject) view.getModel().getValue("othercurr");
        BigDecimal otherExchangeRate = BgdHelper.getExchangeRate(ieDate, otherCurrency, config);
        // 保费当前汇率
        DynamicObject insurCurrency = (DynamicObject) view.getModel().getValue("insurcurr");
        BigDecimal insurExchangeRate = BgdHelper.getExchangeRate(ieDate, insurCurrency, config);
        // 运费当前汇率
        DynamicObject feeCurrency = (DynamicObject) view.getModel().getValue("feecurr");
        BigDecimal feeExchangeRate = BgdHelper.getExchangeRate(ieDate, feeCurrency, config);

        // The four rates are written without change events, so none of the rate-edit handlers
        // above runs for these writes.
        view.getModel().beginInit();

        view.getModel().setValue("dealexchangerate", tradeExchangeRate);
        view.getModel().setValue("feeexchangerate", feeExchangeRate);
        view.getModel().setValue("insurexchangerate", insurExchangeRate);
        view.getModel().setValue("otherexchangerate", otherExchangeRate);

        view.getModel().endInit();

        // Only the rate fields are refreshed here; dollarexchangerate is neither fetched nor
        // changed by a rule change.
        updateFields(page, "dealexchangerate", "feeexchangerate", "insurexchangerate",
                "otherexchangerate");
        // 触发计算金额逻辑
        calculateAllIssueAmount(page);
    }

    /**
     * 属性是否不为空
     *
     * @param value
     * @return
     */
    public static boolean isFieldNotBlank(Object value) {
        // A BigDecimal counts as blank when compareZero accepts it, so 0 and 0.00 are treated like
        // an empty field.
        if (value instanceof BigDecimal) {
            if (BigDecimalUtil.compareZero((BigDecimal) value)) {
                return false;
            }
        } else {
            // Other values are checked through their string form, so a string such as "0.00" is
            // also blank when isNumber accepts it.
            String str = String.valueOf(value);
            if (BigDecimalUtil.isNumber(str) && BigDecimalUtil.compareZero(new BigDecimal(str))) {
                return false;
            }
        }
        // Anything that passed the zero checks is then judged by StringUtils.isNotBlank on the
        // original object.
        return StringUtils.isNotBlank(value);
    }

    /**
     * 编辑开票金额（外币）
     *
     * @param page
     * @param oldValue
     * @param value
     * @param rowIndex
     */
    public static void editIssueAmountByDollar(AbstractFormPlugin page, Object oldValue, Object value, int rowIndex) {

        // No range check is done on the entered foreign amount, unlike the local amount and price
        // edits.
        IFormView view = page.getView();
        DynamicObject dollarCurr = (DynamicObject) view.getModel().getValue("dollar");
        BigDecimal rate = (BigDecimal) view.getModel().getValue("dollarexchangerate");
        BigDecimal dollarAmount = (BigDecimal) value;
        // Local issue amount = foreign amount × dollar rate to two decimals, e.g. 100 × 7.1234 =
        // 712.34.
        BigDecimal issueAmount = rateConverter(dollarAmount, rate, true);
        // 修改金额
        // 获取明细
        DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
        DynamicObject item = itemList.get(rowIndex);
        // 获取开票规则
        // 数量字段
        BgdConfig baseConfig = BgdHelper.getBaseConfig((DynamicObject) view.getModel().getValue("issuerule"));
        // The price uses the rule-based quantity, not the issuenum value that
        // calculateAllIssueAmount uses for rows with a foreign amount.
        BigDecimal issueNum = BgdHelper.getIssueNum(item, baseConfig);
        BigDecimal issuePrice = UnitPriceHelper.calcPriceOrNum(issueAmount, issueNum);
        DynamicObject curr = (DynamicObject) view.getModel().getValue("tradecurr");
        BigDecimal dealExchangeRate = (BigDecimal) view.getModel().getValue("dealexchangerate");
        // The row writes below are made without change events and refreshed one by one after
        // endInit.
        view.getModel().beginInit();
        // 开票金额
        view.getModel().setValue("issueamount", issueAmount, rowIndex);
        // 待开票金额页随之改变
        view.getModel().setValue("unpushamount", issueAmount, rowIndex);

        // 若本币币种与成交币种一致时，开票金额（原币）= 开票金额（外币）

        if (BgdHelper.isEqualsCurr(curr, dollarCurr)) {
            // With equal trade and dollar currencies under isEqualsCurr, the entered foreign
            // amount is the original amount as entered, with no round-trip through rates.
            view.getModel().setValue("issueoriginamount", dollarAmount, rowIndex);
        } else {
            // Otherwise original = local ÷ deal rate, e.g. 712.34 / 6.5 = 109.59; if compareZero
            // accepts the deal rate, the old value is kept.
            if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
                BigDecimal issueOriginalAmount = issueAmount.divide(dealExchangeRate, 2, RoundingMode.HALF_UP);
                view.getModel().setValue("issueoriginamount", issueOriginalAmount, rowIndex);
            }
        }
        view.getModel().setValue("issueprice", issuePrice, rowIndex);
        view.getModel().endInit();
        view.updateView("issueamount", rowIndex);
        view.updateView("unpushamount", rowIndex);
        view.updateView("issueprice", rowIndex);
        view.updateView("issueoriginamount", rowIndex);

        // 计算表头金额
        countHeadAmount(page);
    }

    /**
     * 汇率处理
     *
     * @param money
     * @param rate
     * @param isConvertRMB true 则为外币转人民币 ，false人民币转外币
     * @return
     */
    public static BigDecimal rateConverter(BigDecimal money, BigDecimal rate, boolean isConvertRMB) {
        // true multiplies foreign money into local money and false divides local money back; both
        // round HALF_UP to two decimals.
        if (isConvertRMB) {
            return money.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        } else {
            // Dividing by a zero or negative rate is avoided by returning zero, so callers of the
            // reverse direction get 0 instead of an exception.
            if (rate.compareTo(BigDecimal.ZERO) <= 0) {
                return BigDecimal.ZERO;
            }
            return money.divide(rate, 2, RoundingMode.HALF_UP);
        }
    }

    /**
     * 编辑美元汇率
     *
     * @param page     表单页
     * @param oldValue 旧值
     * @param value    新值
     */
    public static void editDollarExchangeRate(AbstractFormPlugin page, Object oldValue, Object value) {
        IFormView view = page.getView();
        IDataModel model = view.getModel();
        // The dollar rate must be above zero; the old rate is restored otherwise.
        if (!BigDecimalUtil.greaterZero((BigDecimal) value)) {
            page.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification("汇率必须大于0");
            view.getModel().setValue("dollarexchangerate", oldValue);
            page.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }

        // The dollar currency is the source, so trade, fee, insurance and miscellaneous rates in
        // the same currency are overwritten as well.
        DynamicObject sourceCurr = (DynamicObject) model.getValue("dollar");
        // The value goes in unscaled; updateAllExchangeRate rounds it to four decimals before
        // storing it.
        updateAllExchangeRate(page, (BigDecimal) value, sourceCurr);
        // 触发重新赋值开票金额
        calculateAllIssueAmount(page);
    }

    /**
     * @param page        表单
     * @param newValue    不能为空，且大于0
     * @param sourceCurry 修改的币别
     */
    private static void updateAllExchangeRate(AbstractFormPlugin page, BigDecimal newValue, DynamicObject sourceCurry) {
        // Sets the new rate on every header rate field whose currency matches sourceCurry;
        // newValue must be non-null and the callers only pass positive values.
        IFormView view = page.getView();
        IDataModel model = view.getModel();
        // Scaling happens here as well, so callers that already scaled pass the same value and the
        // dollar-rate caller gets it scaled.
        BigDecimal newExchangeRate = newValue.setScale(4, RoundingMode.HALF_UP);
        DynamicObject dollarCurr = (DynamicObject) model.getValue("dollar");
        // 保费币别
        DynamicObject insurCurr = (DynamicObject) model.getValue("insurcurr");
        // 运费币别
        DynamicObject feeCurr = (DynamicObject) model.getValue("feecurr");
        // 成交币种
        DynamicObject tradeCurr = (DynamicObject) model.getValue("tradecurr");
        // 杂费币别
        DynamicObject otherCurr = (DynamicObject) model.getValue("othercurr");

        // All matching fields are written under one init block; more than one of the five checks
        // can match, and each match is applied.
        view.getModel().beginInit();
        // For matching insurance, fee and miscellaneous currencies under mark "3", the local
        // amount is recalculated as rate × new exchange rate, in the same way as editInsurRate,
        // editFeeRate and editOtherRate.
        if (BgdHelper.isEqualsCurr(sourceCurry, insurCurr)) {
            model.setValue("insurexchangerate", newExchangeRate);
            // 同时修改保费金额

            Object insurMark = model.getValue("insurMark");
            if ("3".equals(insurMark)) {
                // 保费折扣率
                BigDecimal insurRate = (BigDecimal) view.getModel().getValue("insurrate");
                view.getModel().setValue("insurlocalamount", insurRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
            }
        }
        if (BgdHelper.isEqualsCurr(sourceCurry, feeCurr)) {
            model.setValue("feeexchangerate", newExchangeRate);
            Object feeMark = model.getValue("feeMark");
            if ("3".equals(feeMark)) {
                // 运费折扣率
                BigDecimal insurRate = (BigDecimal) view.getModel().getValue("feerate");
                view.getModel().setValue("feeamount", insurRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
            }


        }
        // The trade match updates only the deal rate; row deal amounts are rebuilt only by
        // editDealExchangeRate.
        if (BgdHelper.isEqualsCurr(sourceCurry, tradeCurr)) {
            model.setValue("dealexchangerate", newExchangeRate);
        }
        if (BgdHelper.isEqualsCurr(sourceCurry, otherCurr)) {
            model.setValue("otherexchangerate", newExchangeRate);
            Object otherMark = model.getValue("otherMark");
            if ("3".equals(otherMark)) {
                // 杂费折扣率
                BigDecimal insurRate = (BigDecimal) view.getModel().getValue("otherrate");
                view.getModel().setValue("otherlocalamount", insurRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
            }
        }
        // The dollar match updates the stored dollar rate; issue amounts follow only if the caller
        // then runs calculateAllIssueAmount.
        if (BgdHelper.isEqualsCurr(sourceCurry, dollarCurr)) {
            model.setValue("dollarexchangerate", newExchangeRate);

        }
        view.getModel().endInit();
        // The refresh list is the same whatever matched, and it also includes othercurr and the
        // three fee amounts.
        updateFields(page, "feeamount", "otherlocalamount", "insurlocalamount", "dollarexchangerate", "insurexchangerate",
                "feeexchangerate", "dealexchangerate", "otherexchangerate", "othercurr");

    }

    /**
     * 运费折扣回算金额
     *
     * @param page     表单
     * @param value    值
     * @param oldValue 旧值
     */
    public static void editFeeRate(AbstractFormPlugin page, BigDecimal value, Object oldValue) {
        IFormView view = page.getView();
        // Negative fee rates are refused; these rate handlers use the view's page cache for the
        // flag rather than the plugin's.
        if (BigDecimalUtil.lessZero(value)) {
            view.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("feerate", oldValue);
            view.showTipNotification("运费值必须大于等于0");
            view.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }

        // 运费回自动计算
        Object feeMark = view.getModel().getValue("feeMark");
        // Only when feeMark is "3" is the fee amount driven by the rate: feerate 5 at rate 7.0000
        // gives 35.00.
        if ("3".equals(feeMark)) {
            BigDecimal rate = value;
            BigDecimal feeExchangeRate = (BigDecimal) view.getModel().getValue("feeexchangerate");
            // Written outside beginInit, so unlike the other header updates this one is made as an
            // ordinary model change.
            view.getModel().setValue("feeamount", rate.multiply(feeExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }

    /**
     * 杂费折扣
     *
     * @param page
     * @param value
     * @param oldValue
     */
    public static void editOtherRate(AbstractFormPlugin page, BigDecimal value, Object oldValue) {
        IFormView view = page.getView();
        // Miscellaneous counterpart of editFeeRate, with the same non-negative check and rollback.
        if (BigDecimalUtil.lessZero(value)) {
            view.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("otherrate", oldValue);
            view.showTipNotification("杂费值必须大于等于0");
            view.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        Object otherMark = view.getModel().getValue("otherMark");
        if ("3".equals(otherMark)) {
            // 折扣率
            BigDecimal rate = value;
            // 估算汇率
            BigDecimal otherExchangeRate = (BigDecimal) view.getModel().getValue("otherexchangerate");
            // otherlocalamount = otherrate × otherexchangerate, only under otherMark "3"; an unset
            // rate would make multiply fail on null.
            view.getModel().setValue("otherlocalamount", rate.multiply(otherExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }

    /**
     * 保费折扣
     *
     * @param page
     * @param value
     * @param oldValue
     */
    public static void editInsurRate(AbstractFormPlugin page, BigDecimal value, Object oldValue) {
        IFormView view = page.getView();
        // Insurance counterpart of editFeeRate: negative rates are rolled back with a tip.
        if (BigDecimalUtil.lessZero(value)) {
            view.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("insurrate", oldValue);
            view.showTipNotification("保费值必须大于等于0");
            view.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        Object insurMark = view.getModel().getValue("insurMark");
        if ("3".equals(insurMark)) {
            // 折扣率
            BigDecimal rate = value;
            // 估算汇率
            BigDecimal insurExchangeRate = (BigDecimal) view.getModel().getValue("insurexchangerate");
            // insurlocalamount = insurrate × insurexchangerate at MONEY_ACCURACY, e.g. 2 × 6.5000
            // = 13.00.
            view.getModel().setValue("insurlocalamount", rate.multiply(insurExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }
}
