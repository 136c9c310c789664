/*
 * Handles custom events raised by the split-preview tab of the bill workbench, branching on the
 * event name. A save request sets a page-cache busy flag, stores its arguments in the page cache
 * and asks the user to confirm through a callback named "data_save". An issue request first saves
 * invoice data and split use counts in one transaction, then submits the saved invoices for batch
 * invoicing and reports the first invoice id back to the custom control. The "being_save_bill" and
 * "being_open_issue" page-cache flags keep a save or issue from starting while another one is
 * still running.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * 订单分票预览事件类
 */
public class BillSplitPreviewTabCustomEvent extends AbstractBillWorkbenchCustomEvent{
    private static final Log LOGGER = LogFactory.getLog(BillSplitPreviewTabCustomEvent.class);

    /**
     * 保存发票事件
     */
    private final static String SAVE_DATA = "preview/save_data";
    /**
     * 开票事件
     */
    private final static String CONFIRM_ISSUES = "preview/confirm_issues";
    /**
     * 返回事件
     */
    private final static String PREVIEWBACK = "preview/previewback";

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs eventKey) {
        String event = eventKey.getEventName();
        String ars = eventKey.getEventArgs();
        JSONObject jsonArs = JSONObject.parseObject(ars);
        // Both busy flags are read once, before branching, so each case checks the state as it
        // stood when the event arrived.
        String isBeingSave = getPageCacheVal(that, "being_save_bill");
        String isBeingOpenIssue = getPageCacheVal(that, "being_open_issue");
        switch (event) {
            case PREVIEWBACK:
                // A dialog opens only when the preview data has already been saved; otherwise
                // going back needs nothing from this handler.
                Boolean previewDataSave = jsonArs.getBoolean("previewDataSave");
                if (previewDataSave) {
                    Map<String, Object> costom = new HashMap<>(2);
                    costom.put("data", ResManager.loadKDString("数据已被保存，数据不可返回上一步进行修改。", "BillSplitPreviewTabCustomEvent_0", "imc-sim-service"));
                    ViewUtil.openDialog(that, costom, "sim_buyerinfo_err_tip", "sim_buyerinfo_err_tip");
                }
                break;
            case SAVE_DATA: {
                // A new save is refused while a save or an issue is still marked as running in the
                // page cache.
                if (StringUtils.isNotBlank(isBeingSave)) {
                    that.getView().showTipNotification(ResManager.loadKDString("开票单正在保存操作，请稍后重试", "BillSplitPreviewTabCustomEvent_1", "imc-sim-service"));
                    return;
                }
                if (StringUtils.isNotBlank(isBeingOpenIssue)) {
                    that.getView().showTipNotification(ResManager.loadKDString("开票单正在提交开票操作，请稍后重试", "BillSplitPreviewTabCustomEvent_2", "imc-sim-service"));
                    return;
                }

                // The flag is set before the confirm box opens, so further save or issue events
                // are refused while it stays in the cache.
                putPageCache(that, "being_save_bill", "1");
                // The confirm callback gets only its id, so the event arguments are kept in the
                // page cache for whatever handles "data_save".
                putPageCache(that, "saveDataJsonArs", jsonArs.toJSONString());
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("data_save", that);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认保存", "BillSplitPreviewTabCustomEvent_3", "imc-sim-service"));
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "BillSplitPreviewTabCustomEvent_4", "imc-sim-service"));
                that.getView().showConfirm(ResManager.loadKDString("保存数据后不可修改，是否保存？", "BillSplitPreviewTabCustomEvent_5", "imc-sim-service"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                break;
            }
            case CONFIRM_ISSUES:
                LOGGER.info("工作台开票：" + jsonArs);
                if (StringUtils.isNotBlank(isBeingSave)) {
                    that.getView().showTipNotification(ResManager.loadKDString("开票单正在保存操作，请稍后重试", "BillSplitPreviewTabCustomEvent_1", "imc-sim-service"));
                    return;
                }
                if (StringUtils.isNotBlank(isBeingOpenIssue)) {
                    that.getView().showTipNotification(ResManager.loadKDString("开票单正在提交开票操作，请稍后重试", "BillSplitPreviewTabCustomEvent_2", "imc-sim-service"));
                    return;
                }
                // The flag is set only after both checks pass, so a refused attempt never leaves
                // it behind.
                putPageCache(that, "being_open_issue", "1");
                List<String> billNos = BillPreviewTabCustomEvent.getBillNoList(jsonArs);
                Map<String, List<DynamicObject>> stringListMap;
                // 先在事务内保存发票数据，提交后再开票
                try (TXHandle tx = TX.required()) {
                    try {
                        // This check runs first, so if it throws, nothing has been written yet.
                        BillSplitWorkBenchUtil.checkLookBillNos(jsonArs);
                        stringListMap = BillSplitWorkBenchUtil.json2Array(that, jsonArs);
                        BillProcessTabUtil.saveInvoiceData(stringListMap);
                        List<DynamicObject> updateDy = BillProcessTabUtil.updateSplitUseCount(jsonArs.getString("treatmentShowBillList"), jsonArs.getString("splitrule"), BillPreviewTabCustomEvent.getBillOrg(jsonArs));
                        ImcSaveServiceHelper.save(updateDy);
                    } catch (Throwable e) {
                        LOGGER.error("工作台开票回滚：", e);
                        that.getView().showErrorNotification(e.getMessage());
                        tx.markRollback();
                        that.getPageCache().remove("being_open_issue");
                        return;
                    } finally {
                        // The operation lock on these bill numbers is released for the org held in
                        // the page cache on success and on failure alike, before the transaction
                        // handle closes.
                        BillOperationLockUtil.unOperationLook(getPageCacheVal(that, "currentOrg"), billNos);
                    }
                }
                List<DynamicObject> invoiceList = stringListMap.get("invoiceList");
                // The invoice list is copied into an array because the batch invoicing call takes
                // an array.
                DynamicObject[] invoiceArr = new DynamicObject[invoiceList.size()];
                for(int i = 0;i < invoiceList.size();i++){
                    invoiceArr[i] = invoiceList.get(i);
                }
                // With no invoices, batch invoicing is skipped and the control gets an empty map.
                if(invoiceList.size()>0){
                    try {
                        BatchInvoiceControl.doBatchInvoice(jsonArs.getString("jqbh"), jsonArs.getString("terminalno"), invoiceArr);
                    } catch (Throwable e) {
                        // The flag is cleared before rethrowing, so a failed submission does not
                        // block the next attempt.
                        that.getPageCache().remove("being_open_issue");
                        throw e;
                    }
                }

                HashMap<String, Object> coustmMap = new HashMap<>(2);
                if (!invoiceList.isEmpty()) {
                    // Only the id of the first invoice is sent back; with three invoices, the
                    // control still gets one id.
                    coustmMap.put("invoiceid", stringListMap.get("invoiceList").get(0).get("id").toString());
                }
                updateCustomControl(that, coustmMap, "preview/confirm_issues");
                that.getPageCache().remove("being_open_issue");
                break;
            case "preview/change_saler_address":
                openSalerAddress(that, jsonArs);
                break;
            default:
        }
    }
    /**
     * Opens the invoice-setting list, filtered to records whose taxno equals the seller tax number
     * from the event arguments, passing the same event name as this case.
     */
    public static void openSalerAddress(AbstractFormPlugin that, JSONObject jsonArs) {
        String taxNo = jsonArs.getString("salertaxno");
        QFilter qFilter = new QFilter("taxno", "=", taxNo);
        ViewUtil.openListPage(that, qFilter, "sim_invoice_setting", "preview/change_saler_address");
    }

}
