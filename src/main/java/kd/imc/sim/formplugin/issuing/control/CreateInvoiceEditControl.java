/*
 * Handles the Edit button on a VAT invoice form. It checks the edit permission and reloads the
 * invoice from the invoiceBatchShowFid custom parameter. Editing is refused when the issue status
 * is issued, issuing or submit; otherwise the form switches into edit mode along one of two paths
 * chosen by the waitFromBill page-cache entry. Invoices from a source bill get a restricted
 * editing view through CreateInvoiceCustomViewControl. Other invoices are reloaded into the edit
 * view through CreateInvoiceControl, with fields enabled according to issue type, invoice type and
 * whether the organisation is a tobacco enterprise. The page-cache keys click_edit, taxAdjustMode,
 * invoiceBatchFid and batchPurchaseInit are written, and batchSave is removed.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;

public class CreateInvoiceEditControl {

    /**
     * 编辑按钮点击事件
     **/
    public static void clickEdit(AbstractFormPlugin formPlugin) {
        //编辑权限识别
        PermissionHelper.checkPermission("sim", "sim_vatinvoice", ImcPermItemEnum.ITEM_EDIT);
        // Without this parameter there is no invoice to load, so the method fails before touching
        // the database.
        Object invoiceBatchShowFid = formPlugin.getView().getFormShowParameter().getCustomParam("invoiceBatchShowFid");
        if (null == invoiceBatchShowFid) {
            throw new KDBizException(ResManager.loadKDString("数据异常无法编辑", "CreateInvoiceEditControl_0", "imc-sim-service"));
        }
        DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(invoiceBatchShowFid, "sim_vatinvoice");
        String invoiceState = waitInvoice.getString("issuestatus");
        String billNo = waitInvoice.getString("billno");
        // The builder holds only the localized bill-number prefix used in the refusal message.
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("单据编号 ", "CreateInvoiceEditControl_1", "imc-sim-service"));
        String name = IssueStatusEnum.getName(invoiceState);
        // The issued and issuing status codes are looked up by their localized display names;
        // editing continues only when the stored status matches none of the three codes.
        if (!IssueStatusEnum.getCode(ResManager.loadKDString("已开票", "CreateInvoiceEditControl_2", "imc-sim-service")).equals(invoiceState)
                && !IssueStatusEnum.getCode(ResManager.loadKDString("开票中", "CreateInvoiceEditControl_3", "imc-sim-service")).equals(invoiceState)
                && !IssueStatusEnum.submit.getCode().equals(invoiceState)) {
            // Shows cancel and save and hides edit, which swaps the toolbar into edit mode.
            formPlugin.getView().setVisible(Boolean.TRUE, "cancel", "btnsave");
            formPlugin.getView().setVisible(Boolean.FALSE, "edit");
            // 标记已点击编辑
            formPlugin.getPageCache().put("click_edit", "1");
            // A non-empty waitFromBill marks an invoice created from a source bill: "1" gives
            // editType "2" and blocks changes to amount and tax rate; any other non-empty value
            // keeps editType "1", where only the tax amount may change. taxAdjustMode is "2" in
            // both cases.
            if (StringUtils.isNotEmpty(formPlugin.getPageCache().get("waitFromBill"))) {
                formPlugin.getPageCache().put("taxAdjustMode", "2");
                String editType = "1";

                if ("1".equals(formPlugin.getPageCache().get("waitFromBill"))) {
                    editType = "2";
                    formPlugin.getView().showSuccessNotification(ResManager.loadKDString("单据来源的发票，不能调整金额,税率", "CreateInvoiceEditControl_5", "imc-sim-service"), 6000);
                } else {
                    formPlugin.getView().showSuccessNotification(ResManager.loadKDString("单据来源的发票只能调整税额", "CreateInvoiceEditControl_6", "imc-sim-service"), 6000);
                }
                // 首先初始化编辑状态控件
                CreateInvoiceCustomViewControl.initCustomViewData(formPlugin, editType, waitInvoice.getString("issuetype"), null);
                // Runs after initCustomViewData so these fields end up locked whatever that call
                // enabled.
                formPlugin.getView().setEnable(Boolean.FALSE, "issuetype", "invoicetype", "hsbz", "checkboxtobacco", "taxedtype");
            } else {
                // The id is cached as a string under invoiceBatchFid before the batch is reloaded
                // into the edit view.
                formPlugin.getPageCache().put("invoiceBatchFid", String.valueOf(invoiceBatchShowFid));
                CreateInvoiceControl.batchJumpEditView(invoiceBatchShowFid, formPlugin);
                // Issue type "0" (blue invoice) unlocks issuetype; any other issue type locks
                // taxedtype.
                if ("0".equals(formPlugin.getView().getModel().getValue("issuetype"))) {
                    // 蓝字时才放开修改
                    formPlugin.getView().setEnable(Boolean.TRUE, "issuetype");
                } else {
                    // 红字票不可修改征税方式
                    formPlugin.getView().setEnable(Boolean.FALSE, "taxedtype");
                }
                if ("007".equals(formPlugin.getView().getModel().getValue("invoicetype")) || "026".equals(formPlugin.getView().getModel().getValue("invoicetype"))) {
                    // 007、026 票种放开发票类型、含税标志和征税方式
                    formPlugin.getView().setEnable(Boolean.TRUE, "invoicetype", "hsbz", "taxedtype");
                }
                // The organisation comes from the current request context, and only tobacco
                // enterprises may toggle the tobacco checkbox.
                boolean tobaccoEnterprise = TaxUtils.isTobaccoEnterprise(Long.valueOf(RequestContext.get().getOrgId()));
                if (tobaccoEnterprise) {
                    formPlugin.getView().setEnable(Boolean.TRUE, "checkboxtobacco");
                } else {
                    formPlugin.getView().setEnable(Boolean.FALSE, "checkboxtobacco");
                }
                // Both fields are locked here on every non-bill path, after the earlier branches
                // may have enabled taxedtype.
                formPlugin.getView().setEnable(Boolean.FALSE, "specialtype");
                // 征税方式不可修改
                formPlugin.getView().setEnable(Boolean.FALSE, "taxedtype");
                // For special type "02" the custom seller-name control replaces the flex one, the
                // seller tax number becomes editable, and batchPurchaseInit is set to "1".
                if ("02".equals(formPlugin.getView().getModel().getValue("specialtype"))) {
                    formPlugin.getView().setVisible(Boolean.TRUE, "customsalername");
                    formPlugin.getView().setVisible(Boolean.FALSE, "flexsalername");
                    formPlugin.getView().setEnable(Boolean.TRUE, "salertaxno");
                    formPlugin.getPageCache().put("batchPurchaseInit", "1");
                }
            }
            // Runs on both edit paths: hides flush and issue, clears batchSave and makes remark
            // editable.
            formPlugin.getView().setVisible(Boolean.FALSE, "btnflush", "openinvoice");
            formPlugin.getPageCache().remove("batchSave");
            // 备注可编辑
            formPlugin.getView().setEnable(Boolean.TRUE, "remark");
            String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
            String specialType = (String) formPlugin.getView().getModel().getValue("specialtype");
            // The item-level enablement update applies only when both the invoice type and the
            // special type are all-e.
            if (InvoiceUtils.isAllEInvoice(invoiceType) && InvoiceUtils.isAllESpecialType(specialType)) {
                CreateInvoiceCustomViewControl.updateItemEnable(formPlugin);
            }
        } else {
            // The message combines the prefix, the bill number and the status display name, e.g.
            // the prefix followed by the bill number and then the issued status name.
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s开票状态是%3$s，无法进行编辑", "CreateInvoiceEditControl_4", "imc-sim-service"), sb, billNo, name));
        }
    }

}
