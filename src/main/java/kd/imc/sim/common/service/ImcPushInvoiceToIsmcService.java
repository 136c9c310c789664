/*
 * Builds a JSON payload from an issued invoice and sends it under business type PushInvoiceToIsmc
 * through RequestUtils. Header and line fields named in two arrays are copied as stored. The issue
 * time is added as formatted text, plus a sync flag. Each row of the items collection becomes one
 * JSON object in an "items" array. A non-success response is only logged, and the method returns
 * normally without reporting the outcome.
 */
package kd.imc.sim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RequestUtils;

/**
 * 把发票推送到发票云的发票管理中心（ISMC）：经开票服务（RequestUtils，业务类型 PushInvoiceToIsmc）
 */
public class ImcPushInvoiceToIsmcService {

    private static final Log LOGGER = LogFactory.getLog(ImcPushInvoiceToIsmcService.class);

    /**
     * Each name serves both as the field read from the invoice and as the key in the JSON, so
     * renaming an entry changes what is sent.
     */
    private static final String[] HEAD_FIELDS = {"orderno", "invoicecode", "invoiceno", "invoicetype", "issuetype",
        "jqbh", "salertaxno", "salername", "buyername", "buyertaxno", "invoiceamount", "totaltax", "totalamount",
        "checkcode", "invoicestatus", "remark"};

    private static final String[] ITEM_FIELDS = {"goodsname", "goodscode", "specification", "unit", "num", "unitprice",
        "amount", "taxrate", "tax", "rowtype"};

    private ImcPushInvoiceToIsmcService() {
    }

    /**
     * @param invoice  发票
     * @param fromSync 发票是否从税控设备（组件）同步下载而来（不是本系统开具的）
     */
    public static void componentInvoicePushToISMCRequest(DynamicObject invoice, boolean fromSync) {
        JSONObject data = new JSONObject();
        for (String field : HEAD_FIELDS) {
            data.put(field, invoice.get(field));
        }
        data.put("issuetime", DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"));
        // "1" when the invoice came from device sync and "0" when it was issued here.
        data.put("syncflag", fromSync ? "1" : "0");
        JSONArray items = new JSONArray();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            JSONObject line = new JSONObject();
            for (String field : ITEM_FIELDS) {
                line.put(field, item.get(field));
            }
            items.add(line);
        }
        data.put("items", items);
        // The invoice's order number is passed as the request's identifier alongside the payload.
        MsgResponse response = RequestUtils.doRequest(invoice.getString("orderno"), "PushInvoiceToIsmc", data);
        // Only a code equal to the success code counts as success; any other response is written
        // to the error log with the invoice number.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            LOGGER.error(String.format("发票推送ISMC失败，发票号码%s：%s", invoice.getString("invoiceno"), response.getErrorMsg()));
        }
    }
}
