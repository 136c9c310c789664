/*
 * On confirm, reads five text fields and the current user's organization, passes them to
 * InvoiceSyncControl.codeSync, and shows the message string it returns. The dialog is not closed.
 */
package kd.imc.sim.formplugin.issuing.sync;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;

/**
 * 发票同步对话框（sim_sync_invoice_dialog，发票列表的同步按钮打开）：确定按钮 btnok 按设备 jqbh、分机号 terminalno、
 * 发票种类 invoicetype、发票代码 invoicecode、发票号码 invoiceno 从开票设备同步发票（InvoiceSyncControl.codeSync），显示同步结果
 */
public class InvoiceSyncDialogPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        getView().getControl("btnok").addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        getView().showMessage(InvoiceSyncControl.codeSync(value("jqbh"), value("terminalno"), value("invoicecode"),
                value("invoiceno"), value("invoicetype"), RequestContext.get().getOrgId()));
    }

    private String value(String key) {
        // Casts directly to String, so each field read here must hold text or null.
        return (String) getModel().getValue(key);
    }
}
