/*
 * Handles only the confirm button. It reloads the selected invoices from their ids and cancels
 * them one at a time, passing the entered reason and the current user's name. It counts the
 * invoices whose cancel returned a message, then hands a three-key map back to the opener and
 * closes the dialog.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.helper.InvoiceCancelHelper;

/**
 * 作废确认对话框（sim_inv_prev_abolish、sim_inv_prev_abolish_alle，发票列表作废时打开，参数 keys 为所选发票）：
 * 确定按钮 btnok 逐张提交作废（InvoiceCancelHelper），把 {success 张数, defeat 失败张数, errmsg} 返回列表
 * （回调 msg_inv_abolish）。作废原因字段 abolishreason。
 */
public class InvoiceAbolishPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        getView().getControl("btnok").addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // The opener passes the selected primary keys as a list under keys, and they are loaded as
        // sim_vatinvoice data objects for the cancel helper.
        List<?> keys = (List<?>) getView().getFormShowParameter().getCustomParams().get("keys");
        DynamicObject[] invoices = BusinessDataServiceHelper.load(keys.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        String reason = getModel().getValue("abolishreason").toString();
        StringBuilder errmsg = new StringBuilder();
        int defeat = 0;
        for (DynamicObject invoice : invoices) {
            // A non-null return marks a failed cancel. A failure does not stop the loop, so later
            // invoices are still tried.
            String error = InvoiceCancelHelper.cancelInvoice(invoice, RequestContext.get().getUserName(), reason);
            if (error != null) {
                defeat++;
                // Each failure adds one line: the invoice number, a full-width colon, the message
                // and a newline.
                errmsg.append(invoice.getString("invoiceno")).append('：').append(error).append('\n');
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", invoices.length);
        result.put("defeat", defeat);
        result.put("errmsg", errmsg.toString());
        // The result is handed to the parent before the dialog closes, so it is in place when the
        // parent handles the close.
        getView().returnDataToParent(result);
        getView().close();
    }
}
