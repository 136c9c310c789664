/*
 * Turns each queue message into one or more order numbers and issues each invoice under a
 * distributed lock keyed by its order number. A JSON object string names the entity and the order
 * number. Any other message is a collection of order numbers or a single one, always for
 * sim_vatinvoice.
 */
package kd.imc.sim.mservice;

import java.util.Collection;
import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 开票队列消费者：imc.sim.issue_invoice_queue 的消息为 JSON（entity 发票实体、orderno 流水号，见 IssueInvoiceMqHelper），
 * imc.sim.sim_queue 的消息为流水号列表（乐企号码重复后重新开票）；逐张开票
 */
public class IssueInvoiceMqConsumer {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceMqConsumer.class);

    public void onMessage(Object message) {
        // Only strings that start with "{" are parsed as JSON. Any other string, including one
        // that starts with "[", is used whole as a single order number.
        if (message instanceof String && ((String) message).startsWith("{")) {
            JSONObject json = JSON.parseObject((String) message);
            issue(json.getString("entity"), json.getString("orderno"));
            return;
        }
        Collection<?> orderNos = message instanceof Collection ? (Collection<?>) message : Collections.singletonList(message);
        for (Object orderNo : orderNos) {
            issue("sim_vatinvoice", String.valueOf(orderNo));
        }
    }

    private void issue(String entity, String orderNo) {
        // If tryLock fails, another consumer is handling this order number, and this message is
        // skipped without a retry. try-with-resources releases the lock on every path.
        try (DLock lock = DLock.create("sim_issue_invoice_" + orderNo)) {
            if (!lock.tryLock()) {
                return;
            }
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(entity,
                    PropertieUtil.getAllPropertiesSplitByComma(entity, true), new QFilter("orderno", "=", orderNo).toArray());
            // 已开票或开票中（已有异步开票记录）的不再开票
            if (invoice == null || IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))
                    || QueryServiceHelper.exists(IssueInvoiceService.ASYNC_ENTITY, new QFilter("orderno", "=", orderNo).toArray())) {
                return;
            }
            // The issuing result is only logged; it does not change how the message is handled.
            MsgResponse response = IssueInvoiceService.doIssueInvoice(invoice);
            LOGGER.info(String.format("流水号[%s]开票结果[%s]%s", orderNo, response.getErrorCode(), response.getErrorMsg()));
        }
    }
}
