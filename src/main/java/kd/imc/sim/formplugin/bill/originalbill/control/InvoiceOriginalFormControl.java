/*
 * Static helpers behind the original-bill form: they set which header and entry fields are enabled
 * or visible, recompute entry prices and amounts after a model-number rate or exchange rate
 * changes, look up the exchange rate, and validate passenger-transport detail rows. For each entry
 * row, the enable logic gathers fields into an enable set and a disable set, where a later rule
 * overrides an earlier one, and then applies both sets to the view in one step. The recalculating
 * methods write to the model between beginInit and endInit and then push each changed field to the
 * client with updateView. The validation methods stop at the first failing row by throwing
 * MsgException or KDBizException.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.MathUtils;

public class InvoiceOriginalFormControl {

    /**
     * Locks the status, audit, total and foreign-currency header fields, which are derived or set
     * by the system. The exchange-rate group is opened only for bills whose systemsource
     * BotpHelper.isFromArZANGU accepts.
     */
    public static void notEdit(AbstractFormPlugin plugin) {
        // sim_original_bill
        plugin.getView().setEnable(false, "billsourcetype", "systemsource", "validstate", "billsource", "billstatus", "confirmstate", "auditor", "auditdate", "auditsuggestion");
        plugin.getView().setEnable(false, "totalamount", "invoiceamount", "totaltax", "confirmamount", "mainissuedamount",
                "mainissuedtax", "surplusamount", "surplustax", "maintaxdeviation");
        plugin.getView().setEnable(false, "oldtotalamount");
        plugin.getView().setEnable(false, "foreignissuedamount", "foreigninvoiceamount", "foreigntax","foreigntotalamount", "foreignissuedtotalamount" ,"foreignissuedtax","foreigntaxdifference");
        // AR赞归 放开字段可编辑
        Object systemSource = plugin.getView().getModel().getValue("systemsource");
        // Both branches set the exchange-rate fields explicitly, so the final state never depends
        // on an earlier call that left them enabled or disabled.
        if (BotpHelper.isFromArZANGU(systemSource)) {
            plugin.getView().setEnable(true, "exratetable", "exchangedate", "exrate", "quotation");
        } else {
            plugin.getView().setEnable(false, "exratetable", "exchangedate", "exrate", "quotation");
        }
    }

    /**
     * 隐藏购方名称相关字段
     *
     * @param plugin
     */
    public static void buyerNameEdit(AbstractFormPlugin plugin) {
        plugin.getView().setVisible(false, "buyername", "epnamequery","cardtype");
    }

    /**
     * Seller and organisation fields are locked for this case, while the itemdel control is made
     * visible so entry rows can still be removed.
     */
    public static void botpNotEdit(AbstractFormPlugin plugin) {
        // sim_original_bill
        plugin.getView().setEnable(false, "salertaxno", "salername", "salesorg", "settlementorg", "capitalorg");
        plugin.getView().setVisible(true, "itemdel");
    }

    /**
     * A key with no control on the view is skipped, so callers may pass keys for fields that this
     * form layout does not contain.
     */
    public static void addTextEditClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            TextEdit textEdit = plugin.getView().getControl(key);
            if (textEdit != null) {
                textEdit.addClickListener(plugin);
            }
        }
    }

    /**
     * Works out the enable state of every entry row in four layers: a fixed list disabled straight
     * on the view, then benchmark and currency rules, then row-type, discount and next-row rules,
     * then the AR ZANGU overrides. Later layers win because enableField and disableField move a
     * field out of the other set. Example with rows [type "0", type "1"]: row 0 has a type "1" row
     * after it, so its amount, price and num fields are locked. Row 1 is type "1", so its quantity
     * and price fields are locked, and as the last row it skips dealZanGuItemEnable.
     */
    public static void dealItemEnalbeStatus(DynamicObjectCollection itemList, AbstractFormPlugin plugin) {

        // 是否强匹配  true 强匹配  false 非强匹配
        boolean isNotForceGoodsMatch = !BotpHelper.isForceGoodsMatch();
        Object fromCurr = plugin.getView().getModel().getValue("fromcurr");
        plugin.getView().setEnable(true, "sim_original_bill_item");
        boolean isFrom = CurrencyHelper.isFrom(fromCurr);
        // 是否AR赞归来源
        Object systemSource = plugin.getView().getModel().getValue("systemsource");
        boolean fromArZANGU = BotpHelper.isFromArZANGU(systemSource);
        // 是否含税
        boolean isIncludeTax = "1".equals(plugin.getView().getModel().getValue("hsbz"));
        int itemSize = itemList.size();
        int maxI = itemSize - 1;
        for (int i = 0; i < itemSize; i++) {
            Set<String> enableSet = new HashSet<>();
            Set<String> disableSet = new HashSet<>();
            // 设置默认不可编辑字段
            plugin.getView().setEnable(false, i, "taxrate", "goodsid",
                    "unitprice", "extrafield", "extrafield2", "extrafield3", "extrafield4",
                    "extrafield5", "orinum", "origoodsname", "oriunitprice", "oriunit",
                    "policycontants", "policylogo", "tax", "taxunitprice", "remark", "orispecification", "expenseitem", "materielfield");
            // 根据基准行的状态  去判断原发票明细行 一些字段是否可编辑
            baseEnableFromBenchMark(itemList, plugin, i, isFrom, enableSet, disableSet);

            DynamicObject item = itemList.get(i);
            // 行类型
            String rowType = item.getString("rowtype");
            // A type "1" row has its quantity, amount, price, tax-rate and goods fields locked.
            // Because disableField also removes them from enableSet, this overrides num or amount
            // fields opened by baseEnableFromBenchMark.
            if ("1".equals(rowType)) {
                // 行类型为1 这些字段都不可编辑
                disableField(enableSet, disableSet,
                        "fromamount", "fromtaxamount", "num", "amount", "taxamount", "unitprice", "taxrate", "taxratecodeid", "materielfield", "expenseitem", "goodsid" ,"taxunitprice" ,"goodsname" ,"specification","unit");
            }
            // Applied after the row-type rule, so AR ZANGU bills keep taxrate editable even on
            // type "1" rows.
            if (fromArZANGU) {
                enableField(enableSet, disableSet,
                        "taxrate");
            }
            // A non-zero fromdiscountamount locks num even on a benchmark row, unless
            // dealZanGuItemEnable reopens it further down for AR ZANGU bills.
            if (MathUtils.isNotZero(item.getBigDecimal("fromdiscountamount"))) {
                // 有折扣额则不允许修改未税金额、含税金额和数量
                disableField(enableSet, disableSet,
                        "fromamount", "fromtaxamount", "num");
            }
            // 是否当前行的下一行存在数据
            boolean isNotlast = itemSize >= i + 2;
            if (isNotlast && !"1".equals(rowType)) {
                // 不是1行且下一行存在数据
                DynamicObject nextRow = itemList.get(i + 1);
                String nextRowType = nextRow.getString("rowtype");
                // 下一行的行类型为1
                if ("1".equals(nextRowType)) {
                    // 非强匹配时放开税率编码可编辑
                    if (isNotForceGoodsMatch) {
                        enableField(enableSet, disableSet,
                                "taxratecodeid");
                    }
                    // A row followed by a type "1" row has all of its amount, price, tax and
                    // quantity fields locked, in both local and foreign currency.
                    disableField(enableSet, disableSet, "fromtaxamount", "amount", "fromprice", "fromtaxprice",
                            "fromtax", "taxamount", "fromamount","num");
                }
                // 下一行的行类型不为1
                if (!"1".equals(nextRowType)) {
                    // Only when the next row is also not type "1" do the AR ZANGU reopening rules
                    // apply to this row.
                    dealZanGuItemEnable(isFrom, fromArZANGU, isIncludeTax, enableSet, disableSet, item);
                }
            }
            // 当前行是最后一行
            if (i == maxI && !"1".equals(rowType)) {
                dealZanGuItemEnable(isFrom, fromArZANGU, isIncludeTax, enableSet, disableSet, item);
            }
            //  避免同一个字段同时操作
            plugin.getView().setEnable(true, i, enableSet.toArray(new String[]{}));
            plugin.getView().setEnable(false, i, disableSet.toArray(new String[]{}));
        }
    }

    /**
     * Does nothing unless the bill comes from AR ZANGU. In that case it reopens num on benchmark
     * rows and exactly one amount field: fromtaxamount or taxamount when tax-included, fromamount
     * or amount otherwise, with the foreign-currency key chosen when isFrom is true.
     */
    private static void dealZanGuItemEnable(boolean isFrom, boolean fromArZANGU, boolean isIncludeTax, Set<String> enableSet, Set<String> disableSet, DynamicObject item) {
        if (fromArZANGU) {
            String rowType = item.getString("rowtype");
            // 基准行开票数量可编辑
            if ("0".equals(item.get("benchmark")) && !"1".equals(rowType)) {
                enableField(enableSet, disableSet, "num");
            }
            // ARZANGU来源需要放开字段编辑
            if (isIncludeTax) {
                if (isFrom) {
                    enableField(enableSet, disableSet, "fromtaxamount");
                } else {
                    enableField(enableSet, disableSet, "taxamount");
                }
            } else {
                if (isFrom) {
                    enableField(enableSet, disableSet, "fromamount");
                } else {
                    enableField(enableSet, disableSet, "amount");
                }
            }
        }
    }

    /**
     * 依据基准行的信息  去启用原发票明细行的一些字段
     *
     * @param itemList
     * @param plugin
     * @param i
     * @param isFrom   是否启用外币编辑
     */
    private static void baseEnableFromBenchMark(DynamicObjectCollection itemList, AbstractFormPlugin plugin, int i, boolean isFrom, Set<String> enableSet, Set<String> disableSet) {
        // get("benchmark") is compared with the string "0", so any other value, including null,
        // locks num.
        if ("0".equals(itemList.get(i).get("benchmark"))) {
            // 是基准行 增加可修改数量字段
            enableField(enableSet, disableSet, "num");
        } else {
            disableField(enableSet, disableSet, "num");
        }
        // When isFrom is true, only one foreign-currency amount is editable, fromamount or
        // fromtaxamount depending on hsbz, and every local amount and foreign price or tax is
        // locked.
        if (isFrom) {
            // 是否含税 0表示不含税 1表示含税
            if ("0".equals(plugin.getView().getModel().getValue("hsbz"))) {
                enableField(enableSet, disableSet, "fromamount");
                disableField(enableSet, disableSet, "fromtaxamount", "amount", "fromprice", "fromtaxprice", "fromtax", "taxamount");
            } else {
                disableField(enableSet, disableSet, "fromamount", "taxamount", "fromprice", "fromtaxprice", "fromtax", "amount");
                enableField(enableSet, disableSet, "fromtaxamount");
            }
        } else {
            // 是否含税 0表示不含税 1表示含税
            if ("0".equals(plugin.getView().getModel().getValue("hsbz"))) {
                enableField(enableSet, disableSet, "amount");
                disableField(enableSet, disableSet, "taxamount");
            } else {
                disableField(enableSet, disableSet, "amount");
                enableField(enableSet, disableSet, "taxamount");
            }
        }
    }

    /**
     * Adds each field to enableSet and takes it out of disableSet, which keeps the two sets
     * disjoint so the most recent call decides the field.
     */
    private static void enableField(Set<String> enableSet, Set<String> disableSet, String... fields) {
        for (String field : fields) {
            enableSet.add(field);
            disableSet.remove(field);
        }
    }

    /**
     * Mirror of enableField: the field ends up only in disableSet.
     */
    private static void disableField(Set<String> enableSet, Set<String> disableSet, String... fields) {
        for (String field : fields) {
            disableSet.add(field);
            enableSet.remove(field);
        }
    }

    /**
     * An editable value of "1" locks the quantity, amount, price, tax-rate and goods fields on
     * every row and hides itemdel. Any other value, including null, unlocks them and shows
     * itemdel. taxunitprice is included only in the locking list.
     */
    public static void editableInfluence(DynamicObjectCollection itemList, Object editable, AbstractFormPlugin plugin) {
        if ("1".equals(editable)) {
            for (int i = 0; i < itemList.size(); i++) {
                plugin.getView().setEnable(false, i, "num", "amount", "taxamount", "unitprice", "taxrate", "taxratecodeid", "materielfield", "expenseitem", "goodsid","taxunitprice");
            }
            plugin.getView().setVisible(false, "itemdel");
        } else {
            for (int i = 0; i < itemList.size(); i++) {
                plugin.getView().setEnable(true, i, "num", "amount", "taxamount", "unitprice", "taxrate", "taxratecodeid", "materielfield", "expenseitem", "goodsid");
            }
            plugin.getView().setVisible(true, "itemdel");
        }
    }

    /**
     * Sets the tax field of every row to the same enable state.
     */
    public static void itemEditAble(DynamicObjectCollection itemList, Boolean editAble, AbstractFormPlugin plugin) {
        for (int i = 0; i < itemList.size(); i++) {
            plugin.getView().setEnable(editAble, i, "tax");
        }
    }

    /**
     * Handles a change of modelnumrate on row editIndex. It rescales num from orinum, recomputes
     * the unit prices from the amounts already stored, and recomputes CURRENTMODELNUMRATE.
     * Example: orinum 10 and a new rate of 2.5 give num 25, and a taxamount of 113 then gives
     * taxunitprice 4.52 through UnitPriceHelper.calcPriceOrNum.
     */
    public static void editModelNumRate(PropertyChangedArgs e, AbstractFormPlugin plugin, int editIndex) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        // A zero, negative or null rate is rejected by writing the old value back. This also keeps
        // the divisions further down from dividing by zero.
        if (!BigDecimalUtil.greaterZero(newValue)) {
            model.setValue("modelnumrate", oldValue);
            return;
        }
        BigDecimal oriNum = (BigDecimal) model.getValue("orinum", editIndex);
        // Writes made between beginInit and endInit do not run the model's change handling, so
        // setting num and the prices here does not set off other field handlers. Each field is
        // then refreshed by hand after endInit.
        model.beginInit();
        // num becomes orinum times the new rate, passed through UnitPriceHelper.getValue. The same
        // value is written to remainvalidnum, so the remaining quantity is reset to the full
        // quantity.
        BigDecimal numValue = UnitPriceHelper.getValue(oriNum.multiply(newValue));
        model.setValue("num", numValue,editIndex);
        model.setValue("remainvalidnum", numValue,editIndex);
        BigDecimal fromTaxAmount = (BigDecimal)model.getValue("fromtaxamount");
        BigDecimal fromAmount = (BigDecimal)model.getValue("fromamount");
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount");
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
        // Foreign prices are computed only for a foreign invoice currency, rounded HALF_UP to that
        // currency's priceprecision. Example: fromtaxamount 113 with num 25 and precision 4 gives
        // 4.5200.
        if (CurrencyHelper.isFrom(fromCurr)) {
            int pricePrecision = fromCurr.getInt("priceprecision");
            BigDecimal fromTaxPrice = fromTaxAmount.divide(numValue,pricePrecision,RoundingMode.HALF_UP);
            BigDecimal fromPrice = fromAmount.divide(numValue,pricePrecision,RoundingMode.HALF_UP);
            model.setValue("fromtaxprice",fromTaxPrice,editIndex);
            model.setValue("fromprice",fromPrice,editIndex);
        }
        BigDecimal taxPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, numValue);
        BigDecimal price = UnitPriceHelper.calcPriceOrNum(amount, numValue);
        model.setValue("taxunitprice", taxPrice,editIndex);
        model.setValue("unitprice", price,editIndex);
        BigDecimal oriModelrate = (BigDecimal) model.getValue("orimodelnumrate");
        // CURRENTMODELNUMRATE is orimodelnumrate divided by the new rate with DECIMAL128
        // precision. Example: 100 / 4 = 25.
        BigDecimal currentModelrate = oriModelrate.divide(newValue, MathContext.DECIMAL128);
        model.setValue("CURRENTMODELNUMRATE",currentModelrate);
        model.endInit();
        view.updateView("fromtaxprice", editIndex);
        view.updateView("fromprice", editIndex);
        view.updateView("taxunitprice", editIndex);
        view.updateView("unitprice", editIndex);
        view.updateView("num", editIndex);
        view.updateView("remainvalidnum", editIndex);
        view.updateView("CURRENTMODELNUMRATE", editIndex);
        view.updateView("num",editIndex);
    }

    public static void enableUnitChange(DynamicObjectCollection itemList, AbstractFormPlugin plugin) {
    }

    /**
     * Recomputes every entry row's local-currency amounts from its foreign tax-included amount
     * using the given quotation and rate, splits each into net amount and tax with the row's tax
     * rate, and then rewrites the header totals and surplus fields from the row sums. Each row's
     * taxrate must be a numeric string, because it is parsed with new BigDecimal.
     */
    public static void editExchangeRte(AbstractFormPlugin plugin, String quotation, BigDecimal exchangeRate) {
        IDataModel model = plugin.getView().getModel();
        model.beginInit();
        DynamicObjectCollection items = model.getEntryEntity("sim_original_bill_item");
        // 总税额
        BigDecimal totalTax = BigDecimal.ZERO;
        // 发票额
        BigDecimal totalInvoiceAmount = BigDecimal.ZERO;
        // 是否含税
        Object hsbz = model.getValue("hsbz");
        boolean isIncludeTax = "1".equals(hsbz);
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // 原币含税金额
            BigDecimal fromTaxAmount = item.getBigDecimal("fromtaxamount");
            // 原币含税金额按汇率换算为本位币含税金额
            BigDecimal itemTaxAmount = CurrencyHelper.calToAmount(quotation, exchangeRate, fromTaxAmount);
            // 行上税率
            String taxRate = item.getString("taxrate");
            // The net share is 1 / (1 + taxrate) kept at 20 decimal places, so rounding happens
            // only once, on the amount. Example: taxrate "0.13" gives 0.88495575…, and 113.00
            // local tax-included becomes amount 100.00.
            BigDecimal amountPercent = BigDecimal.ONE.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 20, RoundingMode.HALF_UP);
            BigDecimal itemAmount = itemTaxAmount.multiply(amountPercent).setScale(2,RoundingMode.HALF_UP);
            // 行税额
            BigDecimal itemTax = itemTaxAmount.subtract(itemAmount);
            BigDecimal num = item.getBigDecimal("num");
            // 数量大于0 才更新单价 避免除0
            if (BigDecimalUtil.greaterZero(num)) {
                BigDecimal price = UnitPriceHelper.calcPriceOrNum( itemAmount, num);
                BigDecimal taxPrice = UnitPriceHelper.calcPriceOrNum(itemTaxAmount, num);
                model.setValue("unitprice", price,i);
                model.setValue("oriunitprice", price,i);
                model.setValue("taxunitprice", taxPrice,i);
            }
            // 本位币含税金额
            model.setValue("taxamount", itemTaxAmount,i);
            // 税额
            model.setValue("tax", itemTax,i);
            // 未税金额
            model.setValue("amount", itemAmount,i);
            // remainvalidamount follows the bill's tax mode: the tax-included amount when hsbz is
            // "1", the net amount otherwise.
            if (isIncludeTax) {
                model.setValue("remainvalidamount", itemTaxAmount,i);
            } else {
                model.setValue("remainvalidamount", itemAmount,i);
            }
            // 剩余可开票税额
            model.setValue("remainvalidtax", itemTax,i);
            // 聚合本位币发票总金额
            model.setValue("combinelocalamount", itemTaxAmount,i);

            // Totals add the rounded row values, so the header amounts equal the sum of the rows
            // with no extra rounding.
            totalTax = totalTax.add(itemTax);
            totalInvoiceAmount = totalInvoiceAmount.add(itemAmount);
        }

        // totalamount and oldtotalamount are net plus tax, while invoiceamount and surplusamount
        // hold only the net sum. The surplus values are reset to the full recomputed totals.
        model.setValue("totalamount", totalInvoiceAmount.add(totalTax));

        model.setValue("totaltax",totalTax);

        model.setValue("invoiceamount", totalInvoiceAmount);
        // 原总发票金额
        model.setValue("oldtotalamount", totalInvoiceAmount.add(totalTax));
        // 剩余可开票金额
        model.setValue("surplusamount", totalInvoiceAmount);

        // 剩余可开票税额
        model.setValue("surplustax", totalTax);
        // Because the writes above were made during init, the changed row and header fields are
        // pushed to the view explicitly once endInit has run.
        model.endInit();
        updateItemFields(plugin, "unitprice","taxunitprice","taxamount","tax","amount","remainvalidamount","remainvalidtax","combinelocalamount","oriunitprice");
        updateHeadFields(plugin, "totalamount", "totaltax", "invoiceamount","oldtotalamount","surplusamount","surplustax");

    }

    /**
     * Refreshes each named header field on the view.
     */
    private static void updateHeadFields(AbstractFormPlugin plugin, String... params) {
        for (String param : params) {
            plugin.getView().updateView(param);
        }
    }

    /**
     * Refreshes every named field on every row of sim_original_bill_item, so the cost grows with
     * rows times fields.
     */
    private static void updateItemFields(AbstractFormPlugin plugin, String... params) {
        DynamicObjectCollection items = plugin.getView().getModel().getEntryEntity("sim_original_bill_item");
        IFormView view = plugin.getView();
        for (int i = 0; i < items.size(); i++) {
            for (String param : params) {
                view.updateView(param,i);
            }
        }
    }

    /**
     * Looks up and sets exrate only when the invoice currency, local currency, rate table, rate
     * date and quotation are all present. If any is missing, exrate keeps its current value.
     */
    public static void updateExrate(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        // 发票币种
        DynamicObject fromCurr = (DynamicObject) view.getModel().getValue("fromcurr");
        // 本位币
        DynamicObject toCurr = (DynamicObject) view.getModel().getValue("tocurr");
        // 汇率表
        DynamicObject exrateTable = (DynamicObject) view.getModel().getValue("exratetable");
        // 汇率日期
        Date date = (Date) view.getModel().getValue("exchangedate");
        // 取值方式
        String quotation = (String) view.getModel().getValue("quotation");
        if (null == fromCurr || null == toCurr || null == exrateTable || null == date || StringUtils.isBlank(quotation)) {
            return;
        }
        setExrateValue( plugin, fromCurr, toCurr,  exrateTable,date, quotation);
    }

    private static void setExrateValue(AbstractFormPlugin plugin, DynamicObject fromCurr, DynamicObject toCurr, DynamicObject exrateTable, Date usefulDate, String quotation) {
        // 取发票币种、本位币、汇率表、汇率日期的折算汇率
        BigDecimal exrateValue = BaseDataServiceHelper.getExchangeRateByQuoteType((Long) fromCurr.getPkValue(), (Long) toCurr.getPkValue(), (Long) exrateTable.getPkValue(), usefulDate, "0".equals(quotation));

        IFormView view = plugin.getView();
        // If no rate is found, exrate is cleared inside beginInit/endInit so the change handling
        // does not run on a null rate, and the cleared value is then pushed to the view.
        if (null == exrateValue) {
            view.getModel().beginInit();
            view.getModel().setValue("exrate", null);
            view.getModel().endInit();
            view.updateView("exrate");
        }else{
            // A rate that is found is set outside init, so the model's normal change handling runs
            // for exrate.
            view.getModel().setValue("exrate", exrateValue);
        }
    }
    /**
     * 旅客运输明细校验
     */
    public static void dealCheckTravelerItemMethod(String billNo, DynamicObjectCollection itemObjectCollection,DynamicObjectCollection dynamicObjectCollection){
        // With no passenger rows, nothing is checked, not even the item-row count.
        if(dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()){
            return;
        }
        // Passenger-transport bills allow only one goods row.
        // BillValidaterHelper.countItemNumMethod, called with null as its second argument, decides
        // the count, and more than one row throws MsgException.
        int count = BillValidaterHelper.countItemNumMethod(itemObjectCollection,null);
        if(count>1){
            String errorMsg = ResManager.loadKDString("旅客运输只支持一行商品明细","BillValidaterHelper_129","imc-sim-service", new Object[0]);
            throw new MsgException(errorMsg);
        }
        // Each error message is built by formatting this template with the bill number and the
        // row-specific message, so every failure names both the bill and the 1-based row number
        // seq.
        String templateErrorType = InvoiceCheckService.BILL_ERROR_TEMPLATE();
        for (int rowIndex = 0; rowIndex < dynamicObjectCollection.size(); rowIndex++) {
            DynamicObject travelObject = (DynamicObject) dynamicObjectCollection.get(rowIndex);
            int seq = rowIndex + 1;
            String traveler = travelObject.getString("traveler");
            String travlerError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出行人不能为空",
                    "InvoiceAllESpecialCheckService_44", "imc-sim-common"), seq);
            // For each row, the checks run in a fixed order, each a required check followed by a
            // length check: traveler ≤ 20, card type ≤ 20, card number ≤ 20, date ≤ 40, start ≤
            // 80, end ≤ 80, transport type ≤ 80. The first failure stops validation.
            InvoiceCheckService.checkNull(traveler, String.format(templateErrorType, billNo, travlerError));
            String travlerLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出行人不能超过20个字符",
                    "InvoiceAllESpecialCheckService_45", "imc-sim-common"), seq);
            InvoiceCheckService.checkLen(traveler, 20, String.format(templateErrorType, billNo, travlerLenError));
            String cardType = travelObject.getString("travelercardtype");
            String cardTypeError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出行人证件类型不能为空",
                    "InvoiceAllESpecialCheckService_46", "imc-sim-common"), seq);
            InvoiceCheckService.checkNull(cardType, String.format(templateErrorType, billNo, cardTypeError));
            String cardTypeLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出行人证件类型不能超过20个字符",
                    "InvoiceAllESpecialCheckService_47", "imc-sim-common"), seq);
            InvoiceCheckService.checkLen(cardType, 20, String.format(templateErrorType, billNo, cardTypeLenError));
            String cardNo = travelObject.getString("travelercardno");
            String cardNoError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出行人证件号码不能为空",
                    "InvoiceAllESpecialCheckService_48", "imc-sim-common"), seq);
            InvoiceCheckService.checkNull(cardNo, String.format(templateErrorType, billNo, cardNoError));
            String cardNoLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出行人证件号码不能超过20个字符",
                    "InvoiceAllESpecialCheckService_49", "imc-sim-common"), seq);
            InvoiceCheckService.checkLen(cardNo, 20, String.format(templateErrorType, billNo, cardNoLenError));

            Date travel_date = travelObject.getDate("traveldate");
            // The travel date is a Date, not a string, so its presence is checked here directly.
            // Its length is checked only after DateUtils.format turns it into text.
            if(travel_date == null){
                String travelDateError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出行日期不能为空",
                        "InvoiceAllESpecialCheckService_50", "imc-sim-common"), seq);
                String msg = String.format(templateErrorType, billNo, travelDateError);
                throw new  MsgException(msg);
            }
            String travelDate = DateUtils.format(travel_date);
            String travelDateLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出行日期不能超过40个字符",
                    "InvoiceAllESpecialCheckService_51", "imc-sim-common"), seq);
            InvoiceCheckService.checkLen(travelDate, 40, String.format(templateErrorType, billNo, travelDateLenError));
            String startPlace = travelObject.getString("travelerstartplace");
            String startPlaceError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出发地不能为空",
                    "InvoiceAllESpecialCheckService_52", "imc-sim-common"), seq);
            InvoiceCheckService.checkNull(startPlace, String.format(templateErrorType, billNo, startPlaceError));
            String startPlaceLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，出发地不能超过80个字符",
                    "InvoiceAllESpecialCheckService_53", "imc-sim-common"), seq);
            InvoiceCheckService.checkLen(startPlace, 80, String.format(templateErrorType, billNo, startPlaceLenError));
            String endPlace = travelObject.getString("travelerendplace");
            String endPlaceError = String.format(ResManager.loadKDString("旅客运输明细第%s行，到达地不能为空",
                    "InvoiceAllESpecialCheckService_54", "imc-sim-common"), seq);
            InvoiceCheckService.checkNull(endPlace, String.format(templateErrorType, billNo, endPlaceError));
            String endPlaceLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，到达地不能超过80个字符",
                    "InvoiceAllESpecialCheckService_55", "imc-sim-common"), seq);
            InvoiceCheckService.checkLen(endPlace, 80, String.format(templateErrorType, billNo, endPlaceLenError));
            String transportType = travelObject.getString("travelertransporttype");
            String transportTypeError = String.format(ResManager.loadKDString("旅客运输明细第%s行，交通工具类型不能为空",
                    "InvoiceAllESpecialCheckService_56", "imc-sim-common"), seq);
            InvoiceCheckService.checkNull(transportType, String.format(templateErrorType, billNo, transportTypeError));
            String transportTypeLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，交通工具类型不能超过80个字符",
                    "InvoiceAllESpecialCheckService_57", "imc-sim-common"), seq);
            InvoiceCheckService.checkLen(transportType, 80, String.format(templateErrorType, billNo, transportTypeLenError));
            String seatClass = travelObject.getString("travelerseatclass");
            // Seat class is required, at 20 characters or fewer, only when the transport type code
            // equals the FLIGHT, TRAIN or SHIP code. Other transport types skip both checks.
            if(TransportTypeEnum.FLIGHT.getCode().equals(transportType) || TransportTypeEnum.TRAIN.getCode().equals(transportType) || TransportTypeEnum.SHIP.getCode().equals(transportType)) {
                String seatClassError = String.format(ResManager.loadKDString("旅客运输明细第%s行，等级不能为空",
                        "InvoiceAllESpecialCheckService_58", "imc-sim-common"), seq);
                InvoiceCheckService.checkNull(seatClass, String.format(templateErrorType, billNo, seatClassError));
                String seatClassLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，等级不能超过20个字符",
                        "InvoiceAllESpecialCheckService_59", "imc-sim-common"), seq);
                InvoiceCheckService.checkLen(seatClass, 20, String.format(templateErrorType, billNo, seatClassLenError));
            }
        }
    }

    /**
     * 旅客运输
     * 校验交通工具与座位等级是否匹配
     * */
    public static void dealCheckTransportTypeMethod(DynamicObjectCollection dynamicObjectCollection){
        // No passenger rows means nothing to check. Otherwise rows are checked in order and the
        // first mismatch throws KDBizException with its 1-based row number.
        if(dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()){
            return;
        }
        for (int rowIndex = 0; rowIndex < dynamicObjectCollection.size(); rowIndex++) {
            DynamicObject travelObject = (DynamicObject) dynamicObjectCollection.get(rowIndex);
            String transportType = travelObject.getString("travelertransporttype");
            String seatClass = travelObject.getString("travelerseatclass");
            int row = rowIndex+1;
            // Only FLIGHT, TRAIN and SHIP rows are checked. Rows with any other transport type,
            // including a blank one, pass without a seat-class check.
            if(TransportTypeEnum.FLIGHT.getCode().equals(transportType) || TransportTypeEnum.TRAIN.getCode().equals(transportType) || TransportTypeEnum.SHIP.getCode().equals(transportType)) {
                if (StringUtils.isBlank(seatClass)) {
                    String errorMsg = String.format(
                            ResManager.loadKDString("当前第%s行的座位等级为空！",
                                    "InvoiceOriginalFormPlugin_49", "imc-sim-formplugin",new Object[0]), row);
                    throw new KDBizException(errorMsg);
                }
                // The stored seat-class value must appear in the list SeatClassTypeEnum returns
                // for this transport type code. Example: a row with the TRAIN code passes only if
                // its travelerseatclass value is one of the entries listed for TRAIN.
                List<String> list = SeatClassTypeEnum.getSeatClassNameByCode(transportType);
                if(!list.contains(seatClass)){
                    String errorMsg = String.format(
                            ResManager.loadKDString("当前第%s行的交通工具类与座位等级两者不匹配！",
                                    "InvoiceOriginalFormPlugin_50", "imc-sim-formplugin",new Object[0]), row);
                    throw new KDBizException(errorMsg);
                }
            }
        }
    }

}
