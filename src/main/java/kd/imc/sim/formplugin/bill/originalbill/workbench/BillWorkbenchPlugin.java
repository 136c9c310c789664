/*
 * Dispatches events from the workbench custom control by name prefix to per-tab handler objects. A
 * new handler is created for each event, so handlers carry nothing from one event to the next.
 * Confirm and close callbacks raised by those handlers come back here and are mapped by id to
 * BillProcessTabUtil methods. A confirmed exit, and a close after a completed issue, both call
 * BillHelper.clearWorkbench with the pks parameter. Saving reads the page cache entry
 * saveDataJsonArs, converts it with the overridable json2Array, and then reports through the
 * preview/save_data handler.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 开票工作台（表单 sim_bill_workbench，自定义控件 workbench）：按事件名前缀把自定义控件的事件交给各页签的事件类，
 * 把事件类注册的确认框、弹窗回调交给已有的处理方法。
 * <p>
 * 打开参数：pks 单据主键数组（由开票申请单列表的 tblworkbench 按钮传入）；
 * 未见首版代码打开的弹窗回调标识取其回写控件的事件名：process/blueinvoice（选蓝票）、process/openredinfolist（选红字信息表）、
 * process/queryPlace（选地点）、preview/save_data（保存结果弹窗）。
 */
public class BillWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        if (event.startsWith("bill/")) {
            new BillTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("process/")) {
            processEvent(e);
        } else if (event.startsWith("preview/")) {
            new BillPreviewTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("issue/")) {
            new BillIssueResultTabCustomEvent().customEvent(this, e);
        } else {
            // init、close、common/*
            new BillCommonCustomEvent().customEvent(this, e);
            // For close, the common handler runs first, and the check below reads the same event
            // args.
            if ("close".equals(event)) {
                JSONObject args = JSONObject.parseObject(e.getEventArgs());
                // Release needs both conditions, e.g. {curIndex:3, resultIsComplete:true}. A
                // curIndex of 2, or a missing or false flag, skips clearWorkbench, and comparing
                // with equals avoids unboxing a missing value.
                if (Integer.valueOf(3).equals(args.getInteger("curIndex")) && Boolean.TRUE.equals(args.getBoolean("resultIsComplete"))) {
                    // 开票完成直接关闭时释放单据占用
                    BillHelper.clearWorkbench(getPks());
                }
            }
        }
    }

    /**
     * 处理页签：下一步校验
     */
    private void processEvent(CustomEventArgs e) {
        if ("process/processnextstep".equals(e.getEventName())) {
            try {
                Map<String, Object> result = BillProcessTabUtil.processnextstep(this, JSONObject.parseObject(e.getEventArgs()));
                // An empty result map sends nothing, so the control gets no nextstepcheck reply in
                // that case.
                if (!result.isEmpty()) {
                    AbstractBillWorkbenchCustomEvent.updateCustomControl(this, result, "process/nextstepcheck");
                }
            } catch (Exception ex) {
                // Any exception is reported through handleExcepiton, and the control still
                // receives an error reply under process/nextstepcheck.
                AbstractBillWorkbenchCustomEvent.handleExcepiton(this, ex);
                AbstractBillWorkbenchCustomEvent.updateCustomControlError(this, null, "process/nextstepcheck");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only an explicit Yes counts, though common/show_confirm is passed on whatever the
        // answer.
        boolean yes = e.getResult() == MessageBoxResult.Yes;
        switch (e.getCallBackId()) {
            // Both ids share the exit path, and clearWorkbench runs before getView().close().
            case "workbrach_checkout":
            case "bill/mergebill":
                // 确认退出工作台：释放单据占用并关闭
                if (yes) {
                    BillHelper.clearWorkbench(getPks());
                    getView().close();
                }
                break;
            case "common/show_confirm":
                // Handled for every answer; the util reads the result from the event itself.
                BillProcessTabUtil.handleCustomEventShowConfirm(this, e);
                break;
            case "data_save":
                // 确认保存：保存页面上的发票数据，再按保存结果回写控件
                if (yes) {
                    // The page data is parsed from the saveDataJsonArs cache entry. json2Array can
                    // be overridden, so a subclass chooses the conversion.
                    JSONObject saveData = JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "saveDataJsonArs"));
                    BillProcessTabUtil.saveInvoiceData(json2Array(saveData));
                    // A built close event with action id preview/save_data and null return data
                    // reuses the save-result handler after a direct save.
                    BillProcessTabUtil.handleCustomEventSaveData(this, new ClosedCallBackEvent(getView(), "preview/save_data", null));
                }
                // being_save_bill is removed on every answer, so a declined save also clears that
                // cache entry.
                getPageCache().remove("being_save_bill");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Each id matches the action id the dialog was opened with; an unknown id is ignored.
        switch (e.getActionId()) {
            case "process/blueinvoice":
                BillProcessTabUtil.handleCustomEventBlueCode(this, e);
                break;
            case "process/openredinfolist":
                BillProcessTabUtil.handleRedInfoCallBack(this, e);
                break;
            case "process/queryPlace":
                BillProcessTabUtil.handleCustomEventopenQueryPlaceList(this, e);
                break;
            case "preview/change_saler_address":
                BillProcessTabUtil.handleCustomEventSelectSalerAddr(this, e);
                break;
            case "preview/save_data":
                BillProcessTabUtil.handleCustomEventSaveData(this, e);
                break;
            default:
                break;
        }
    }

    /**
     * 页面发票数据转为待保存的发票、红字信息表及关系
     */
    protected Map<String, List<DynamicObject>> json2Array(JSONObject jsonArs) {
        // The split workbench overrides this; the default passes the plugin and the JSON to
        // BillProcessTabUtil.
        return BillProcessTabUtil.json2Array(this, jsonArs);
    }

    protected Object[] getPks() {
        // pks must be a JSONArray in the custom params, as the list plugin puts it; a missing
        // entry throws a NullPointerException on toArray.
        return ((JSONArray) getView().getFormShowParameter().getCustomParams().get("pks")).toArray();
    }
}
