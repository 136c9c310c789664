/*
 * Lets the user pick a different selling organization on the invoice form. A click on tbleditorg
 * passes the current orgid to EditOrgController, which opens the selection view. The close
 * callback writes the first selected row's primary key back into orgid.
 */
package kd.imc.sim.formplugin.editorg;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 开票（sim_vatinvoice）表单：选择销售组织按钮 tbleditorg，打开与开票组织（orgid）同税号的税务组织列表（bdm_org）；
 * 选中的组织回填开票组织，由开票组织的值改变事件重取销方信息
 */
public class EditOrgPlugin extends AbstractFormPlugin {

    /** 选择销售组织按钮 */
    private static final String ITEM_EDIT_ORG = "tbleditorg";

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (ITEM_EDIT_ORG.equals(evt.getItemKey())) {
            // The organization's id is read as a long from whatever orgid currently holds, and the
            // controller uses it to open the selection view.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid"));
            new EditOrgController().openEditOrgView(this, orgId, ResManager.loadKDString("选择销售组织", "EditOrgPlugin_0", "imc-sim-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Any other action id, non-collection return data or an empty selection leaves orgid
        // unchanged; when several rows come back only the first is used.
        if (EditOrgController.EDIT_ORG_CALLBACK.equals(evt.getActionId()) && evt.getReturnData() instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) evt.getReturnData()).isEmpty()) {
            getModel().setValue("orgid", ((ListSelectedRowCollection) evt.getReturnData()).get(0).getPrimaryKeyValue());
        }
    }
}
