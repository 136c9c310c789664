/*
 * Routes toolbar clicks on the request bill list down one of three paths. Reverse operations
 * gather the selected bills' eligible invoices and open the select-invoice dialog, and when that
 * dialog closes, the reverse workbench opens in a new main tab with the dialog's return data. The
 * two workbench buttons open their forms with the selected primary keys. Issue submission first
 * validates the selection, then opens the device dialog, and when that dialog closes it pushes the
 * bills together with the chosen device. Selected rows are read from billlistap again at each step
 * rather than stored.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;

/**
 * 开票申请单列表（sim_original_bill）：提交开票
 * <p>
 * 红冲、作废、重开（按钮 bill_red、bill_red_reopen、bill_invalid、bill_invalid_reopen、bill_reopen）：所选单据可操作的发票
 * 放入选择发票对话框 sim_bill_select_invoice（回调 select_invoice），对话框返回后打开逆向工作台 sim_bill_process_reverse
 */
public class OriginalBillListPlugin extends AbstractListPlugin {

    /** 提交开票按钮 */
    private static final String ITEM_ISSUE = "tblissue";

    /** 选择开票设备/数电账号的对话框，关闭时返回 {deviceNo, terminalNo, account, is2MQ, isMergeBill, isMergeBillDetail} */
    private static final String SELECT_DEVICE = "sim_select_device";

    /**
     * Action id given to the device dialog; closedCallBack matches it to push the selected bills
     * for issue.
     */
    private static final String CALLBACK_SELECT_DEVICE = "select_device";

    /** 开票工作台按钮 -> 工作台表单（sim_bill_workbench、sim_split_process），以选中单据打开 */
    private static final Map<String, String> WORKBENCH_ITEMS = new HashMap<>(2);

    static {
        WORKBENCH_ITEMS.put("tblworkbench", "sim_bill_workbench");
        WORKBENCH_ITEMS.put("tblsplitprocess", "sim_split_process");
    }

    /** 选择发票对话框，关闭时返回 {operateKey, orgid, invoicePairList} */
    private static final String SELECT_INVOICE = "sim_bill_select_invoice";

