/*
 * Shared base for the asynchronous issue pollers. A static factory picks the implementation by
 * channel, and the instance methods settle a queued sim_async_issue_invoice record against its
 * invoice. checkInvoiceIssue reloads the queued record and its invoice by order number, and
 * deletes the queue row when there is nothing left to poll. Subclasses then query their channel
 * and either count another attempt through addUpdateCount or fail the invoice. The failure path is
 * handleLqptInvoiceFailed, which updates any red confirmation bill and then calls
 * handleTGInvoiceFailed, which marks the invoice failed through updateInvoiceStatus and removes
 * the queue row.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.IssueInvoiceFailHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * @apiNote 异步开票业务抽象类
 */
public abstract class AbstractAsyncIssueHandler implements IAsyncIssueHandler {

    protected static final Log LOGGER = LogFactory.getLog(AbstractAsyncIssueHandler.class);

    /**
     * 根据渠道获取异步业务处理
     * @param issueChannel 渠道
     */
    public static IAsyncIssueHandler getAsyncIssueHandler(String issueChannel){
        // The comparison is made on the literal, so a null channel falls through to the default
        // handler instead of throwing.
        if ("rpa".equals(issueChannel)){
            //rpa
            return new RpaAsyncIssueHandlerImpl();
        }else if ("lqpt".equals(issueChannel)){
            return new LqAsyncIssueHandlerImpl();
        }
        // Any channel other than "rpa" or "lqpt", including null or blank, gets the Tg handler.
        return new TgAsyncIssueHandlerImpl();
    }

    /**
     * 判断发票是否开具成功
     * @param asyncInvoice 待处理发票
     */
    public DynamicObject checkInvoiceIssue(DynamicObject asyncInvoice) {
        // 重新加载异步开票记录
        asyncInvoice = BusinessDataServiceHelper.loadSingle("sim_async_issue_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice"), new QFilter("id", "=", asyncInvoice.getPkValue()).toArray());
        // The queued row may have been removed since the caller read it, and null tells the caller
        // to stop.
        if (asyncInvoice == null) {
            return null;
        }

