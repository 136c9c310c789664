/*
 * Routes the invoice query list's toolbar clicks, hyperlink clicks and dialog results to
 * InvoiceQueryControl and InvalidInvoiceControl, and keeps only a little state of its own in the
 * page cache. setFilter saves the latest list filters so that export and date-dependent actions
 * can read them later. closedCallBack dispatches on the dialog's action id, and the resend branch
 * sends messages for the invoices currently selected in billlistap. The electronic download flow
 * can pass through here twice: once after the file-type dialog, and again after the tax login
 * dialog, which reads the file type from page cache key fileType.
 */
package kd.imc.sim.formplugin.issuing.list;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

/**
 * 发票查询列表（sim_vatinvoice，列表控件 billlistap）：按钮、超链接与对话框回调转给 InvoiceQueryControl
 * <p>
 * 按钮：tblresend 重发、tblexport 导出、tblimport 导入、tblsync 同步、tbldownload 下载、tblprint 纸票打印、
 * tblprintselect 套打、tbllistprint 清单打印、tblabolish 作废、tblelecprint 电票打印、tblcallback 重新回推。
 * 重发对话框（msg_resend 单张、msg_resend_email 多张）关闭时返回 {phone, email}，按所选发票发送短信、邮件。
 */
public class InvoiceQueryListPlugin extends AbstractListPlugin {

    /** 下载数电发票时选择文件类型的对话框，关闭时返回文件类型（pdf,ofd,xml 逗号分隔） */
    private static final String CHOOSE_INVOICE_TYPE = "sim_choose_invoice_type";

    /** 数电账号登录对话框，登录后继续下载缓存的文件类型 */
    private static final String TAX_LOGIN = "bdm_tax_login";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The item key alone picks the action. Paper print passes print type "0" and template
        // print passes "1" to the same invPrint, and list print passes "0". Keys not listed fall
        // to default and do nothing.
        switch (evt.getItemKey()) {
            case "tblresend":
                InvoiceQueryControl.reSend(this);
                break;
            case "tblexport":
                InvoiceQueryControl.export(this);
                break;
            case "tblimport":
                InvoiceQueryControl.invoiceImport(this);
                break;
            case "tblsync":
                InvoiceQueryControl.invoicesync(this);
                break;
            case "tbldownload":
                InvoiceQueryControl.download(this);
                break;
            case "tblprint":
                InvoiceQueryControl.invPrint(this, "0");
                break;
            case "tblprintselect":
                InvoiceQueryControl.invPrint(this, "1");
                break;
            case "tbllistprint":
                InvoiceQueryControl.listPrint(this, "0");
                break;
            case "tblabolish":
                InvoiceQueryControl.listAbolish(this);
                break;
            case "tblelecprint":
                InvoiceQueryControl.elecPrint(this);
                break;
            case "tblcallback":
                InvoiceQueryControl.callback(this);
                break;
            default:
                break;
        }
    }

    /** 列表查询条件：导出未选行时按此导出（exportFilters），开票日期条件另存（search_date） */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The whole filter list is serialized each time the list filter is set, replacing the
        // earlier value, so an export with no selected rows uses the filters of the most recent
        // query.
        getPageCache().put("exportFilters", SerializationUtils.toJsonString(e.getQFilters()));
        // Only filters whose property is exactly issuetime are stored. If several match, the last
        // one wins, and a null value is stored as the text "null" because of String.valueOf.
        for (QFilter filter : e.getQFilters()) {
            if ("issuetime".equals(filter.getProperty())) {
                getPageCache().put(InvoiceQueryControl.SEARCH_DATE, String.valueOf(filter.getValue()));
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        InvoiceQueryControl.handleHyperLinkClick(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A dialog closed without return data, such as a cancelled one, triggers nothing. This
        // includes the TAX_LOGIN branch, even though that branch never uses the return data.
        if (returnData == null) {
            return;
        }
        switch (evt.getActionId()) {
            case InvalidInvoiceControl.MSG_INV_ABOLISH:
                InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(this, returnData);
                break;
            case CHOOSE_INVOICE_TYPE:
                InvoiceQueryControl.downloadAllEleFile(this, returnData.toString());
                break;
            case InvoiceQueryControl.MSG_RE_SEND:
            case InvoiceQueryControl.MSG_RE_SEND_EMAIL:
                // Both resend dialogs must return a Map whose phone and email entries are Strings,
                // otherwise the casts fail.
                resend((Map<?, ?>) returnData);
                break;
            case TAX_LOGIN:
                // After login the file type comes from the page cache, not from the return data,
                // so fileType must be stored before the login dialog closes.
                InvoiceQueryControl.downloadAllEleFile(this, getPageCache().get("fileType"));
                break;
            default:
                break;
        }
    }

    /**
     * Loads the rows selected at the time the dialog closes, not when it opened, and sends every
     * loaded invoice to the same phone and email. The success notification appears once the loop
     * finishes; no per-invoice result is read.
     */
    private void resend(Map<?, ?> receiver) {
        BillList billList = getView().getControl("billlistap");
        DynamicObject[] invoices = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        for (DynamicObject invoice : invoices) {
            SendMsgEmailService.sendMultiMsgJson(invoice, (String) receiver.get("phone"), (String) receiver.get("email"));
        }
        getView().showSuccessNotification(ResManager.loadKDString("发送成功", "InvoiceQueryListPlugin_0", "imc-sim-formplugin"));
    }
}