    /**
     * Action id given to the select-invoice dialog; closedCallBack matches it to open the reverse
     * workbench.
     */
    private static final String CALLBACK_SELECT_INVOICE = "select_invoice";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Reverse keys are tested first, so a key accepted by isReverseOperation is never treated
        // as a workbench or issue key.
        if (OriginSelectInvoiceControl.isReverseOperation(evt.getItemKey())) {
            openSelectInvoice(evt.getItemKey());
            return;
        }
        // Workbench buttons open with whatever rows are selected, including none, and the map
        // lookup picks the target form id.
        if (WORKBENCH_ITEMS.containsKey(evt.getItemKey())) {
            openWorkbench(WORKBENCH_ITEMS.get(evt.getItemKey()));
            return;
        }
        // Any key not handled above and not tblissue is ignored by this plugin.
        if (!ITEM_ISSUE.equals(evt.getItemKey())) {
            return;
        }
        // Issue submission needs at least one selected row; an empty selection only shows a tip.
        Object[] pks = selectedPks();
        if (pks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要提交开票的单据", "OriginalBillListPlugin_0", "imc-sim-formplugin"));
            return;
        }
        DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks);
        // The result of checkOnlyType, if any, is not used; the device check below decides whether
        // to go on.
        OriginalBillPluginIssueControl.checkOnlyType(bills);
        // All selected bills must pass checkBillDev, or no dialog is opened.
        if (!OriginalBillPluginIssueControl.checkBillDev(bills)) {
            getView().showTipNotification(ResManager.loadKDString("所选单据的开票设备不一致，不能一起提交", "OriginalBillListPlugin_1", "imc-sim-formplugin"));
            return;
        }
        // Once checkBillDev has passed, the first bill stands for the whole selection: its seller
        // tax number, invoice type and jqbh seed the device dialog.
        Map<String, Object> params = new HashMap<>(4);
        params.put("salertaxno", bills[0].getString("salertaxno"));
        params.put("invoicetype", bills[0].getString("invoicetype"));
        params.put("jqbh", bills[0].getString("jqbh"));
        ViewUtil.openDialog(this, params, SELECT_DEVICE, CALLBACK_SELECT_DEVICE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        // instanceof is false for null, so a callback with no return data opens nothing.
        if (CALLBACK_SELECT_INVOICE.equals(evt.getActionId()) && evt.getReturnData() instanceof Map) {
            openReverseWorkbench((Map<String, Object>) evt.getReturnData());
            return;
        }
        if (CALLBACK_SELECT_DEVICE.equals(evt.getActionId()) && evt.getReturnData() instanceof Map) {
            // Keys are read again at callback time, so the push uses the rows selected when the
            // device dialog closes, together with its returned choice.
            OriginalBillPluginIssueControl.issuePush(this, selectedPks(), (Map<String, Object>) evt.getReturnData());
        }
    }

    /**
     * 以选中单据打开工作台；手工处理工作台以部分开具（pratiques）进入处理步骤
     */
    private void openWorkbench(String formId) {
        Map<String, Object> params = new HashMap<>(2);
        // The keys are wrapped in a JSONArray, and BillWorkbenchPlugin.getPks reads pks back with
        // a cast to JSONArray.
        params.put("pks", new JSONArray(Arrays.asList(selectedPks())));
        if ("sim_split_process".equals(formId)) {
            params.put("pageSource", "pratiques");
        }
        // The form id also serves as the callback action id.
        ViewUtil.openDialog(this, params, formId, formId);
    }

    private Object[] selectedPks() {
        // Reads the current selection from the billlistap list control on every call; nothing is
        // cached.
        BillList billList = getView().getControl("billlistap");
        return billList.getSelectedRows().getPrimaryKeyValues();
    }

    /** 所选单据可红冲、作废的发票（重开为未生效的冲红/作废单据）放入选择发票对话框 */
    private void openSelectInvoice(String operateKey) {
        // geFilterInvoice receives both the keys and the operate key, so which invoices qualify
        // depends on the operation clicked.
        List<DynamicObject> invoices = OriginSelectInvoiceControl.geFilterInvoice(selectedPks(), operateKey);
        if (invoices.isEmpty()) {
            // format puts the operation's display name into the %s of the message.
            getView().showTipNotification(String.format(ResManager.loadKDString("所选单据没有可%s的发票", "OriginalBillListPlugin_2", "imc-sim-formplugin"),
                    OriginSelectInvoiceControl.getReverseOperateName(operateKey)));
            return;
        }
        // Each invoice is flattened into a JSONObject map so that it can travel as a dialog
        // parameter.
        List<JSONObject> invoiceList = new ArrayList<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            invoiceList.add(new JSONObject(DynamicObjectUtil.dynamicObjectToMap(invoice, false)));
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put(OriginSelectInvoiceControl.OPERATE_KEY, operateKey);
        params.put("invoiceList", invoiceList);
        ViewUtil.openDialog(this, params, SELECT_INVOICE, CALLBACK_SELECT_INVOICE);
    }

    /** 选择发票对话框返回的参数打开逆向工作台，未选发票时不打开 */
    private void openReverseWorkbench(Map<String, Object> returnData) {
        // The cast expects invoicePairList to be a List; a missing or empty list opens no
        // workbench.
        List<?> pairList = (List<?>) returnData.get("invoicePairList");
        if (pairList == null || pairList.isEmpty()) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(OriginSelectInvoiceControl.SIM_BILL_PROCESS_REVERSE);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The dialog's return map is passed unchanged as the workbench's custom parameters, and
        // BillReverseCustomEvent reads operateKey and invoicePairList from it.
        parameter.setCustomParams(returnData);
        getView().showForm(parameter);
    }
}
