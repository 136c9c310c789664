/*
 * Sends invoice queries and stock queries through RequestUtils.doRequest under the LyQueryInvoice
 * and LyInvoiceStock operations. getInvoiceByOrderNo builds its query from an invoice record and
 * turns the raw response into a single invoice or null.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 联云（乐税）托管税控服务器（设备类型 9、10、11）：经开票服务查询
 */
public class LyServerInvoiceHelper {

    private LyServerInvoiceHelper() {
    }

    /**
     * 查询发票：respData 为发票数组
     */
    public static MsgResponse getInvoice(JSONObject request) {
        return RequestUtils.doRequest(UUID.next(), "LyQueryInvoice", request);
    }

    /**
     * 按流水号查询已开发票，未开具返回null，查询失败抛出异常
     */
    public static JSONObject getInvoiceByOrderNo(DynamicObject invoice) {
        JSONObject request = new JSONObject();
        request.put("orderno", invoice.getString("orderno"));
        request.put("jqbh", invoice.getString("jqbh"));
        request.put("salertaxno", invoice.getString("salertaxno"));
        MsgResponse response = getInvoice(request);
        // Any code other than ErrorType.SUCCESS is raised as MsgException with the response's code
        // and message, so callers only see null when the query succeeded.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new MsgException(response.getErrorCode(), response.getErrorMsg());
        }
        JSONArray invoices = JSONArray.parseArray(response.getRespData());
        // Only the first element is returned when several invoices come back; a missing or empty
        // array means nothing has been issued for the order number.
        return invoices == null || invoices.isEmpty() ? null : invoices.getJSONObject(0);
    }

    /**
     * 发票库存：respData {remainder}
     *
     * @param serverNo 托管服务器编号
     */
    public static MsgResponse getInvoiceStock(String equipmentNo, String terminalNo, String invoiceType, String serverNo,
                                              String taxNo) {
        // The request body is built by BwServerInvoiceHelper.invoiceStockRequest with the same
        // five arguments.
        return RequestUtils.doRequest(UUID.next(), "LyInvoiceStock",
                BwServerInvoiceHelper.invoiceStockRequest(equipmentNo, terminalNo, invoiceType, serverNo, taxNo));
    }
}
