package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;

/**
 * 开票申请单列表（sim_original_bill）：提交开票
 */
public class OriginalBillListPlugin extends AbstractListPlugin {

    /** 提交开票按钮 */
    private static final String ITEM_ISSUE = "tblissue";

    /** 选择开票设备/数电账号的对话框，关闭时返回 {deviceNo, terminalNo, account, is2MQ, isMergeBill, isMergeBillDetail} */
    private static final String SELECT_DEVICE = "sim_select_device";

    private static final String CALLBACK_SELECT_DEVICE = "select_device";

    /** 开票工作台按钮 -> 工作台表单（sim_bill_workbench、sim_split_process），以选中单据打开 */
    private static final Map<String, String> WORKBENCH_ITEMS = new HashMap<>(2);

    static {
        WORKBENCH_ITEMS.put("tblworkbench", "sim_bill_workbench");
        WORKBENCH_ITEMS.put("tblsplitprocess", "sim_split_process");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (WORKBENCH_ITEMS.containsKey(evt.getItemKey())) {
            openWorkbench(WORKBENCH_ITEMS.get(evt.getItemKey()));
            return;
        }
        if (!ITEM_ISSUE.equals(evt.getItemKey())) {
            return;
        }
        Object[] pks = selectedPks();
        if (pks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要提交开票的单据", "OriginalBillListPlugin_0", "imc-sim-formplugin"));
            return;
        }
        DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks);
        OriginalBillPluginIssueControl.checkOnlyType(bills);
        if (!OriginalBillPluginIssueControl.checkBillDev(bills)) {
            getView().showTipNotification(ResManager.loadKDString("所选单据的开票设备不一致，不能一起提交", "OriginalBillListPlugin_1", "imc-sim-formplugin"));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("salertaxno", bills[0].getString("salertaxno"));
        params.put("invoicetype", bills[0].getString("invoicetype"));
        params.put("jqbh", bills[0].getString("jqbh"));
        ViewUtil.openDialog(this, params, SELECT_DEVICE, CALLBACK_SELECT_DEVICE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (CALLBACK_SELECT_DEVICE.equals(evt.getActionId()) && evt.getReturnData() instanceof Map) {
            OriginalBillPluginIssueControl.issuePush(this, selectedPks(), (Map<String, Object>) evt.getReturnData());
        }
    }

    /**
     * 以选中单据打开工作台；手工处理工作台以部分开具（pratiques）进入处理步骤
     */
    private void openWorkbench(String formId) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("pks", new JSONArray(Arrays.asList(selectedPks())));
        if ("sim_split_process".equals(formId)) {
            params.put("pageSource", "pratiques");
        }
        ViewUtil.openDialog(this, params, formId, formId);
    }

    private Object[] selectedPks() {
        BillList billList = getView().getControl("billlistap");
        return billList.getSelectedRows().getPrimaryKeyValues();
    }
}
