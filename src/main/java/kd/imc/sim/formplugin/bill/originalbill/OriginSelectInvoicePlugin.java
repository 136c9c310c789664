/*
 * Thin form plugin that hands both of its steps, filling the dialog when new data is created and
 * acting on the confirm button, to static methods of OriginSelectInvoiceControl, which receive the
 * plugin itself to reach its view and model.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;

/**
 * 选择发票对话框（sim_bill_select_invoice，开票申请单列表红冲、作废、重开时打开，参数 operateKey、invoiceList）：
 * 分录 entryentity 列出可选的发票（重开时为冲红/作废单据），确定按钮 btnok 把 {operateKey, orgid, invoicePairList}
 * 返回列表，列表再打开逆向工作台
 */
public class OriginSelectInvoicePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        OriginSelectInvoiceControl.initData(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click is never called for btnok.
        getView().getControl("btnok").addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            OriginSelectInvoiceControl.opRedWorkbench(this);
        }
    }
}
