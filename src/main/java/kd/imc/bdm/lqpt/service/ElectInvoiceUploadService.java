/*
 * Sends an issued digital invoice to the platform and later asks for the outcome, both through the
 * static LqptService.post, which returns a failed reply instead of throwing on network or parse
 * errors. upload sends the key fields plus the whole invoice as a map. uploadResult queries by
 * number and order number and, on success with an object payload, writes the returned file URLs
 * onto the stored invoice. toResponse leaves data as raw JSON.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.model.response.LqptResponse;

/**
 * 乐企数电发票上传与上传结果查询
 */
public class ElectInvoiceUploadService {

    /**
     * 上传已赋码（发票号码、开票日期已定）的发票，受理成功返回 0000，开具结果另行查询
     */
    public LqptResponse upload(DynamicObject invoice) {
        JSONObject request = new JSONObject();
        request.put("nsrsbh", invoice.getString("salertaxno"));
        request.put("fphm", invoice.getString("invoiceno"));
        request.put("kprq", DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"));
        request.put("fppz", InvoiceType.getRimLqptCodeByTypeCode(invoice.getString("invoicetype")));
        request.put("invoice", DynamicObjectUtil.dynamicObjectToMap(invoice, true));
        return toResponse(LqptService.post("upload", request));
    }

    /**
     * 上传结果：0000 成功（data 为版式文件地址）、01 处理中、02 失败、03 结果未知
     */
    public LqptResponse uploadResult(DynamicObject invoice, DynamicObject asyncInvoice) {
        JSONObject request = new JSONObject();
        request.put("nsrsbh", invoice.getString("salertaxno"));
        // The number comes from asyncInvoice but the tax and order numbers come from invoice, so a
        // mismatched pair would query one invoice's number under another's order.
        request.put("fphm", asyncInvoice.getString("invoiceno"));
        request.put("orderno", invoice.getString("orderno"));
        LqptResponse response = toResponse(LqptService.post("uploadresult", request));
        if (response.success() && response.getData() instanceof JSONObject) {
            // 上传成功时平台返回版式文件地址（ofdUrl、pdfUrl、xmlUrl），记到发票上，开票成功处理据此记录发票文件
            JSONObject files = (JSONObject) response.getData();
            // Reloading by primary key writes the URLs to the stored record; the caller's invoice
            // object is left unchanged.
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), invoice.getDataEntityType().getName());
            saved.set("fileurl", files.getString("ofdUrl"));
            saved.set("pdffileurl", files.getString("pdfUrl"));
            saved.set("xmlfileurl", files.getString("xmlUrl"));
            ImcSaveServiceHelper.update(saved);
        }
        return response;
    }

    private static LqptResponse toResponse(JSONObject json) {
        LqptResponse response = new LqptResponse();
        response.setErrcode(json.getString("errcode"));
        response.setDescription(json.getString("description"));
        response.setData(json.get("data"));
        return response;
    }
}
