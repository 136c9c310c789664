/*
 * Handles the invoice application bill edit form by routing platform events to control and util
 * classes. It keeps little state of its own, using the page cache for suppression flags and
 * CacheHelper entries keyed by bill number. afterBindData records the original totals of
 * system-sourced bills. On save, beforeDoOperation checks red-bill data, those totals and the
 * traveler rows, and cancels the save with a notification on a business error. Edits that change
 * line amounts queue a client callback, and clientCallBack then recomputes the bill totals once,
 * outside the change event.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.AllESpecialTypeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginBaseControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginCopyRedInfoControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginTaxCodeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

/**
 * 开票申请单编辑界面（sim_original_bill）：把平台的事件转给已有的控制类。
 * <p>
 * 首次提交未给出、此处取定的键：分录工具栏按钮 itemadd（增行）、itemcopy（复制行）；
 * 选择待冲蓝票的列表回调 select_blue_invoice（点击 blueinvoiceno 打开 sim_vatinvoice 列表）；
 * 旅客运输明细分录 travelers；系统来源单据打开时缓存的原合计金额 单据编号+invoiceamount/totalamount/totaltax，
 * 标记 单据编号+needCheckTotalAmount，保存时据此校验合计不变。
 */
public class InvoiceOriginalFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY = OriginalBillPluginBaseControl.KEY_ENTRY_ENTITY;

    private static final String ITEM_NEW_DISCOUNT_ROW = "newdiscountrow";

    private static final String ITEM_ADD_ROW = "itemadd";

    private static final String ITEM_COPY_ROW = "itemcopy";

    /**
     * The same action id links the list opened in click to the handling in closedCallBack.
     */
    private static final String CALLBACK_BLUE_INVOICE = "select_blue_invoice";

    private static final String TRAVELERS = "travelers";

    @Override
    public void registerListener(EventObject e) {
        // Registering the listener is what makes click() fire for the blueinvoiceno text field.
        InvoiceOriginalFormControl.addTextEditClickListener(this, "blueinvoiceno");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Bills that BotpHelper reports as created from a source bill get a separate
        // initialisation from manually created ones.
        if (BotpHelper.isBotpCreateBill(this)) {
            OriginalBillPluginAddControl.initBotpBill(this);
        } else {
            OriginalBillPluginAddControl.initNewBill(this, getView());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The entry rows are read once and passed to the controls that set row editability.
        DynamicObjectCollection items = getModel().getEntryEntity(ENTRY);
        InvoiceOriginalFormControl.notEdit(this);
        if (BotpHelper.isBotpCreateBill(this)) {
            InvoiceOriginalFormControl.botpNotEdit(this);
            InvoiceOriginalFormControl.dealItemEnalbeStatus(items, this);
        }
        InvoiceOriginalFormControl.editableInfluence(items, getModel().getValue("editable"), this);
        InvoiceOriginalFormControl.itemEditAble(items, (Boolean) getModel().getValue("taxadjust"), this);
        OriginalBillPluginControl.initInvoiceSpecialType(this, (String) getModel().getValue("invoicetype"));
        AllESpecialTypeControl.showOrHideFields(this, false);
        AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(this);
        // 系统来源的单据：记下原合计，保存时校验
        String billNo = (String) getModel().getValue("billno");
        // Only bills with a non-blank systemsource cache their totals. The keys use the bill
        // number, not the page id, and the "1" flag is what beforeDoOperation checks on save.
        if (StringUtils.isNotBlank(getModel().getValue("systemsource"))) {
            CacheHelper.put(billNo + "invoiceamount", getModel().getValue("invoiceamount").toString());
            CacheHelper.put(billNo + "totalamount", getModel().getValue("totalamount").toString());
            CacheHelper.put(billNo + "totaltax", getModel().getValue("totaltax").toString());
            CacheHelper.put(billNo + "needCheckTotalAmount", "1");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view = getView();
        IPageCache cache = getPageCache();
        // If any of the three page-cache flags is present, every handler below is skipped, so
        // programmatic writes made while a flag is set cause no recalculation.
        if (cache.get("not_property_change" + view.getPageId()) != null
                || cache.get(OriginalBillPluginControl.DOES_NOT_CHANGE) != null
                || cache.get(OriginalBillPluginCopyRedInfoControl.FILL_COPY_INFO) != null) {
            return;
        }
        // Only the first change of the set is processed, so a multi-row change affects only the
        // first row.
        ChangeData change = e.getChangeSet()[0];
        Object newValue = change.getNewValue();
        Object oldValue = change.getOldValue();
        int row = change.getRowIndex();
        // Set by the cases that change line amounts, so the bill totals are refreshed once after
        // the switch.
        boolean updateTotal = false;
        switch (e.getProperty().getName()) {
            case "num":
                OriginalBillPluginControl.changeNum(this, view, newValue, oldValue, row);
                updateTotal = true;
                break;
            case "unitprice":
                OriginalBillPluginControl.changeUnitPrice(this, view, newValue, oldValue, row);
                updateTotal = true;
                break;
            case "taxunitprice":
                OriginalBillPluginControl.changeTaxUnitPrice(this, view, newValue, oldValue, row);
                updateTotal = true;
                break;
            case "taxrate":
                OriginalBillPluginControl.changeTaxRate(this, view, newValue, oldValue, row);
                updateTotal = true;
                break;
            case "amount":
                OriginalBillPluginControl.changeAmount(this, view, newValue, oldValue, row);
                updateTotal = true;
                break;
            case "taxamount":
                OriginalBillPluginControl.changeTaxAmount(this, view, newValue, oldValue, row);
                updateTotal = true;
                break;
            case "tax":
                OriginalBillPluginControl.changeTaxAdjust(this, view, newValue, oldValue, row);
                break;
            case "policylogo":
                OriginalBillPluginControl.changeYHZC(this, view, newValue, oldValue, row);
                break;
            case "policycontants":
                OriginalBillPluginControl.changeYHZCNR(this, view, newValue, oldValue, row);
                break;
            case "specialtype":
                OriginalBillPluginControl.changeSpecialType(this);
                break;
            case "fromamount":
                OriginalBillPluginControl.changeFromAmount(view, newValue, oldValue, row);
                break;
            case "fromtaxamount":
                OriginalBillPluginControl.changeFromTaxAmount(view, newValue, oldValue, row);
                break;
            case "gift":
                // The gift handler decides for itself whether the totals need updating.
                updateTotal = OriginalBillPluginControl.changeFromGift(view, newValue, oldValue, row);
                break;
            case "modelnumrate":
                OriginalBillPluginControl.changeModelNumRate(view, newValue, oldValue, row);
                break;
            case "taxationstyle":
                OriginalBillPluginZSFSControl.changeZSFS(this, view, newValue, oldValue);
                break;
            case "deduction":
                // The deduction handler's return value decides the total refresh, and the casts
                // assume BigDecimal values.
                updateTotal = OriginalBillPluginZSFSControl.editDeduction(this, view, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "invoicetype":
                OriginalBillFormEditUtil.editINVOICETYPE(this, newValue, oldValue);
                OriginalBillPluginControl.initInvoiceSpecialType(this, (String) newValue);
                break;
            case "buyerphone":
                OriginalBillFormEditUtil.editBUYERPHONE(this, newValue);
                break;
            case "buyeremail":
                OriginalBillFormEditUtil.editBUYEREMAIL(this, newValue);
                break;
            case "buyerbank":
                OriginalBillFormEditUtil.editBUYERBANK(this, newValue);
                break;
            case "buyeraddr":
                OriginalBillFormEditUtil.editBUYERADDR(this, newValue);
                break;
            case "applicant":
                OriginalBillFormEditUtil.editAPPLICANT(this, newValue);
                break;
            case "infocode":
                // All-electronic invoices, including the all-electronic paper form, go through
                // editRedConfirmBill; other invoice types go through editINFOCODE, which also
                // receives the bill number.
                if (isAllE()) {
                    OriginalBillFormEditUtil.editRedConfirmBill(this, newValue, oldValue);
                } else {
                    OriginalBillFormEditUtil.editINFOCODE(this, getModel().getValue("billno"), newValue, oldValue);
                }
                break;
            case "blueinvoicecode":
                OriginalBillFormEditUtil.editBLUEINVOICECODE(this, newValue);
                break;
            case "blueinvoiceno":
                OriginalBillFormEditUtil.editBLUEINVOICECONO(this, newValue);
                break;
            case "originalissuetime":
                OriginalBillFormEditUtil.editORIGINALISSUETIME(this, newValue);
                break;
            // All four fields feed the exchange rate, so each one triggers the same full rate
            // update.
            case "fromcurr":
            case "exratetable":
            case "exchangedate":
            case "quotation":
                InvoiceOriginalFormControl.updateExrate(this);
                break;
            case "exrate":
                InvoiceOriginalFormControl.editExchangeRte(this, (String) getModel().getValue("quotation"), (BigDecimal) newValue);
                break;
            default:
                break;
        }
        if (updateTotal) {
            // The totals are recomputed later in clientCallBack under this same name, not inside
            // the change event.
            view.addClientCallBack(OriginalBillPluginControl.UPDATE_BILL_TOTAL_AMOUNT, 100);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        IFormView view = getView();
        // Every F7 handler works on the entry's current row index rather than on a row taken from
        // the event.
        int row = getModel().getEntryCurrentRowIndex(ENTRY);
        switch (((Control) evt.getSource()).getKey()) {
            case "goodsid":
                OriginalBillPluginTaxCodeControl.selectGoodsId(evt, view, row);
                break;
            case "taxratecodeid":
                OriginalBillPluginControl.afterF7TaxCode(row, view);
                break;
            case "materielfield":
                OriginalBillPluginControl.afterF7Materiel(row, view);
                break;
            case "expenseitem":
                OriginalBillPluginControl.afterF7ExpenseItem(row, view);
                break;
            case "unitfield":
                OriginalBillPluginControl.afterF7UnitSelect(row, view);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case ITEM_NEW_DISCOUNT_ROW:
                OriginalBillPluginRowControl.addDiscountRow(this, getView());
                break;
            case ITEM_ADD_ROW:
                // The current row count is passed, so with 3 rows the new row gets index 3 and is
                // appended at the end.
                OriginalBillPluginRowControl.addRow(getView(), getModel().getEntryEntity(ENTRY).size());
                break;
            case ITEM_COPY_ROW:
                OriginalBillPluginRowControl.copyRow(this, getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("blueinvoiceno".equals(((Control) evt.getSource()).getKey())) {
            ViewUtil.openListPage(this, null, "sim_vatinvoice", CALLBACK_BLUE_INVOICE);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The result is handled only when the list returns a selection; closing without one
        // returns no ListSelectedRowCollection.
        if (CALLBACK_BLUE_INVOICE.equals(e.getActionId()) && e.getReturnData() instanceof ListSelectedRowCollection) {
            Object[] pks = ((ListSelectedRowCollection) e.getReturnData()).getPrimaryKeyValues();
            DynamicObject[] invoices = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            // Only the first selected invoice fills the blue invoice code and number, while all
            // selected invoices are passed to copyVatInvoiceDetail.
            getModel().setValue("blueinvoicecode", invoices[0].get("invoicecode"));
            getModel().setValue("blueinvoiceno", invoices[0].get("invoiceno"));
            OriginalBillPluginCopyRedInfoControl.copyVatInvoiceDetail(this, invoices);
            // Records that the current lines were copied from an invoice; this happens after the
            // copy.
            getPageCache().put(OriginalBillPluginCopyRedInfoControl.ITEM_TYPE, OriginalBillPluginCopyRedInfoControl.FROM_INVOICE);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only the three taxation-style confirmation dialogs are handled here; any other callback
        // id is ignored.
        if (!"ZSFS_NORMAL".equals(callBackId) && !"ZSFS_DIFFERENCE_LEVY".equals(callBackId) && !"ZSFS_REDUCED_TAX".equals(callBackId)) {
            return;
        }
        // 是：清空明细后按新的征收方式处理；否：恢复原征收方式
        String oldZsfs = getPageCache().get("oldZSFS");
        if (e.getResult() == MessageBoxResult.Yes) {
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(getView());
            OriginalBillPluginZSFSControl.changeZSFS(this, getView(), getModel().getValue("taxationstyle"), oldZsfs);
        } else {
            // The old style is written between noReact and react, so react comes after the write.
            OriginalBillHelper.noReact(getView());
            getModel().setValue("taxationstyle", oldZsfs);
            OriginalBillHelper.react(getView());
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (OriginalBillPluginControl.UPDATE_BILL_TOTAL_AMOUNT.equals(e.getName())) {
            OriginalBillPluginBaseControl.updateBillTotalAmount(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation of a FormOperate source is checked; every other operation passes
        // through unchanged.
        if (!(args.getSource() instanceof FormOperate) || !"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        DynamicObject bill = getModel().getDataEntity(true);
        String billNo = bill.getString("billno");
        try {
            // Bills with billproperties "-1" get the red confirmation check. Non all-electronic
            // bills also get the red info check, which runs first.
            if ("-1".equals(bill.getString("billproperties"))) {
                if (!isAllE()) {
                    OriginalBillFormEditUtil.checkBillRedInfoDO(bill);
                }
                OriginalBillFormEditUtil.checkBillRedConfirmBillDO(bill);
            }
            // The flag is present only for system-sourced bills cached in afterBindData, so only
            // those bills have their totals compared.
            if (CacheHelper.get(billNo + "needCheckTotalAmount") != null) {
                OriginalBillFormEditUtil.systemSourceSaveDataCheck(bill);
            }
            DynamicObjectCollection travelers = bill.getDynamicObjectCollection(TRAVELERS);
            // Traveler rows are checked against the main entry and then for transport type. A
            // failure in any earlier check skips these.
            InvoiceOriginalFormControl.dealCheckTravelerItemMethod(billNo, bill.getDynamicObjectCollection(ENTRY), travelers);
            InvoiceOriginalFormControl.dealCheckTransportTypeMethod(travelers);
        } catch (KDBizException | MsgException e) {
            getView().showErrorNotification(e.getMessage());
            args.setCancel(true);
        }
    }

    /** 数电发票（含数电纸票） */
    private boolean isAllE() {
        // True when the invoice type is all-electronic or the iselepaper value marks an
        // all-electronic paper invoice.
        return InvoiceUtils.isAllEInvoice((String) getModel().getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"));
    }
}
