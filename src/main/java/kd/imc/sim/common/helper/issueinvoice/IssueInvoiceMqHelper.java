/*
 * Both public entry points go through submit and differ only in the vehicle flag of each message.
 * All invoices are marked and saved in one update before any message is published, so a consumer
 * reading an invoice finds the submitted status already stored.
 */
package kd.imc.sim.common.helper.issueinvoice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * 把待开发票提交到开票队列：发票置为“已提交”，每张发票一条消息，由开票队列的消费者开具。
 * 消息为 JSON：entity 发票实体（sim_vatinvoice，机动车发票为其实体），id 发票主键，orderno 发票流水号，
 * salertaxno 销方税号，jqbh 开票设备，vehicle 是否机动车发票。
 */
public class IssueInvoiceMqHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceMqHelper.class);

    /** 开票队列 */
    public static final String ISSUE_INVOICE_QUEUE = "imc.sim.issue_invoice_queue";

    private IssueInvoiceMqHelper() {
    }

    /** 提交增值税发票开票 */
    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        submit(invoices, false);
    }

    /** 提交机动车发票开票 */
    public static void submitVehicleInvoice2MQ(DynamicObject[] vehicleInvoices) {
        submit(vehicleInvoices, true);
    }

    private static void submit(DynamicObject[] invoices, boolean vehicle) {
        // Null or empty input does nothing: no save and no message.
        if (invoices == null || invoices.length == 0) {
            return;
        }
        for (DynamicObject invoice : invoices) {
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            // Clears the previous result text so an earlier issuing message does not stay on a
            // resubmitted invoice.
            invoice.set("result", "");
        }
        ImcSaveServiceHelper.update(invoices);
        for (DynamicObject invoice : invoices) {
            // The true flag keeps keys in insertion order, so the logged and published JSON list
            // the fields in the order they are put.
            JSONObject message = new JSONObject(true);
            // Takes the entity name from the object's own type, so vehicle invoices report their
            // own entity.
            message.put("entity", invoice.getDataEntityType().getName());
            message.put("id", invoice.getPkValue());
            message.put("orderno", invoice.getString("orderno"));
            message.put("salertaxno", invoice.getString("salertaxno"));
            message.put("jqbh", invoice.getString("jqbh"));
            message.put("vehicle", vehicle);
            LOGGER.info("submitInvoice2MQ: " + message.toJSONString());
            MqPublishUtils.publish("imc", ISSUE_INVOICE_QUEUE, message.toJSONString());
        }
    }
}
