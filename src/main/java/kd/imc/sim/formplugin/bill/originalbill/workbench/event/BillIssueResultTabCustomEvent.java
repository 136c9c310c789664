/*
 * Handles custom-control events from the workbench's issue-result tab, dispatching on the event
 * name and passing the event arguments, which carry invoice ids, to helpers that show results,
 * resubmit invoices to the issuing queue or print them.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.BillIssueResultTabCustomEventUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.WorkbenchPrintUtil;

/**
 * 工作台开票结果tab自定义控件事件类
 */
public class BillIssueResultTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static Log LOGGER = LogFactory.getLog(BillIssueResultTabCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs eventKey) {
        String params = eventKey.getEventArgs();
        // Unknown event names fall through to the empty default and are ignored.
        switch (eventKey.getEventName()) {
            case "issue/showDetail":
                // 显示开票结果
                buildResult(plugin, params);
                break;
            case "issue/reIssue":
                // 重新开具
                IssueInvoiceMqHelper.submitInvoice2MQ(getInvObjsByInvId(params));
                // The notification shows for 3000 ms after submission; it reports that the
                // invoices were queued, not that issuing succeeded.
                plugin.getView().showSuccessNotification(ResManager.loadKDString("已提交重新开票", "BillIssueResultTabCustomEvent_0", "imc-sim-service"), 3000);
                break;
            case "issue/paperInvPrint":
                // 发票打印
                WorkbenchPrintUtil.dealInvPrint(plugin, getInvObjsByInvId(params));
                break;
            default:
        }
    }

    /**
     * 根据发票ID加载发票
     */
    public static DynamicObject[] getInvObjsByInvId(String params) {
        return BillIssueResultTabCustomEventUtil.getInvObjsByInvId(params);
    }

    private void buildResult(AbstractFormPlugin plugin, String params) {
        try {
            // The seller tax number is read from the page cache under currentSalerTaxNo and passed
            // with the raw params to build the result map.
            String currentSalerTaxNo = getPageCacheVal(plugin, "currentSalerTaxNo");
            Map<String, Object> rMap = BillIssueResultTabCustomEventUtil.buildWorkBenchIssuesResult(currentSalerTaxNo, params);
            updateCustomControl(plugin, rMap, "issue/showDetail");
        } catch (Exception e) {
            LOGGER.error("工作台构建开票结果报错", e);
            plugin.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(plugin, null, "issue/showDetail");
        }
    }
}
