/*
 * Handles the toolbar of the pending-invoice list. Delete goes to WaitInvoiceControl. Both
 * batch-issue buttons load the selection, check it with BatchInvoiceControl.checkSelectData and
 * open sim_select_device with a callback id. closedCallBack then uses that id to choose between
 * ordinary and vehicle batch issuing. Reissue gets a reissue invoice for each selected record
 * under one shared batch number and reports all per-invoice errors together.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

import org.apache.commons.lang3.StringUtils;

/**
 * 待开发票列表（sim_vatinvoice 的待开发票，机动车待开为 sim_vatinvoice_vehicles，列表控件 billlistap）：
 * tbldelete 删除、tblbatchissue 批量开票、tblvehiclebatchissue 机动车批量开票、tblreissue 重开作废发票。
 * 批量开票先打开选择开票设备的对话框 sim_select_device（回调 batch_issue、vehicle_batch_issue，
 * 关闭时返回 {deviceNo, terminalNo, account}）
 */
public class WaitInvoiceListPlugin extends AbstractListPlugin {

    private static final String SELECT_DEVICE = "sim_select_device";

    private static final String CALLBACK_BATCH_ISSUE = "batch_issue";

    private static final String CALLBACK_VEHICLE_BATCH_ISSUE = "vehicle_batch_issue";

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "tbldelete":
                new WaitInvoiceControl().deleteWaitInvoice(this);
                break;
            case "tblbatchissue":
                selectDevice(CALLBACK_BATCH_ISSUE);
                break;
            case "tblvehiclebatchissue":
                selectDevice(CALLBACK_VEHICLE_BATCH_ISSUE);
                break;
            case "tblreissue":
                reIssue();
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A dialog closed without returning a map is ignored.
        if (!(evt.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> device = (Map<String, Object>) evt.getReturnData();
        if (CALLBACK_BATCH_ISSUE.equals(evt.getActionId())) {
            // The selection is reloaded from the list at callback time instead of being kept from
            // selectDevice, so whatever is selected when the dialog closes is what gets issued.
            BatchInvoiceControl.doBatchInvoice(device.get("deviceNo"), device.get("terminalNo"), selected());
        } else if (CALLBACK_VEHICLE_BATCH_ISSUE.equals(evt.getActionId())) {
            // Vehicle issuing passes the account from the dialog where ordinary issuing passes
            // terminalNo.
            BatchInvoiceControl.doBatchVehicleInvoice((String) device.get("deviceNo"), (String) device.get("account"), selected());
        }
    }

    /** 校验所选待开发票可批量开具（同一发票种类），再选择开票设备 */
    private void selectDevice(String callBackId) {
        DynamicObject[] invoices = selected();
        // With true, checkSelectData returns the shared invoice type; a blank result stops here
        // with a tip and opens no dialog.
        String invoiceType = BatchInvoiceControl.checkSelectData(invoices, true);
        if (StringUtils.isBlank(invoiceType)) {
            getView().showTipNotification(ResManager.loadKDString("请选择同一发票种类的发票批量开票", "WaitInvoiceListPlugin_0", "imc-sim-formplugin"));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        // The seller tax number and jqbh are taken from the first selected invoice only.
        params.put("salertaxno", invoices[0].getString("salertaxno"));
        params.put("invoicetype", invoiceType);
        params.put("jqbh", invoices[0].getString("jqbh"));
        ViewUtil.openDialog(this, params, SELECT_DEVICE, callBackId);
    }

    /** 作废发票重开：逐张生成（或取已生成的）重开发票，不能重开的逐张提示 */
    private void reIssue() {
        DynamicObject[] invoices = selected();
        // The return value is not used; the check runs before any reissue is attempted.
        BatchInvoiceControl.checkSelectData(invoices, false);
        // One batch number is shared by every reissue made in this click.
        String belongNo = UUID.getBatchNumber();
        StringBuilder errors = new StringBuilder();
        for (DynamicObject invoice : invoices) {
            // A KDBizException for one invoice is recorded and the loop goes on; any other
            // exception stops the remaining invoices.
            try {
                InvalidInvoiceControl.getReIssueInvoice(invoice, belongNo);
            } catch (KDBizException e) {
                // Each failure appends its billno and message, so several failures show as one
                // notification.
                errors.append(String.format(ResManager.loadKDString("单据编号%1$s：%2$s；", "WaitInvoiceListPlugin_1", "imc-sim-formplugin"),
                        invoice.getString("billno"), e.getMessage()));
            }
        }
        if (errors.length() > 0) {
            getView().showErrorNotification(errors.toString());
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("重开成功", "WaitInvoiceListPlugin_2", "imc-sim-formplugin"));
        }
    }

    private DynamicObject[] selected() {
        BillList billList = getView().getControl("billlistap");
        // Full records are loaded for the selected primary keys with the list's own entity type,
        // so the same code serves both the sim_vatinvoice and sim_vatinvoice_vehicles lists.
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }
}
