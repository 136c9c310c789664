/*
 * Routes the reverse workbench's custom control events to three handler classes, creating a new
 * handler for each event. The groups are the exact name init, the reverseReIssue/ prefix and the
 * issue/ prefix.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseReIssueCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseReIssueResultCustomEvent;

/**
 * 逆向工作台（sim_bill_process_reverse）：红冲、作废、重开。
 * <p>
 * 页面自定义控件 workbench 发出事件：init 生成冲红/作废与重开单据，reverseReIssue/* 提交，issue/* 开票结果。
 * 打开参数（开票申请单列表在选择发票对话框关闭后传入）：operateKey、orgid、invoicePairList。
 */
public class BillReverseWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        // init is matched exactly, not as a prefix. Event names outside the three groups are
        // ignored, and the plugin has no confirm or close callbacks.
        if ("init".equals(eventName)) {
            new BillReverseCustomEvent().customEvent(this, e);
        } else if (eventName.startsWith("reverseReIssue/")) {
            new BillReverseReIssueCustomEvent().customEvent(this, e);
        } else if (eventName.startsWith("issue/")) {
            new BillReverseReIssueResultCustomEvent().customEvent(this, e);
        }
    }
}
