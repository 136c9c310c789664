/*
 * Sends query and invoice-stock requests for one tax-control server type through the invoicing
 * service, each with a fresh UUID as request id. The stock request body is built by a
 * package-level method so other helpers in this package can reuse the same field layout.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 百望税控服务器（设备类型 8）：经开票服务查询
 */
public class BwServerInvoiceHelper {

    private BwServerInvoiceHelper() {
    }

    /**
     * 查询发票：respData 为发票数组
     */
    public static MsgResponse getInvoice(JSONObject request) {
        return RequestUtils.doRequest(UUID.next(), "BwQueryInvoice", request);
    }

    /**
     * 发票库存：respData {remainder, invoice_code, invoice_num}
     *
     * @param serverNo 税控服务器编号
     */
    public static MsgResponse getInvoiceStock(String equipmentNo, String terminalNo, String invoiceType, String serverNo,
                                              String taxNo) {
        return RequestUtils.doRequest(UUID.next(), "BwInvoiceStock",
                invoiceStockRequest(equipmentNo, terminalNo, invoiceType, serverNo, taxNo));
    }

    /**
     * 发票库存查询的请求体（百望、联云托管税控服务器相同）
     */
    static JSONObject invoiceStockRequest(String equipmentNo, String terminalNo, String invoiceType, String serverNo,
                                          String taxNo) {
        // equipmentNo is sent as jqbh and taxNo as salertaxno; the other three arguments keep
        // their own names as keys.
        JSONObject request = new JSONObject();
        request.put("jqbh", equipmentNo);
        request.put("terminalno", terminalNo);
        request.put("invoicetype", invoiceType);
        request.put("serverno", serverNo);
        request.put("salertaxno", taxNo);
        return request;
    }
}
