/*
 * Voids one invoice by sending its identifying fields, the voider and the reason to the invoicing
 * service. Only on the success code does it update the invoice, write the void back to the source
 * bills and save it. A failure leaves the invoice unchanged and returns the service message to the
 * caller.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.writeback.InvalidInvoiceWriteBackHelper;

/**
 * 发票作废：向开票服务（税控设备）提交作废，成功后发票置为作废并回写开票申请单
 */
public class InvoiceCancelHelper {

    private static final Log LOGGER = LogFactory.getLog(InvoiceCancelHelper.class);

    /** 开票服务的作废业务类型，报文 {orderno, jqbh, salertaxno, invoicetype, invoicecode, invoiceno, invalider, abolishreason} */
    private static final String BUSINESS_TYPE = "InvalidTGInvoice";

    private InvoiceCancelHelper() {
    }

    /**
     * 作废发票
     *
     * @param invoice       发票
     * @param userName      作废人
     * @param abolishReason 作废原因
     * @return 作废失败的原因，成功时为null
     */
    public static String cancelInvoice(DynamicObject invoice, String userName, String abolishReason) {
        JSONObject request = new JSONObject();
        // These six fields are copied under the same keys the request uses, so the invoice must
        // have been loaded with all of them.
        for (String key : new String[]{"orderno", "jqbh", "salertaxno", "invoicetype", "invoicecode", "invoiceno"}) {
            request.put(key, invoice.getString(key));
        }
        request.put("invalider", userName);
        request.put("abolishreason", abolishReason);
        MsgResponse response = RequestUtils.doRequest(UUID.next(), BUSINESS_TYPE, request);
        // Any code other than the success code counts as failure, and the invoice object is not
        // changed.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            LOGGER.error(String.format("发票作废失败，发票代码[%s]，发票号码[%s]：%s", invoice.getString("invoicecode"),
                    invoice.getString("invoiceno"), response.getErrorMsg()));
            return response.getErrorMsg();
        }
        // Status, void date and voider are set before the write-back so it sees the voided
        // invoice; the save comes last and persists these fields.
        invoice.set("invoicestatus", "6");
        invoice.set("invaliddate", new Date());
        invoice.set("invalider", userName);
        InvalidInvoiceWriteBackHelper.writeBack2OriginBillByInvalid(invoice);
        ImcSaveServiceHelper.update(invoice);
        return null;
    }
}
