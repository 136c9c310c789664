/*
 * Handles result-tab events from the workbench. "issue/showDetail" rebuilds issue results for the
 * invoice ids kept in the page cache and sends them to the custom control. "issue/reIssue" loads
 * the invoices named in the event argument, submits them to the message queue and shows a
 * three-second success notice. Any other event name does nothing.
 */
package kd.imc.sim.billcenter.workhotel.event;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.BillIssueResultTabCustomEventUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;

public class BillCenterIssueResultCustomEvent extends AbstractBillWorkbenchCustomEvent{

    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs e) {

        switch (e.getEventName()) {
            case "issue/showDetail":
                // 查看开具发票结果
                queryInvoiceIssueResult(formPlugin);
                break;
            case "issue/reIssue":
                // 重新开具发票
                DynamicObject[] inv = BillIssueResultTabCustomEvent.getInvObjsByInvId(e.getEventArgs());
                // The notice appears once submitInvoice2MQ returns; it reports the submission, not
                // the issuing result.
                IssueInvoiceMqHelper.submitInvoice2MQ(inv);
                formPlugin.getView().showSuccessNotification(ResManager.loadKDString("已提交重新开票", "BillCenterIssueResultCustomEvent_0", "imc-sim-service", new Object[0]), 3000);
                break;
        }
    }

    /**
     * 查看开具发票结果
     */
    private void queryInvoiceIssueResult(AbstractFormPlugin formPlugin) {
        JSONObject paramJson = new JSONObject();
        // The invoice ids come from the page cache key "invoiceIds" and are passed under the
        // blueinvoiceid key.
        paramJson.put("blueinvoiceid", getPageCacheVal(formPlugin, "invoiceIds"));
        Map<String, Object> rMap = BillIssueResultTabCustomEventUtil.buildWorkBenchIssuesResult("", paramJson.toJSONString());
        // The result is sent under the same event name that triggered the request.
        updateCustomControl(formPlugin, rMap, "issue/showDetail");
    }
}