        DynamicObject invoice;
        // Only the ALL_E_VEHICLE_NORMAL type code reads the vehicle entity. Every other type,
        // including a null type, reads sim_vatinvoice, which also loads salername, infocode and
        // totalamount.
        if (InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(asyncInvoice.getString("invoicetype"))) {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                    String.join(",", "salertaxno", "orderno", "result", "govuuid", "invoiceamount", "invoiceno",
                            "invoicetype", "specialtype", "issuetime", "issuestatus", "account"),new QFilter("orderno","=",asyncInvoice.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    String.join(",", "salertaxno", "orderno", "result", "govuuid", "invoiceamount", "invoiceno",
                            "invoicetype", "specialtype", "issuetime", "issuestatus", "salername", "infocode", "account",
                            "totalamount"),new QFilter("orderno","=",asyncInvoice.getString("orderno")).toArray());
        }
        // A missing invoice, or one already ok or failed, means the queue row is stale, so it is
        // deleted by order number and null is returned. Any other status returns the invoice for
        // polling.
        if (invoice == null || IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus")) || IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))) {
            DeleteServiceHelper.delete("sim_async_issue_invoice",new QFilter("orderno","=",asyncInvoice.getString("orderno")).toArray());
            return null;
        }
        return invoice;
    }

    /**
     * 查询次数加一
     * @param asyncInvoice 发票
     * @param updateList 更新集合
     */
    protected void addUpdateCount(DynamicObject asyncInvoice, List<DynamicObject> updateList) {
        // A null record is ignored. Otherwise the count rises by one in memory only, and the
        // caller must save updateList, as RpaAsyncIssueHandlerImpl does after its loop.
        if (asyncInvoice != null) {
            asyncInvoice.set("querycount", asyncInvoice.getInt("querycount") + 1);
            updateList.add(asyncInvoice);
        }
    }

    /**
     * 处理发票失败
     */
    public void handleTGInvoiceFailed(JSONObject jsonObject) {
        // Passing true clears the invoice code, number and issue time, so a failed invoice carries
        // none of them.
        updateInvoiceStatus(jsonObject, IssueStatusEnum.failed.getCode(), true);
        // 删除异步队列中数据
        DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno","=",jsonObject.getString("orderno")).toArray());
    }

    /**
     * 更新发票状态
     * @param jsonObject 发票
     * @param issueStatus 状态
     * @param delCode 是否清空发票代码、号码和开票时间
     */
    protected void updateInvoiceStatus(JSONObject jsonObject, String issueStatus , boolean delCode) {
        DynamicObject invoice;
        String invoiceType = jsonObject.getString("invoicetype");
        // The entity is chosen by InvoiceUtils.isAllEVehicleInv on the JSON's invoicetype, so
        // callers must put invoicetype into the JSON, as handleLqptInvoiceFailed does.
        if(InvoiceUtils.isAllEVehicleInv(invoiceType)){
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());
        }else{
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());
        }

        // With no invoice there is nothing to update, so the queue row for that order is dropped.
        if (invoice == null) {
            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno","=",jsonObject.getString("orderno")).toArray());
            return;
        }

        invoice.set("issuestatus", issueStatus);
        if(delCode){
            invoice.set("invoicecode", "");
            invoice.set("invoiceno", "");
            invoice.set("issuetime", null);
        }
        // result is overwritten with errormsg whatever the status, and a missing errormsg key
        // stores null.
        invoice.set("result", jsonObject.getString("errormsg"));
        ImcSaveServiceHelper.save(invoice);

        // The failure record and the error callback are produced only for non-vehicle invoices.
        // Vehicle invoices just keep the saved status.
        if (IssueStatusEnum.failed.getCode().equals(issueStatus) && !InvoiceUtils.isAllEVehicleInv(invoiceType)) {
            // 开票失败，生成失败记录
            IssueInvoiceFailHelper.createFailAutoIssueRecord(invoice, jsonObject.getString("errormsg"), jsonObject.getString("errcode"));

            // The invoice is reloaded by primary key after the save and the failure record, so the
            // callback is built from the stored row and not from the in-memory copy.
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),"sim_vatinvoice");

            // 若发票开票失败，需调用开放接口，异步返回状态
            CallbackHelperUtil.sendErrorCallbackMessage(jsonObject.getString("errormsg"), invoice, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
        }
    }

    /**
     * Builds the JSON shape that handleTGInvoiceFailed expects. errormsg is read from the
     * invoice's result field, so callers must set result before calling, as the RPA handler does.
     */
    protected void handleLqptInvoiceFailed(DynamicObject invoice, String errCode) {
        JSONObject json = new JSONObject();
        json.put("orderno", invoice.getString("orderno"));
        json.put("errormsg", invoice.getString("result"));
        json.put("errcode", errCode);
        json.put("invoicetype",invoice.getString("invoicetype"));
        updateRedConfirmBillStatus(invoice, IssueStatusEnum.failed.getCode());
        handleTGInvoiceFailed(json);
    }

    /**
     * 更新确认单状态
     * @param invoice 发票
     * @param issueStatus 状态
     */
    protected void updateRedConfirmBillStatus(DynamicObject invoice, String issueStatus) {
        // 正数发票不用更新的
        if(invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) > 0){
            // Only amounts of zero or below go on. For example, -100.00 compares below zero and
            // updates the bill, while 100.00 returns here.
            return;
        }
        //红冲确认单处理
        DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                String.join(",", "issuestatus","failreason","invoiceno"), new QFilter("govuuid", "=", invoice.getString("govuuid")).toArray());

        // The bill is matched by the invoice's govuuid. If none is found, there is nothing to
        // update.
        if (redConfirmBill != null) {
            redConfirmBill.set("issuestatus", issueStatus);
            // On failure the bill's invoice number is cleared and its reason comes from the
            // invoice's result. Any other status copies the invoice number and clears the reason.
            if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                redConfirmBill.set("invoiceno", "");
                RedConfirmBillHelper.setFailReason(redConfirmBill, invoice.getString("result"));
            } else {

                redConfirmBill.set("invoiceno", invoice.getString("invoiceno"));
                redConfirmBill.set("failreason", "");
            }
            ImcSaveServiceHelper.update(redConfirmBill);
        }
    }

}
