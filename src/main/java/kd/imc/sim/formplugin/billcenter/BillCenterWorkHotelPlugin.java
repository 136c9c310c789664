/*
 * Handles the hotel workbench form by routing each custom control event, by its name prefix, to
 * the bill-center handler for that tab. A new handler is created for every event, so the handlers
 * keep no state across events.
 */
package kd.imc.sim.formplugin.billcenter;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.billcenter.workhotel.event.BillCenterCommonCustomEvent;
import kd.imc.sim.billcenter.workhotel.event.BillCenterIssueResultCustomEvent;
import kd.imc.sim.billcenter.workhotel.event.BillCenterPreviewCustomEvent;
import kd.imc.sim.billcenter.workhotel.event.BillCenterProcessCustomEvent;

/**
 * 酒店工作台（表单 sim_bill_workhotel，自定义控件 invoiceworkhotel）：按事件名把自定义控件的事件交给账单中心的各页签事件类。
 * <p>
 * 打开参数：pks 账单中心（sim_isomerism_bill_data）主键数组；
 * 事件：common/tip、init（公共），process/*（单据处理），preview/*（发票预览），issue/*（开票结果）。
 */
public class BillCenterWorkHotelPlugin extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        if (event.startsWith("process/")) {
            new BillCenterProcessCustomEvent().customEvent(this, e);
        } else if (event.startsWith("preview/")) {
            new BillCenterPreviewCustomEvent().customEvent(this, e);
        } else if (event.startsWith("issue/")) {
            new BillCenterIssueResultCustomEvent().customEvent(this, e);
        } else {
            // Events with no recognised prefix, including common ones and init, go to the common
            // handler.
            new BillCenterCommonCustomEvent().customEvent(this, e);
        }
    }
}
