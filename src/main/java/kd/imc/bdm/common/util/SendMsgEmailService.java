/*
 * Sends one invoice's details and file link to a messaging service, which delivers them by SMS,
 * email or both. Blank channels are left out of the body. When both are blank, the method returns
 * before reading any configuration. A missing service address and I/O failures are raised as
 * KDBizException, so callers see them as business errors.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

/**
 * 发票交付：把发票信息与版式文件地址通过消息服务以短信、邮件发给购方。
 * 消息服务地址取参数配置 bdm_msg_server / url
 */
public class SendMsgEmailService {

    private static final String SERVER_CONFIG = "bdm_msg_server";

    private SendMsgEmailService() {
    }

    /**
     * 手机号、邮箱为空的渠道不发送，都为空时不调用消息服务
     */
    public static void sendMultiMsgJson(DynamicObject invoice, String phone, String email) {
        boolean sendMsg = phone != null && !phone.trim().isEmpty();
        boolean sendEmail = email != null && !email.trim().isEmpty();
        // Returning here means an unconfigured service address raises no error when there is
        // nothing to send.
        if (!sendMsg && !sendEmail) {
            return;
        }
        String url = ImcConfigUtil.getValue(SERVER_CONFIG, "url");
        if (url == null || url.trim().isEmpty()) {
            throw new KDBizException("未配置消息服务地址（bdm_msg_server.url）");
        }
        Map<String, Object> body = new HashMap<>(16);
        // Each listed field is read as a string and sent under the same key. totalamount and
        // issuetime are added separately, as a decimal and as a formatted date text.
        for (String field : new String[]{"orderno", "invoicecode", "invoiceno", "invoicetype", "salername", "salertaxno",
            "buyername", "fileurl"}) {
            body.put(field, invoice.getString(field));
        }
        body.put("totalamount", invoice.getBigDecimal("totalamount"));
        body.put("issuetime", DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"));
        if (sendMsg) {
            // Trimmed values are sent. The checks above already made sure they are not blank.
            body.put("phone", phone.trim());
        }
        if (sendEmail) {
            body.put("email", email.trim());
        }
        try {
            // The reply body is not read. Only an IOException is turned into a business error
            // carrying the invoice number.
            HttpClientUtils.postAppJson(url, null, body);
        } catch (IOException e) {
            throw new KDBizException(String.format("发票%s短信邮件发送失败：%s", invoice.getString("invoiceno"), e.getMessage()));
        }
    }
}
