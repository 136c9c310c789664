/*
 * Handles the custom events of the manual workbench issue-result tab: showing one invoice's result
 * detail, resubmitting an issue, and printing paper invoices. The raw event argument string is
 * passed unchanged to helper utilities for each event. Blank arguments are rejected before any
 * event is dispatched.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.formplugin.bill.originalbill.util.BillSplitIssueResultTabCustomEventUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.WorkbenchPrintUtil;

/**
 * 手工处理工作台开票结果tab自定义控件事件类
 */
public class BillSplitIssueResultTabCustomEvent extends AbstractBillWorkbenchCustomEvent {
	private static Log LOGGER = LogFactory.getLog(BillSplitIssueResultTabCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs eventKey) {
        String event = eventKey.getEventName();
        String params = eventKey.getEventArgs();
        // Every event needs arguments, so a blank string throws before the switch, even for
        // unknown event names.
        if (StringUtils.isBlank(params)) {
            throw new KDBizException(ResManager.loadKDString("请求参数不能为空", "BillSplitIssueResultTabCustomEvent_0", "imc-sim-service", new Object[0]));
        }
        switch (event) {
            case "issue/showDetail":
                // 显示开票明细结果
                buildResult(plugin, params);
                break;
            case "issue/reIssue":
                // 重新开具
                BillSplitIssueResultTabCustomEventUtil.resendIssus(params);
                plugin.getView().showSuccessNotification(ResManager.loadKDString("已提交重新开票", "BillSplitIssueResultTabCustomEvent_1", "imc-sim-service", new Object[0]), 3000);
                break;
			case "issue/paperInvPrint":
				// 发票打印
				DynamicObject[] printInvObjs = BillSplitIssueResultTabCustomEventUtil.getInvObjsByInvId(params);
				WorkbenchPrintUtil.dealInvPrint(plugin, printInvObjs);
				break;
			default:
        }
    }

	/**
	 * 单张开票信息详情
	 */
	private void buildResult(AbstractFormPlugin plugin, String params){
		// The detail is built from the seller tax number cached on the page together with the
		// event arguments. Any exception is logged, shown as an error and put on the control as an
		// error state, so it never reaches the caller.
		try {
			String currentSalerTaxNo = getPageCacheVal(plugin,"currentSalerTaxNo"); // sales taxNo
			Map<String, Object> rMap = BillSplitIssueResultTabCustomEventUtil.workBenchSplitBuildResult(currentSalerTaxNo, params);
			updateCustomControl(plugin, rMap, "issue/showDetail");
		} catch (Exception e) {
			// 开票报错信息
			LOGGER.error("手工处理工作台构建开票结果报错", e);
			plugin.getView().showErrorNotification(e.getMessage());
			updateCustomControlError(plugin, null, "issue/showDetail");
		}
	}
}
