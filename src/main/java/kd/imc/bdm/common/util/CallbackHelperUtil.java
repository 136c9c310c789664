/*
 * Builds a result message for an invoice and publishes it to one fixed callback queue under "imc".
 * The success message and the failure message share one builder. Nothing is published when the
 * system source is blank.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开票结果回传业务系统：回传消息发布到回传队列，由回传消费者推送给单据的来源系统
 */
public class CallbackHelperUtil {

    /** 开票结果回传队列 */
    private static final String CALLBACK_QUEUE = "imc.bdm.invoice_callback_queue";

    /** 应收开票单的系统来源前缀（AR_FINARBILL 财务应收单、AR_BUSBILL 暂估应收单） */
    private static final String AR_SOURCE_PREFIX = "AR_";

    private CallbackHelperUtil() {
    }

    /**
     * 是否应收开票单生成的
     */
    public static boolean isFromArIssueBill(String systemSource) {
        return systemSource != null && systemSource.startsWith(AR_SOURCE_PREFIX);
    }

    /**
     * 回传发票结果给来源系统，系统来源为空时不回传
     *
     * @param businessType 回传接口编码
     */
    public static void sendCallbackMessage(DynamicObject invoice, String systemSource, String businessType) {
        if (systemSource == null || systemSource.trim().isEmpty()) {
            return;
        }
        MqPublishUtils.publish("imc", CALLBACK_QUEUE, message(invoice, systemSource, businessType, null));
    }

    /**
     * 回传开票失败信息给来源系统
     */
    public static void sendErrorCallbackMessage(String errorMsg, DynamicObject invoice, String businessType) {
        // Unlike sendCallbackMessage, the source comes from the invoice's systemsource field, not
        // from a parameter.
        String systemSource = invoice.getString("systemsource");
        if (systemSource == null || systemSource.trim().isEmpty()) {
            return;
        }
        MqPublishUtils.publish("imc", CALLBACK_QUEUE, message(invoice, systemSource, businessType, errorMsg));
    }

    private static Map<String, Object> message(DynamicObject invoice, String systemSource, String businessType,
                                               String errorMsg) {
        Map<String, Object> message = new HashMap<>(8);
        // The message carries the invoice's primary key and its entity type name, so the receiver
        // can tell which bill type and record it refers to.
        message.put("id", invoice.getPkValue());
        message.put("entity", invoice.getDataEntityType().getName());
        message.put("orderno", invoice.getString("orderno"));
        message.put("systemsource", systemSource);
        message.put("businesstype", businessType);
        // success is derived from errorMsg, so a null error marks the message as successful. The
        // errormsg key is still present, with a null value.
        message.put("success", errorMsg == null);
        message.put("errormsg", errorMsg);
        return message;
    }
}
