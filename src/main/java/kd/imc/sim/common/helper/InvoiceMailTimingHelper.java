/*
 * Queues one invoice for timed email sending by saving a new timing row with the invoice id,
 * serial number, buyer email, status "0" and creation time.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 定时发送发票邮件：记入 sim_invoice_mail_timing（status 0 待发送），由定时任务发送
 */
public class InvoiceMailTimingHelper {

    private InvoiceMailTimingHelper() {
    }

    public static void saveInvoiceMailTimingInfo(DynamicObject invoice) {
        // Each call adds a new row; no check is made for an existing row of the same invoice.
        DynamicObject timing = BusinessDataServiceHelper.newDynamicObject("sim_invoice_mail_timing");
        timing.set("invoiceid", invoice.getPkValue());
        timing.set("orderno", invoice.getString("orderno"));
        timing.set("buyeremail", invoice.getString("buyeremail"));
        timing.set("status", "0");
        timing.set("createtime", new Date());
        ImcSaveServiceHelper.save(timing);
    }
}
