/*
 * Issues an invoice through the tax-control device service and sorts the outcome into success,
 * asynchronous follow-up or failure. issueInvoice builds the payload from the invoice header and
 * its items rows and sends it keyed by the order number. It branches first on the transport error
 * code and then on issuestatus in the returned data. On success, warpIssueSuccess copies the
 * device results onto the invoice before IssueInvoiceService records the success; in-progress and
 * timed-out results are saved as asynchronous issues on the tg channel.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.commons.lang3.StringUtils;

/**
 * 税控设备开票：经开票服务（RequestUtils，业务类型 IssueTGInvoice）发给税控设备。
 * 返回 respData {orderno, issuestatus, invoicecode, invoiceno, issuetime, checkcode, skm, fileurl, jqbh, ofdstatus, errormsg}，
 * issuestatus 0 已开票、1 失败、3 开票中、5 开票超时（后两者入异步开票记录，由 SyncTGInvoiceTask 查询结果）
 */
public abstract class AbstractTGIssueInvoiceImpl {

    protected static final String BUSINESS_TYPE = "IssueTGInvoice";

    public MsgResponse issueInvoice(DynamicObject invoice) {
        MsgResponse response = RequestUtils.doRequest(invoice.getString("orderno"), BUSINESS_TYPE, buildRequest(invoice));
        // A non-success code means the request itself failed, so its own code and message are
        // recorded and respData is never parsed.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            return IssueInvoiceService.handlerIssueFail(invoice, response.getErrorCode(), response.getErrorMsg());
        }
        JSONObject result = JSON.parseObject(response.getRespData());
        String issueStatus = result.getString("issuestatus");
        if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
            // Fields are written first, so the invoice handed to handlerIssueSuccess already
            // carries the number, date and ok status.
            warpIssueSuccess(invoice, result);
            IssueInvoiceService.handlerIssueSuccess(invoice, response);
            return response;
        }
        if (IssueStatusEnum.underway.getCode().equals(issueStatus) || IssueStatusEnum.timeout.getCode().equals(issueStatus)) {
            // The returned id becomes the async key, and a blank errormsg is replaced with the
            // localized 'being issued' text.
            return IssueInvoiceService.saveAsyncIssue(invoice, "tg", result.getString("id"), StringUtils.isBlank(result.getString("errormsg"))
                    ? ResManager.loadKDString("发票开具中", "AbstractTGIssueInvoiceImpl_0", "imc-sim-service") : result.getString("errormsg"));
        }
        // Any other status, including failure and unrecognized values, is recorded as a failure
        // with the generic FAIL code and the device's errormsg.
        return IssueInvoiceService.handlerIssueFail(invoice, ErrorType.FAIL.getCode(), result.getString("errormsg"));
    }

    /**
     * 开票报文：发票头与明细
     */
    protected JSONObject buildRequest(DynamicObject invoice) {
        JSONObject request = new JSONObject();
        for (String key : new String[]{"orderno", "invoicetype", "salertaxno", "salername", "buyername", "buyertaxno",
                "buyeraddr", "buyerbank", "jqbh", "terminalno", "drawer", "payee", "reviewer", "remark",
                "originalinvoicecode", "originalinvoiceno", "infocode"}) {
            // Header text fields go out under the same key names the invoice uses, so the payload
            // keys mirror the entity fields; the three amounts that follow are put as BigDecimal.
            request.put(key, invoice.getString(key));
        }
        for (String key : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            request.put(key, invoice.getBigDecimal(key));
        }
        List<JSONObject> items = new ArrayList<>();
        // One JSON item per items row, in collection order; an invoice with no rows is sent with
        // an empty items array.
        for (DynamicObject row : invoice.getDynamicObjectCollection("items")) {
            JSONObject item = new JSONObject();
            for (String key : new String[]{"goodsname", "goodscode", "specification", "unit", "taxrate", "rowtype"}) {
                item.put(key, row.getString(key));
            }
            for (String key : new String[]{"num", "unitprice", "amount", "tax"}) {
                BigDecimal value = row.getBigDecimal(key);
                item.put(key, value);
            }
            items.add(item);
        }
        request.put("items", items);
        return request;
    }

    /**
     * 税控开票成功：回写发票代码、号码、开票日期、校验码、密文、文件与设备信息
     */
    public static void warpIssueSuccess(DynamicObject invoice, JSONObject result) {
        invoice.set("invoicecode", result.getString("invoicecode"));
        invoice.set("invoiceno", result.getString("invoiceno"));
        invoice.set("issuetime", DateUtils.handleDate(result.getString("issuetime")));
        invoice.set("checkcode", result.getString("checkcode"));
        invoice.set("skm", result.getString("skm"));
        // A blank jqbh in the result leaves the invoice's existing device number in place instead
        // of blanking it.
        if (StringUtils.isNotBlank(result.getString("jqbh"))) {
            invoice.set("jqbh", result.getString("jqbh"));
        }
        invoice.set("fileurl", result.getString("fileurl"));
        invoice.set("snapshoturl", result.getString("snapshoturl"));
        // A blank ofdstatus defaults to 0. issuestatus is then set to ok and result is cleared, so
        // no earlier error text remains on a successful invoice.
        invoice.set("ofdstatus", StringUtils.isBlank(result.getString("ofdstatus")) ? "0" : result.getString("ofdstatus"));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("result", "");
    }
}
