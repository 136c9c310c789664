/*
 * Drives the invoice issuing form. afterBindData reads the page's custom parameters and chooses
 * one setup: a scan-issued blue invoice, a fresh blue invoice for the current organization, or
 * batch view, red, copy or reissue loading inside beginInit/endInit. propertyChanged sends field
 * changes to the control classes and uses page-cache flags to skip one change. itemClick passes
 * openinvoice and btnred to CreateInvoiceControl.doIssueInvoice; for btnsave it sets a batchSave
 * flag and sends eventkey btnsave to the items control. customEvent receives the lines as
 * invoiceItems and either batch-saves or runs issueInvoice. issueInvoice checks tail difference
 * and special-type remarks, builds the record and calls IssueInvoiceService.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.model.TailCheckResult;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCopyControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceEInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceEditControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePropertyChangeControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceRedControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceScanControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.issuing.helper.TailDifferenceHelper;
import kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper;

/**
 * 开票页面（sim_vatinvoice 编辑表单）：手工填开蓝票，按参数打开红冲、复制、扫码、重开的发票或查看待开发票。
 * <p>
 * 本类约定的键（首版代码未给出的）：
 * <ul>
 * <li>页面参数：redInvoiceFid 被红冲的蓝票id；copyIssueId 复制开票的发票id；scanInvoicePk 扫码开票记录
 * （sim_scan_invoice）id；reIssueInvoiceId、reIssueOrderNo 原单重开的发票id与新流水号；invoiceBatchShowFid 为控件所用。</li>
 * <li>明细控件 customcontrolap 收到 eventkey openinvoice（开票）或 btnsave（保存）后，以事件 invoiceItems 送回明细
 * {items, deducItems, freights, travels, vehichevesselships}。</li>
 * <li>红字发票录入对话框 sim_input_red_invoice（参数 invoicetype），关闭时回调 callback_sim_input_red_invoice。</li>
 * </ul>
 */
public class CreateInvoicePlugin extends AbstractFormPlugin {

    private static final String ITEMS_VIEW = "customcontrolap";

