/*
 * On first data creation, reads the pks parameter and lets the helper fill the model's entry grid;
 * no other events are handled.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.helper.OriginalBillRelateInvoicesHelper;

/**
 * 开票申请单关联发票（sim_bill_relate_invoices，参数 pks 为开票申请单主键）：分录 entryentity 列出单据关联的发票、
 * 红字信息表、红字确认单与回写的发票，汇总已开张数与金额
 */
public class OriginalBillRelateInvoicesPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // pks must be present as a List; if it is absent, toArray throws a NullPointerException.
        List<?> pks = (List<?>) getView().getFormShowParameter().getCustomParam("pks");
        OriginalBillRelateInvoicesHelper.showRelateInvoicesEntry(pks.toArray(), getModel());
    }
}
