/*
 * Extends the workbench plugin and overrides four hooks. Process, preview and issue events go to
 * split-specific handlers instead of the parent's, while bill/ and all other events still reach
 * the parent. For three split prompts, the confirm callbacks read their payload from the page
 * cache and post it to the control. The goods-code lookup writes its result back as
 * process/queryGoods. The parent's data_save path calls json2Array, so overriding it sends saving
 * through the split utility.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;

/**
 * 手工处理工作台（表单 sim_split_process，自定义控件 partiallyopen）：处理、预览、开票结果页签的事件交给拆分工作台的事件类，
 * init、close、common/* 与开票工作台相同（init 以 pageSource=pratiques 进入处理步骤并缓存组织、限额）。
 * <p>
 * 打开参数：pks 单据主键数组、pageSource=pratiques（由开票申请单列表的 tblsplitprocess 按钮传入）。
 */
public class BillSplitProcessPlugin extends BillWorkbenchPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        // No bill/ branch exists here, so those events reach super.customEvent and the parent's
        // BillTabCustomEvent.
        if (event.startsWith("process/")) {
            new BillSplitProcessTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("preview/")) {
            new BillSplitPreviewTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("issue/")) {
            new BillSplitIssueResultTabCustomEvent().customEvent(this, e);
        } else {
            super.customEvent(e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any result other than Yes counts as declined, so the three split cases do nothing on No
        // or cancel.
        boolean yes = e.getResult() == MessageBoxResult.Yes;
        switch (e.getCallBackId()) {
            case "process/nextStep":
                // 确认用编辑后的数据覆盖处理列表
                if (yes) {
                    // Reads the JSON cached under process/nextStep and sends it to the control
                    // under that same event name.
                    AbstractBillWorkbenchCustomEvent.updateCustomControl(this,
                            JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "process/nextStep")), "process/nextStep");
                }
                break;
            case "bill_process_check_remark":
                // 确定按钮为“不补充”：按原数据进入下一步
                if (yes) {
                    // The cached select_bill_next_param string is passed raw to processNextStep
                    // without being parsed here.
                    BillSplitWorkBenchUtil.processNextStep(this, AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "select_bill_next_param"));
                }
                break;
            case "sim_process_discounttip":
                // 手动指定折扣行：把合并结果交给控件
                if (yes) {
                    // The cache key sim_process_discount differs from the callback id, and the
                    // control receives the data under the callback id sim_process_discounttip.
                    AbstractBillWorkbenchCustomEvent.updateCustomControl(this,
                            JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "sim_process_discount")), "sim_process_discounttip");
                }
                break;
            default:
                // Unmatched ids go to the parent, which handles workbrach_checkout,
                // bill/mergebill, common/show_confirm and data_save.
                super.confirmCallBack(e);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // queryGoods is handled only here: with null return data nothing is sent, and in either
        // case the parent never sees this id.
        if ("queryGoods".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                // The goods-code handler builds the result from the event and this plugin, and
                // that result is posted to the control as process/queryGoods.
                AbstractBillWorkbenchCustomEvent.updateCustomControl(this, CreateInvoiceControl.handleGoodsCodeCloseCallBack(e, this), "process/queryGoods");
            }
            return;
        }
        super.closedCallBack(e);
    }

    @Override
    protected Map<String, List<DynamicObject>> json2Array(JSONObject jsonArs) {
        // Called by the parent's data_save confirmation, so saves from this form use the split
        // utility's conversion, which also receives this plugin.
        return BillSplitWorkBenchUtil.json2Array(this, jsonArs);
    }
}
