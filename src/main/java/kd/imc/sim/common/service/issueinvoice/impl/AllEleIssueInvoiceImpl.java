/*
 * Issues a fully digital invoice through the platform helper, posting under the seller tax number,
 * and turns the reply into a MsgResponse. A successful reply writes the platform serial, digital
 * invoice number, file URLs and any drawer back to the invoice. It also refreshes the seller's
 * credit quota when a volume is returned, records the file source and hands off to
 * IssueInvoiceService. Replies with a code that isIssuing recognizes are saved as asynchronous rpa
 * issues, and every other reply is recorded as a failure.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueItemRequestDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueResponseDTO;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电发票开具（数电平台渠道）：平台返回开票中（1304、1011、rpa9999）时入异步开票记录
 */
public class AllEleIssueInvoiceImpl {

    private static final Log LOGGER = LogFactory.getLog(AllEleIssueInvoiceImpl.class);

    public MsgResponse issueInvoice(DynamicObject invoice) {
        AllEleIssueRequestDTO request = buildIssueInvoide(invoice);
        // buildIssueInvoide leaves the request path unset, so it is set here before posting.
        request.setRequest_path(AllEleInterfaceTypeEnum.ISSUE_INVOICE.getRequestPath());
        AllEleResponseDTO<AllEleIssueResponseDTO> response = AllEleServiceHelper.doPost(invoice.getString("salertaxno"),
                request, AllEleIssueResponseDTO.class);
        // The full reply is logged against the order number only when info logging is enabled,
        // which skips the JSON serialization otherwise.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("流水号[%s]数电开票返回[%s]", invoice.getString("orderno"), JSONObject.toJSONString(response)));
        }
        if (response.getSuccess()) {
            AllEleIssueResponseDTO data = response.getData();
            invoice.set("govorderno", data.getGovSerialNo());
            invoice.set("alletaxinvoiceno", data.getEtaxInvoiceNo());
            // A blank drawer from the platform keeps the invoice's own drawer.
            if (StringUtils.isNotBlank(data.getDrawer())) {
                invoice.set("drawer", data.getDrawer());
            }
            invoice.set("xmlfileurl", data.getXmlUrl());
            invoice.set("pdffileurl", data.getPdfUrl());
            invoice.set("snapshoturl", data.getSnapshotUrl());
            if (StringUtils.isNotBlank(data.getAvailableVolume())) {
                // The quota is refreshed only when an available volume comes back; it is parsed as
                // a decimal and stored against the seller tax number.
                CreditQuotaHelper.setCreditQuota(invoice.getString("salertaxno"), new BigDecimal(data.getAvailableVolume()));
            }
            JSONObject result = new JSONObject();
            result.put("invoicecode", data.getInvoiceCode());
            result.put("invoiceno", data.getInvoiceNo());
            result.put("issuetime", data.getInvoiceDate());
            result.put("alletaxinvoiceno", data.getEtaxInvoiceNo());
            result.put("fileurl", data.getOfdUrl());
            // The success response is built locally with the SUCCESS code and a respData that uses
            // the same code, number, date and fileurl keys as the device channel's result.
            MsgResponse msgResponse = new MsgResponse();
            msgResponse.setErrorCode(ErrorType.SUCCESS.getCode());
            msgResponse.setRespData(result.toJSONString());
            invoice.set("invoiceno", data.getInvoiceNo());
            invoice.set("fileurl", data.getOfdUrl());
            // The file record source is virtual for a virtual reply and rpa otherwise.
            AllEleInvoiceFileHelper.addFileRecord(invoice, response.isVirtual() ? "virtual" : "rpa");
            IssueInvoiceService.handlerIssueSuccess(invoice, msgResponse);
            return msgResponse;
        }
        if (isIssuing(response.getErrcode())) {
            // An in-progress reply may carry no data, in which case the async record gets an empty
            // serial number.
            String govSerialNo = response.getData() == null ? "" : response.getData().getGovSerialNo();
            return IssueInvoiceService.saveAsyncIssue(invoice, "rpa", govSerialNo, StringUtils.isBlank(response.getDescription())
                    ? ResManager.loadKDString("发票开具中", "AllEleIssueInvoiceImpl_0", "imc-sim-service") : response.getDescription());
        }
        return IssueInvoiceService.handlerIssueFail(invoice, response.getErrcode(), response.getDescription());
    }

    /**
     * 平台仍在开具（排队）的返回码
     */
    public static boolean isIssuing(String errcode) {
        // Returns false for null or for any other code.
        return "1304".equals(errcode) || "1011".equals(errcode) || "rpa9999".equals(errcode);
    }

    /**
     * 由发票或红字确认单构建数电开票（红字确认单申请）请求
     */
    public static AllEleIssueRequestDTO buildIssueInvoide(DynamicObject bill) {
        AllEleIssueRequestDTO request = new AllEleIssueRequestDTO();
        // Header fields go through optional, so a bill without a field yields null instead of a
        // failed read; this lets invoices and red confirmation bills share the builder. Amounts
        // are read directly.
        request.setAccount(optional(bill, "account"));
        request.setSerialNo(optional(bill, "orderno"));
        request.setInvoiceType(optional(bill, "invoicetype"));
        request.setSellerTaxNo(optional(bill, "salertaxno"));
        request.setSellerName(optional(bill, "salername"));
        request.setBuyerName(optional(bill, "buyername"));
        request.setBuyerTaxNo(optional(bill, "buyertaxno"));
        request.setDrawer(optional(bill, "drawer"));
        request.setRemark(optional(bill, "remark"));
        request.setOriginalInvoiceCode(optional(bill, "originalinvoicecode"));
        request.setOriginalInvoiceNo(optional(bill, "originalinvoiceno"));
        request.setInvoiceAmount(bill.getBigDecimal("invoiceamount"));
        request.setTotalTax(bill.getBigDecimal("totaltax"));
        request.setTotalAmount(bill.getBigDecimal("totalamount"));
        List<AllEleIssueItemRequestDTO> items = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("items")) {
            AllEleIssueItemRequestDTO item = new AllEleIssueItemRequestDTO();
            // The line number is optional too, taken from originseq only when the row type has
            // that field.
            item.setLineNumber(optional(row, "originseq"));
            item.setGoodsName(row.getString("goodsname"));
            item.setGoodsCode(row.getString("goodscode"));
            item.setSpecification(row.getString("specification"));
            item.setUnit(row.getString("unit"));
            item.setNum(row.getBigDecimal("num"));
            item.setUnitPrice(row.getBigDecimal("unitprice"));
            item.setAmount(row.getBigDecimal("amount"));
            item.setTaxRate(row.getString("taxrate"));
            item.setTax(row.getBigDecimal("tax"));
            item.setRowType(row.getString("rowtype"));
            items.add(item);
        }
        request.setItems(items);
        return request;
    }

    private static String optional(DynamicObject obj, String field) {
        // Returns null when the object's type lacks the field, otherwise the field read as a
        // string.
        return DynamicObjectUtil.checkDynamicObjectHasField(obj, field) ? obj.getString(field) : null;
    }
}