    /**
     * Event name under which the items control sends its lines back.
     */
    private static final String INVOICE_ITEMS = "invoiceItems";

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object batchFid = parameter.getCustomParam("invoiceBatchShowFid");
        Object redFid = parameter.getCustomParam("redInvoiceFid");
        Object copyId = parameter.getCustomParam("copyIssueId");
        Object scanPk = parameter.getCustomParam("scanInvoicePk");
        Object reIssueId = parameter.getCustomParam("reIssueInvoiceId");
        // The scan parameter is checked first, so a scan page is never set up as a plain new
        // invoice even when other parameters are present.
        if (scanPk != null) {
            // 扫码开具的是蓝票，销方随组织带出
            CreateInvoiceControl.normalBlueInvoiceInitData(this);
            CreateInvoiceScanControl.initScanInvoice(scanPk, this, getView());
        } else if (batchFid == null && redFid == null && copyId == null && reIssueId == null) {
            initBlueInvoice();
        } else {
            // 按已有发票带入的值不是用户的修改：不触发值变化，后续联动由各控制类自行调用
            getModel().beginInit();
            try {
                // When several parameters are present the order is batch view, then red, then
                // copy, then reissue.
                if (batchFid != null) {
                    CreateInvoiceControl.batchJumpShowView(batchFid, this);
                } else if (redFid != null) {
                    CreateInvoiceRedControl.initRedInvoice(this, redFid);
                } else if (copyId != null) {
                    CreateInvoiceCopyControl.initCopyIssueView(this, copyId, getModel());
                } else {
                    // Reached only with a non-null reIssueId, since this branch requires at least
                    // one of the four parameters.
                    CreateInvoiceControl.bindViewFromReIssue((String) parameter.getCustomParam("reIssueOrderNo"), reIssueId, this);
                }
            } finally {
                // endInit runs in finally, so the model always leaves init mode, even when loading
                // throws.
                getModel().endInit();
            }
        }
    }

    /**
     * 新开蓝票：当前组织为销方
     */
    private void initBlueInvoice() {
        CreateInvoiceControl.normalBlueInvoiceInitData(this);
        long orgId = RequestContext.get().getOrgId();
        // orgid comes from the request context, and the seller info is looked up from that same
        // id.
        getModel().setValue("orgid", orgId);
        SaleInfo saleInfo = CreateInvoiceBaseControl.getSaleInfoByOrg(orgId, getView());
        // With no sale info for the organization, the seller data, type view, drawer and e-invoice
        // setup are all skipped.
        if (saleInfo == null) {
            return;
        }
        CreateInvoiceBaseControl.initSellerData(this, saleInfo, false);
        // The invoice type held in the model at this point decides the special-type view, the type
        // switch and whether a credit quota is set.
        String invoiceType = (String) getModel().getValue("invoicetype");
        CreateInvoiceBaseControl.initSpecialTypeView(this, saleInfo.getSaleTaxNo(), invoiceType);
        CreateInvoiceBaseControl.changeInvoiceType(invoiceType, this);
        CreateInvoiceControl.initDrawer(this);
        CreateInvoiceEInvoiceControl.initAllEInvoice(this, true, null, null);
        // A credit quota is set only for types that isAllEInvoice accepts.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            CreateInvoiceControl.setCreditQuota(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set is read, so for a multi-row change just the first row's new
        // value reaches the handlers.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "specialtype":
                CreateInvoicePropertyChangeControl.changeSpecialType(this, e);
                break;
            case "orgid":
                CreateInvoicePropertyChangeControl.changeOrg(this, e);
                break;
            case "invoicetype":
                CreateInvoicePropertyChangeControl.changeInvoiceType((String) newValue, this);
                break;
            case "taxedtype":
                // 带入原蓝票时已定的征税方式，不再处理
                if ("yes".equals(getPageCache().get("has_change_zsfs"))) {
                    getPageCache().put("has_change_zsfs", "");
                } else {
                    CreateInvoiceControl.changeZsff((String) newValue, this, getView());
                }
                break;
            case "issuetype":
                changeIssueType(e);
                break;
            default:
                break;
        }
    }

    /**
     * 开票类型：蓝票恢复蓝票界面，红票录入原蓝票
     */
    private void changeIssueType(PropertyChangedArgs e) {
        // 红字录入取消时还原开票类型，不再处理
        if ("yes".equals(getPageCache().get("has_change_issue_type"))) {
            // Clears the one-shot flag so later issue type changes are handled normally.
            getPageCache().put("has_change_issue_type", "");
            return;
        }
        // Value 1 opens the red invoice entry dialog, after the previous value is cached under
        // issue_type_old_value.
        if ("1".equals(e.getChangeSet()[0].getNewValue())) {
            getPageCache().put("issue_type_old_value", (String) e.getChangeSet()[0].getOldValue());
            Map<String, Object> params = new HashMap<>(2);
            params.put("invoicetype", getModel().getValue("invoicetype"));
            ViewUtil.openDialog(this, params, "sim_input_red_invoice", "callback_sim_input_red_invoice");
        } else {
            // Any other value, null included, goes to selectBlueInvoice with the current invoice
            // type.
            CreateInvoiceBaseControl.selectBlueInvoice((String) getModel().getValue("invoicetype"), this, getView());
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Only the SET_NEXT_INVOICE_CODE_NO client callback is handled; other names are ignored.
        if (CreateInvoiceBaseControl.SET_NEXT_INVOICE_CODE_NO.equals(e.getName())) {
            CreateInvoiceControl.setNextInvoiceCodeNo(getView());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "openinvoice":
            case "btnred":
                // openinvoice and btnred share this path, each time with a new empty map.
                CreateInvoiceControl.doIssueInvoice(this, new HashMap<>(2));
                break;
            case "btnflush":
                CreateInvoiceBaseControl.flushPageData(this);
                break;
            case "edit":
                CreateInvoiceEditControl.clickEdit(this);
                break;
            case "btnsave":
                // batchSave is cached as 1 before the items control is asked for its lines, so
                // when invoiceItems comes back customEvent runs batchEditSave instead of issuing.
                getPageCache().put("batchSave", "1");
                Map<String, Object> showDataMap = new HashMap<>(2);
                showDataMap.put("eventkey", "btnsave");
                ViewUtil.bindDataToHtml(this, showDataMap, ITEMS_VIEW);
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        switch (e.getEventName()) {
            case INVOICE_ITEMS:
                // The returned lines are cached first, on both the save path and the issue path.
                CreateInvoiceBaseControl.putItemsCacheFromArs(args, this);
                // The batchSave flag from btnsave chooses saving; any other cached value issues
                // with the parsed lines.
                if ("1".equals(getPageCache().get("batchSave"))) {
                    new CreateInvoiceWaitControl().batchEditSave(this);
                } else {
                    issueInvoice(CreateInvoiceBaseControl.getItemsArs(args));
                }
                break;
            case "queryGoods":
                CreateInvoiceControl.queryGoods(args, this);
                break;
            case "queryBuyerTitle":
                CreateInvoiceControl.queryBuyerTitle(args, e.getKey(), this, getView().getPageId());
                break;
            case "getDiscount":
                CreateInvoiceControl.getDiscount(args, this);
                break;
            case "addDeduction":
                CreateInvoiceControl.addDeduction(args, this);
                break;
            case "queryLikeGoodsByName":
                CreateInvoiceControl.queryLikeGoodsByName(this, args);
                break;
            case "fixTaxDiff":
                CreateInvoiceControl.fixTaxDiff(this, args);
                break;
            case "updateBuyerTaxNo":
                CreateInvoiceControl.updateBuyerTaxNo(args, this, "buyertaxno", "buyername");
                break;
            default:
                break;
        }
    }

    /**
     * 明细控件送回明细后：校验尾差、特殊商品备注，按页面构建发票并开具
     */
    private void issueInvoice(String items) {
        // openinvoice is enabled at the start, so after any early return below the button stays
        // enabled.
        getView().setEnable(Boolean.TRUE, "openinvoice");
        // The tail difference check runs on the lines parsed as a JSON array; on failure its
        // description is shown and issuing stops.
        TailCheckResult tailCheckResult = TailDifferenceHelper.checkTailDifference(this, JSONArray.parseArray(items));
        if (!tailCheckResult.isCheckSuccess()) {
            getView().showErrorNotification(tailCheckResult.getFailDescription());
            return;
        }
        // A non-null ErrorMsgDTO means the special-type remark check failed.
        ErrorMsgDTO remarkError = new IssueInvoiceControlHelper().checkSpecialTypeRemark(getView(), items);
        if (remarkError != null) {
            getView().showErrorNotification(remarkError.getFailmsg());
            return;
        }
        DynamicObject invoice;
        try {
            // Builder errors arrive as MsgException and are shown instead of issuing; other
            // exceptions propagate.
            invoice = new ViewBuildInvoiceHelper().buildInvoiceByView(this, getView(), items, "sim_vatinvoice");
        } catch (MsgException e) {
            getView().showErrorNotification(e.getErrorMsg());
            return;
        }
        // An empty orderno gets a fresh UUID.next() value before issuing.
        if (invoice.getString("orderno").isEmpty()) {
            invoice.set("orderno", UUID.next());
        }
        MsgResponse response = IssueInvoiceService.doIssueInvoice(invoice);
        // SUCCESS and SUBMITED both disable openinvoice and btnred, so the same page cannot issue
        // again; only SUCCESS reports the code and number.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("开票成功，发票代码：%1$s，发票号码：%2$s",
                    "CreateInvoicePlugin_0", "imc-sim-formplugin"), invoice.getString("invoicecode"), invoice.getString("invoiceno")));
            getView().setEnable(Boolean.FALSE, "openinvoice", "btnred");
        } else if (ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
            getView().showTipNotification(response.getErrorMsg());
            getView().setEnable(Boolean.FALSE, "openinvoice", "btnred");
        } else {
            // Any other code shows the service's error message and leaves both buttons enabled.
            getView().showErrorNotification(String.format(ResManager.loadKDString("开票失败：%s",
                    "CreateInvoicePlugin_1", "imc-sim-formplugin"), response.getErrorMsg()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Every close callback is handed to CreateInvoiceViewCloseCallBackControl without
        // filtering by action id.
        CreateInvoiceViewCloseCallBackControl.handleCloseCallBack(this, e);
    }
}
