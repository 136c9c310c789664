/*
 * Routes an invoice to an issuing implementation and applies the outcome to the invoice record.
 * doIssueInvoice picks the implementation. Separate handlers for success, pending and failure set
 * issuestatus and result, then save. On success the handler also adjusts red-amount balances,
 * removes the async record and runs the after-save steps. sim_async_issue_invoice records, keyed
 * by order number, link the pending state to the final one: saveAsyncIssue writes the record and
 * the success paths delete it. The remaining helpers adjust fields before or after saving.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.IssueInvoiceFailHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.service.issueinvoice.impl.LqptIssueInvoiceImpl;
import kd.imc.sim.common.service.issueinvoice.impl.TGIssueInvoiceImpl;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票开具：按销方的开票渠道（乐企、数电平台、税控设备）开票，处理开票结果
 */
public class IssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceService.class);

    /** 异步开票记录 */
    public static final String ASYNC_ENTITY = "sim_async_issue_invoice";

    private IssueInvoiceService() {
    }

    /**
     * 开票：成功返回0000（结果已回写），开票中返回0001（已入异步开票队列），失败返回错误并记录失败
     */
    public static MsgResponse doIssueInvoice(DynamicObject invoice) {
        String taxNo = invoice.getString("salertaxno");
        // The channel test comes first and reads only the seller tax number, so a seller on that
        // channel uses LqptIssueInvoiceImpl for every invoice type. Otherwise all-electronic types
        // go to AllEleIssueInvoiceImpl and everything else goes to TGIssueInvoiceImpl. Each call
        // creates a new instance.
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            return new LqptIssueInvoiceImpl().issueInvoice(invoice);
        }
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            return new AllEleIssueInvoiceImpl().issueInvoice(invoice);
        }
        return new TGIssueInvoiceImpl().issueInvoice(invoice);
    }

    /**
     * 开票成功：回写发票代码、号码、开票日期、校验码、文件地址，更新状态，回写原始单据
     *
     * @param response respData 为开票结果（invoicecode、invoiceno、issuetime、checkcode、fileurl 等）
     */
    public static void handlerIssueSuccess(DynamicObject invoice, MsgResponse response) {
        // A null parse result skips the copying. Only keys present in respData overwrite fields,
        // so a key sent with a null value clears its field while an absent key keeps the old
        // value.
        JSONObject data = JSON.parseObject(response.getRespData());
        if (data != null) {
            setIfPresent(invoice, data, "invoicecode");
            setIfPresent(invoice, data, "invoiceno");
            setIfPresent(invoice, data, "checkcode");
            setIfPresent(invoice, data, "skm");
            setIfPresent(invoice, data, "fileurl");
            setIfPresent(invoice, data, "alletaxinvoiceno");
            // issuetime is converted through handleDate only when it is non-blank; otherwise the
            // stored time is kept.
            if (StringUtils.isNotBlank(data.getString("issuetime"))) {
                invoice.set("issuetime", DateUtils.handleDate(data.getString("issuetime")));
            }
        }
        // Uses the code and number just copied from the response, so it must run after the
        // copying. It removes duplicates created by sync before this invoice is saved.
        deleteIncomeDownloadInvoice(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
        updateBaseInvoiceType(invoice);
        warpPushStatus(invoice);
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("result", "");
        // Both red-amount steps test the sign of invoiceamount, so at most one acts. A positive
        // invoice sets its own balances, and a negative one reduces the original blue invoice's
        // balances.
        setBlueInvoiceRemainRedAmount(invoice);
        deductBlueInvoiceRemainRedAmount(invoice);
        // The invoice is saved before the async record is deleted and before the after-save steps
        // run. Those steps depend on the stored record; invokeRimSaveInvoice, for instance, passes
        // only the primary key.
        saveInvoice(invoice);
        DeleteServiceHelper.delete(ASYNC_ENTITY, new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
        afterSaveInvoiceOperation(invoice);
    }

    private static void setIfPresent(DynamicObject invoice, JSONObject data, String key) {
        // containsKey tests whether the key is present, not whether its value is null.
        if (data.containsKey(key)) {
            invoice.set(key, data.getString(key));
        }
    }

    /**
     * 开票中：记入异步开票记录，由定时任务查询开票结果
     *
     * @param channel     开票渠道 tg/rpa/lqpt
     * @param govOrderNo  平台流水号
     */
    public static MsgResponse saveAsyncIssue(DynamicObject invoice, String channel, String govOrderNo, String message) {
        DynamicObject async = BusinessDataServiceHelper.newDynamicObject(ASYNC_ENTITY);
        async.set("orderno", invoice.getString("orderno"));
        async.set("invoicetype", invoice.getString("invoicetype"));
        async.set("salertaxno", invoice.getString("salertaxno"));
        async.set("channel", channel);
        async.set("govorderno", govOrderNo);
        async.set("invoiceno", invoice.getString("invoiceno"));
        async.set("issuetime", invoice.getDate("issuetime"));
        async.set("createdate", new Date());
        async.set("querycount", 0);
        // Any earlier record for the same order number is deleted first. Repeated submissions
        // therefore leave one record, with querycount reset to 0 and the latest channel and
        // govOrderNo.
        DeleteServiceHelper.delete(ASYNC_ENTITY, new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
        ImcSaveServiceHelper.save(async);
        invoice.set("issuestatus", IssueStatusEnum.underway.getCode());
        invoice.set("result", message);
        saveInvoice(invoice);
        // Returns the SUBMITED code with the message and no data; the invoice itself has been
        // saved as underway.
        MsgResponse response = new MsgResponse();
        response.setErrorCode(ErrorType.SUBMITED.getCode());
        response.setErrorMsg(message);
        return response;
    }

    /**
     * 开票失败：记录失败原因与失败记录，回传来源系统
     */
    public static MsgResponse handlerIssueFail(DynamicObject invoice, String errorCode, String errorMsg) {
        // The failed status is saved before the failure record and the error callback are created.
        // A blank errorCode becomes the generic FAIL code, while errorMsg is passed through
        // unchanged.
        invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        invoice.set("result", errorMsg);
        saveInvoice(invoice);
        IssueInvoiceFailHelper.createFailAutoIssueRecord(invoice, errorMsg, errorCode);
        CallbackHelperUtil.sendErrorCallbackMessage(errorMsg, invoice, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
        MsgResponse response = new MsgResponse();
        response.setErrorCode(StringUtils.isBlank(errorCode) ? ErrorType.FAIL.getCode() : errorCode);
        response.setErrorMsg(errorMsg);
        return response;
    }

    /**
     * MsgResponse 转为 {errcode, description, data}
     */
    public static JSONObject wrapMsgResponse(MsgResponse response) {
        JSONObject json = new JSONObject();
        json.put("errcode", response.getErrorCode());
        json.put("description", response.getErrorMsg());
        // A null respData gives a JSON null for data; otherwise JSON.parse returns whatever
        // object, array or scalar the text holds.
        json.put("data", response.getRespData() == null ? null : JSON.parse(response.getRespData()));
        return json;
    }

    /**
     * 机动车发票（数电纸票）开票结果处理
     */
    public static void handleVehicleInvoiceIssueResponse(JSONObject response, DynamicObject invoice) {
        // On failure the description is stored and the method returns, leaving any async record in
        // place. The success branch differs from handlerIssueSuccess: it touches no red amounts,
        // push status or invoice status and runs no after-save steps.
        if (!ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))) {
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("result", response.getString("description"));
            ImcSaveServiceHelper.save(invoice);
            return;
        }
        JSONObject data = response.getJSONObject("data");
        invoice.set("invoicecode", data.getString("invoicecode"));
        invoice.set("invoiceno", data.getString("invoiceno"));
        invoice.set("issuetime", DateUtils.handleDate(data.getString("issuetime")));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("result", "");
        ImcSaveServiceHelper.save(invoice);
        // The async record is removed only after the successful save, mirroring
        // handlerIssueSuccess.
        DeleteServiceHelper.delete(ASYNC_ENTITY, new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
    }

    public static void saveInvoice(DynamicObject invoice) {
        ImcSaveServiceHelper.save(invoice);
    }

    /**
     * 发票保存后：回写原始单据开票金额、推送收票、回传来源系统
     */
    public static void afterSaveInvoiceOperation(DynamicObject invoice) {
        // Runs in a fixed order: write-back to the origin bill, push to receiving, then callback.
        // Only the receiving push catches its own errors.
        IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(invoice);
        invokeRimSaveInvoice(invoice);
        syncInvoiceCallback(invoice);
    }

    /**
     * 已开发票同步进收票（参数 sim_rim / save_issued_invoice 为1时）
     */
    public static void invokeRimSaveInvoice(DynamicObject invoice) {
        // The setting must be exactly "1"; any other value, including null, skips the push.
        if (!"1".equals(ImcConfigUtil.getValue("sim_rim", "save_issued_invoice"))) {
            return;
        }
        try {
            DispatchServiceHelper.invokeBizService("imc", "rim", "InvoiceSaveService", "saveInvoice", invoice.getPkValue());
        } catch (RuntimeException e) {
            LOGGER.error(String.format("发票[%s]推送收票失败", invoice.getString("invoiceno")), e);
        }
    }

    /**
     * 开票结果回传来源系统
     */
    public static void syncInvoiceCallback(DynamicObject invoice) {
        CallbackHelperUtil.sendCallbackMessage(invoice, invoice.getString("systemsource"),
                OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
    }

    /**
     * 删除下载同步进来的同号发票（开票结果晚于发票同步时，同步会先生成一张发票）
     */
    public static void deleteIncomeDownloadInvoice(String invoiceCode, String invoiceNo) {
        // A blank invoice number returns at once; invoiceCode is passed to the filter as given.
        if (StringUtils.isBlank(invoiceNo)) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "billno",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject downloaded : invoices) {
            // 同步下载的发票单据编号以 300_ 开头
            if (downloaded.getString("billno").startsWith("300_")) {
                ids.add(downloaded.getPkValue());
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete("sim_vatinvoice", new QFilter("id", "in", ids).toArray());
        }
    }

    /**
     * 收购业务（特殊票种02）：收购方开票，购销方互换
     */
    public static void reverseBuyerSellerByPurchase(DynamicObject invoice) {
        // Acts only for special type "02". Names and tax numbers are swapped through temporaries,
        // and all other buyer and seller fields are left unchanged. Calling it twice restores the
        // original values.
        if (!"02".equals(invoice.getString("specialtype"))) {
            return;
        }
        String buyerName = invoice.getString("buyername");
        String buyerTaxNo = invoice.getString("buyertaxno");
        invoice.set("buyername", invoice.getString("salername"));
        invoice.set("buyertaxno", invoice.getString("salertaxno"));
        invoice.set("salername", buyerName);
        invoice.set("salertaxno", buyerTaxNo);
    }

    /**
     * 蓝票的剩余可红冲金额、税额初始化为开票金额、税额（含折扣行）
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        // Zero and negative invoices are skipped. For example, an amount of 1000 with one line of
        // amount 1000 and tax 130 sets the header balance to 1000 and the line balances to 1000
        // and 130.
        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount"));
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("itemremainredamount", item.getBigDecimal("amount"));
            item.set("itemremainredtax", item.getBigDecimal("tax"));
        }
    }

    /**
     * 红票开具后，原蓝票的剩余可红冲金额（表头）与红票明细按 originalinvoiceitemid 指向的蓝票明细的剩余可红冲金额、税额减去红票的金额、税额
     */
    private static void deductBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        // Acts only for a negative invoice with an original invoice number. The blue invoice is
        // loaded by the original code and number, with just the balance fields. If it is not
        // found, nothing changes.
        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) >= 0 || StringUtils.isBlank(invoice.getString("originalinvoiceno"))) {
            return;
        }
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "remainredamount,items.itemremainredamount,items.itemremainredtax",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoice.getString("originalinvoicecode"), invoice.getString("originalinvoiceno")).toArray());
        if (blue == null) {
            return;
        }
        // Red amounts are negative, so adding them lowers the balance: 1000 plus -300 leaves 700.
        // Each red line is applied to the blue item whose id equals its originalinvoiceitemid; red
        // lines with no match change nothing.
        blue.set("remainredamount", blue.getBigDecimal("remainredamount").add(invoice.getBigDecimal("invoiceamount")));
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            for (DynamicObject blueItem : blue.getDynamicObjectCollection("items")) {
                if (blueItem.getLong("id") == item.getLong("originalinvoiceitemid")) {
                    blueItem.set("itemremainredamount", blueItem.getBigDecimal("itemremainredamount").add(item.getBigDecimal("amount")));
                    blueItem.set("itemremainredtax", blueItem.getBigDecimal("itemremainredtax").add(item.getBigDecimal("tax")));
                }
            }
        }
        ImcSaveServiceHelper.update(blue);
    }

    /**
     * 折扣信息：负数金额的行为折扣行（1），其前一行为被折扣行（2），其余为正常行（0）
     */
    public static void updateDiscountInfo(DynamicObject invoice) {
        // Only negative invoices are skipped; zero and positive invoices are processed.
        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            return;
        }
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Every row is first reset to "0", so flags from an earlier run or edit do not persist.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).set("rowtype", "0");
        }
        // The loop starts at index 1, so a negative first row stays "0". For example, amounts 100,
        // -10, 50 give row types "2", "1", "0".
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i).getBigDecimal("amount").compareTo(BigDecimal.ZERO) < 0) {
                items.get(i).set("rowtype", "1");
                items.get(i - 1).set("rowtype", "2");
            }
        }
    }

    /**
     * 发票类型为税局基础编码（如01、04、81）时转为系统发票类型编码
     */
    public static void updateBaseInvoiceType(DynamicObject invoice) {
        String invoiceType = invoice.getString("invoicetype");
        // A non-null description means the value is already a system code. Otherwise the base code
        // is mapped, and an unmapped value is left as it is.
        if (InvoiceType.getDescription(invoiceType) != null) {
            return;
        }
        String typeCode = InvoiceType.getTypeCodeByBase(invoiceType);
        if (typeCode != null) {
            invoice.set("invoicetype", typeCode);
        }
    }

    /**
     * 税务组织：销方税号对应的组织
     */
    public static void updateTaxOrg(DynamicObject invoice) {
        // The tax organisation is looked up from the seller tax number alone.
        invoice.set("taxorg", RedInfoHelper.getTaxOrgId(invoice.getString("salertaxno")));
    }

    /**
     * 有交付信息（邮箱或手机）的发票待推送
     */
    public static void warpPushStatus(DynamicObject invoice) {
        // Either contact channel sets the status to underway; if neither is present, pushstatus is
        // left unchanged.
        if (StringUtils.isNotBlank(invoice.getString("buyeremail")) || StringUtils.isNotBlank(invoice.getString("buyerphone"))) {
            invoice.set("pushstatus", PushStatusEnum.underway.getCode());
        }
    }
}
