/*
 * Issues an invoice on the Leqi channel by reserving a preassigned number for the seller tax
 * number and stamping that number, the current time and issuesource 13 on the invoice. It then
 * uploads the invoice. A failed upload returns the number and clears the number and time before
 * recording the failure; an accepted upload is saved as an asynchronous lqpt issue with an empty
 * external id.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 乐企渠道开票：取预赋码号码、定开票日期后上传，上传受理即入异步开票记录，由 SyncLqptInvoiceTask 查询上传结果
 */
public class LqptIssueInvoiceImpl {

    public MsgResponse issueInvoice(DynamicObject invoice) {
        String taxNo = invoice.getString("salertaxno");
        InvoiceNoService invoiceNoService = new InvoiceNoService();
        String invoiceNo = invoiceNoService.getInvoiceNo(taxNo);
        // A null number means the number segment is used up, so nothing is uploaded and the
        // invoice fails with that message.
        if (invoiceNo == null) {
            return IssueInvoiceService.handlerIssueFail(invoice, ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("乐企预赋码号段已用完", "LqptIssueInvoiceImpl_0", "imc-sim-service"));
        }
        invoice.set("invoiceno", invoiceNo);
        invoice.set("issuetime", new Date());
        invoice.set("issuesource", "13");
        LqptResponse response = new ElectInvoiceUploadService().upload(invoice);
        if (!response.success()) {
            // The reserved number is sent back under the same tax number, and the invoice's number
            // and issue time are cleared, so the failure is recorded without them.
            invoiceNoService.sendBack(taxNo, invoiceNo);
            invoice.set("invoiceno", "");
            invoice.set("issuetime", null);
            return IssueInvoiceService.handlerIssueFail(invoice, response.getErrcode(), response.getDescription());
        }
        return IssueInvoiceService.saveAsyncIssue(invoice, "lqpt", "",
                ResManager.loadKDString("乐企发票上传处理中", "LqptIssueInvoiceImpl_1", "imc-sim-service"));
    }
}
