/*
 * When the unlock button is clicked, passes the primary keys of the rows selected in billlistap to
 * BillRiskControlService.unlockRiskRecord. Other buttons do nothing here.
 */
package kd.imc.sim.formplugin.risk;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/**
 * 风控记录列表（sim_risk_control_record）：解锁所选的锁定中风控记录
 */
public class RiskControlRecordListPlugin extends AbstractListPlugin {

    /** 解锁按钮 */
    private static final String ITEM_UNLOCK = "tblunlock";

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (ITEM_UNLOCK.equals(evt.getItemKey())) {
            BillList billList = getView().getControl("billlistap");
            // The keys are passed as they are, with no empty-selection check at this level.
            BillRiskControlService.unlockRiskRecord(billList.getSelectedRows().getPrimaryKeyValues());
        }
    }
}
