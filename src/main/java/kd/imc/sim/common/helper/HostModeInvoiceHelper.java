/*
 * Sends an invoice stock query for host-mode tax devices through the invoicing service, packing
 * tax number, invoice type and device number into the request with a fresh UUID as request id.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 主机模式税控设备（设备类型 4、6、7）：经开票服务查询
 */
public class HostModeInvoiceHelper {

    private HostModeInvoiceHelper() {
    }

    /**
     * 发票库存：respData {remainder}
     */
    public static MsgResponse getInvoiceStock(String taxNo, String invoiceType, String equipmentNo) {
        JSONObject data = new JSONObject();
        data.put("salertaxno", taxNo);
        data.put("invoicetype", invoiceType);
        data.put("jqbh", equipmentNo);
        return RequestUtils.doRequest(UUID.next(), "HostInvoiceStock", data);
    }
}
