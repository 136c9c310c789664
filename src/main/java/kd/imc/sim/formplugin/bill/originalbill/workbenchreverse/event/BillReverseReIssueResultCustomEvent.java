/*
 * Handles the custom events raised by the reverse workbench's issue-result tab. The tab must
 * already hold "billIds" in the page cache, and each event is dispatched on its name.
 * "issue/showDetail" builds the issue-result data for those bills and pushes it into the custom
 * control. "issue/reIssue" resets the chosen invoices to submit status and sends them to the
 * message queue again. "issue/paperInvPrint" passes the chosen invoices to the print utility. Any
 * other event name is ignored.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.BillIssueResultTabCustomEventUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.WorkbenchPrintUtil;

/**
 * <记录各单据Tab处理事件>
 */
public class BillReverseReIssueResultCustomEvent extends AbstractBillWorkbenchCustomEvent {
    /**
     * Written to only on the showDetail error path in buildResult.
     */
    private static Log LOGGER = LogFactory.getLog(BillIssueResultTabCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs eventKey) {
        String event = eventKey.getEventName();
        // For reIssue and paperInvPrint the event arguments hold the invoice ids that are passed
        // to getInvObjsByInvId.
        String params = eventKey.getEventArgs();
        String billIds = that.getPageCache().get("billIds");
        // This check runs before the dispatch, so every event fails without cached bill ids, even
        // reIssue and print, which do not read them.
        if (StringUtils.isBlank(billIds)) {
            throw new KDBizException(ResManager.loadKDString("查看开票结果 billIds 不能为空", "BillReverseReIssueResultCustomEvent_0", "imc-sim-service"));
        }
        switch (event) {
            case "issue/showDetail":
                buildResult(that, billIds);
                break;
            case "issue/reIssue":
                DynamicObject[] invObjs = BillIssueResultTabCustomEventUtil.getInvObjsByInvId(params);
                List<DynamicObject> updateObjs = new ArrayList<>(invObjs.length);
                // Each update object carries only the invoice id and the submit status, not the
                // whole loaded invoice.
                for (DynamicObject invObj : invObjs) {
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                    obj.set("id", invObj.getLong("id"));
                    obj.set("issuestatus", IssueStatusEnum.submit.getCode());
                    updateObjs.add(obj);
                }
                // The submit status is saved before the loaded invoices are put on the message
                // queue.
                ImcSaveServiceHelper.update(updateObjs);
                IssueInvoiceMqHelper.submitInvoice2MQ(invObjs);
                // The success notice is shown for 3000 ms.
                that.getView().showSuccessNotification(ResManager.loadKDString("已提交重新开票", "BillReverseReIssueResultCustomEvent_1", "imc-sim-service"), 3000);
                break;
            case "issue/paperInvPrint":
                DynamicObject[] printInvObjs = BillIssueResultTabCustomEventUtil.getInvObjsByInvId(params);
                WorkbenchPrintUtil.dealInvPrint(that, printInvObjs);
                break;
            default:
                break;
        }
    }

    /**
     * Any failure is logged and shown to the user, and the control is updated through the error
     * path under the same "issue/showDetail" key with a null payload.
     */
    private void buildResult(AbstractFormPlugin that, String billIds) {
        try {
            Map<String, Object> rMap = BillIssueResultTabCustomEventUtil.buildWorkBenchReverseIssuesResult(billIds);
            updateCustomControl(that, rMap, "issue/showDetail");
        } catch (Exception e) {
            LOGGER.error("逆向工作台构建开票结果报错", e);
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, null, "issue/showDetail");
        }
    }
}
