/*
 * Builds a new red confirmation bill. afterCreateNewData sets the applicant and the three org
 * fields. The select-invoice button opens an invoice list, and its return, handled in
 * closedCallBack, replaces the items entry with the chosen invoice's data. Edits to item fields
 * are passed to RedConfirmBillAddControl to recompute the related fields. Submit checks the items
 * and then sends the whole data entity through RedConfirmBillHelper.submit.
 */
package kd.imc.sim.formplugin.redconfirm;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillAddControl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 红字确认单新增（sim_red_confirm_bill）：选原蓝票带入确认单，改明细时重算金额税额，提交到税务平台申请。
 * <p>
 * 按钮：selectinvoice 选择原发票（发票列表 sim_vatinvoice 按当前组织，回调 selectinvoice 带回所选发票），
 * submit 提交申请；明细商品 goodsid（商品编码 bdm_goods_info）选定后带出商品信息；参数 applicant 为申请方（默认销方 2）；组织、创建组织、使用组织取当前组织。
 */
public class RedConfirmBillAddDialogPlugin extends AbstractFormPlugin {

    private static final String ITEM_SELECT_INVOICE = "selectinvoice";

    private static final String ITEM_SUBMIT = "submit";

    /**
     * This holds the same text as ITEM_SELECT_INVOICE, but it serves as the dialog action id that
     * closedCallBack matches, not as a button key.
     */
    private static final String CALLBACK_SELECT_INVOICE = "selectinvoice";

    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        Object applicant = getView().getFormShowParameter().getCustomParam("applicant");
        // When the applicant param is missing, the seller code is used.
        getModel().setValue("applicant", applicant == null ? RedInfoConstant.ApplicantEnum.SALER.getCode() : applicant);
        // All three org fields take the org id from the current request context.
        getModel().setValue("org", RequestContext.get().getOrgId());
        getModel().setValue("createorg", RequestContext.get().getOrgId());
        getModel().setValue("useorg", RequestContext.get().getOrgId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (ITEM_SELECT_INVOICE.equals(evt.getItemKey())) {
            // The filter limits the list to invoices of the current org.
            RedConfirmBillHelper.openListPage(this, new QFilter("orgid", "=", RequestContext.get().getOrgId()),
                    "sim_vatinvoice", CALLBACK_SELECT_INVOICE, null,
                    ResManager.loadKDString("选择原发票", "RedConfirmBillAddDialogPlugin_0", "imc-sim-formplugin"));
        } else if (ITEM_SUBMIT.equals(evt.getItemKey())) {
            // The item check runs on the items entry before anything is submitted.
            RedConfirmBillAddControl.checkZZSTSGLNotNull(getModel().getEntryEntity("items"));
            ApiResult result = RedConfirmBillHelper.submit(getModel().getDataEntity(true));
            // A non-null result means failure and its message is shown. Null means success.
            if (result != null) {
                getView().showErrorNotification(result.getMessage());
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("红字确认单提交成功", "RedConfirmBillAddDialogPlugin_1", "imc-sim-formplugin"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Both the action id and the return type must match, so a closed dialog without selected
        // rows is ignored.
        if (CALLBACK_SELECT_INVOICE.equals(evt.getActionId()) && evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
            if (rows.isEmpty()) {
                return;
            }
            // Only the first selected row is used.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_vatinvoice");
            // Existing items are cleared first so the invoice's lines replace them instead of
            // being added after them.
            getModel().deleteEntryData("items");
            RedConfirmBillHelper.initRedConfirmBillFromInvoice(this, invoice, "sim_vatinvoice");
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        if ("goodsid".equals(((Control) evt.getSource()).getKey())) {
            // The row passed on is the items entry's current row at the moment of selection.
            RedConfirmBillAddControl.editGoodsId(this, evt, getModel().getEntryCurrentRowIndex("items"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is handled, and its row index identifies the
        // edited item.
        ChangeData change = e.getChangeSet()[0];
        int row = change.getRowIndex();
        Object newValue = change.getNewValue();
        Object oldValue = change.getOldValue();
        switch (e.getProperty().getName()) {
            case "num":
                // Amount and price fields must carry BigDecimal values. taxrate passes only its
                // new value, as a String.
                RedConfirmBillAddControl.editNum(this, row, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "amount":
                RedConfirmBillAddControl.editAmount(this, row, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "unitprice":
                RedConfirmBillAddControl.editUnitPrice(this, row, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "taxamount":
                RedConfirmBillAddControl.editTaxAmount(this, row, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "taxunitprice":
                RedConfirmBillAddControl.editTaxUnitPrice(this, row, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "taxrate":
                RedConfirmBillAddControl.editTaxRate(this, row, (String) newValue);
                break;
            default:
                break;
        }
    }
}
