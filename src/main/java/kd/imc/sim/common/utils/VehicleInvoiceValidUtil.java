/*
 * Validates fields of an imported vehicle invoice, each check returning a localized error message
 * or an empty string when the value passes. The combined checks run the required-field check first
 * and measure length only when it passes, so a blank value reports just the "cannot be empty"
 * message. Byte checks encode with GBK, where a Chinese character takes two bytes, while the char
 * checks count Java chars.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 机动车发票导入校验，返回错误提示，校验通过时返回空串
 * Length 按税控的字节长度（GBK，汉字占两个字节）计算，CharLength 按字符个数（数电）计算
 */
public class VehicleInvoiceValidUtil {

    /**
     * Shared charset for the byte-length checks.
     */
    private static final Charset GBK = Charset.forName("GBK");

    public static String checkNullMessage(String value, String name) {
        if (StringUtils.isBlank(value)) {
            return String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidUtil_0", "imc-sim-service"), name);
        }
        return "";
    }

    /**
     * 非必填，填写时校验字节长度
     */
    public static String checkLengthMessage(String value, int maxLength, String name) {
        // isNotEmpty lets a whitespace-only value reach the length check, unlike the isBlank test
        // in checkNullMessage. For example, "车牌" is 4 GBK bytes, so it fails a byte limit of 3 but
        // passes a char limit of 2.
        if (StringUtils.isNotEmpty(value) && value.getBytes(GBK).length > maxLength) {
            return String.format(ResManager.loadKDString("%1$s长度不能超过%2$s个字节", "VehicleInvoiceValidUtil_1", "imc-sim-service"), name, maxLength);
        }
        return "";
    }

    public static String checkNullAndLengthMessage(String value, int maxLength, String name) {
        String message = checkNullMessage(value, name);
        // A non-empty message from the null check short-circuits, so the length rule is only
        // applied to non-blank values.
        return StringUtils.isNotEmpty(message) ? message : checkLengthMessage(value, maxLength, name);
    }

    /**
     * 非必填，填写时校验字符个数
     */
    public static String checkCharLengthMsg(String value, int maxLength, String name) {
        if (StringUtils.isNotEmpty(value) && value.length() > maxLength) {
            return String.format(ResManager.loadKDString("%1$s长度不能超过%2$s个字符", "VehicleInvoiceValidUtil_2", "imc-sim-service"), name, maxLength);
        }
        return "";
    }

    public static String checkNullAndCharLengthMsg(String value, int maxLength, String name) {
        String message = checkNullMessage(value, name);
        return StringUtils.isNotEmpty(message) ? message : checkCharLengthMsg(value, maxLength, name);
    }

    /**
     * 必填且为数字
     */
    public static String checkIsNumberMessage(String value, String name) {
        String message = checkNullMessage(value, name);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        try {
            // The value is known to be non-blank here. Trimming lets " 12.5 " count as a number,
            // and the parsed result is discarded because only the exception matters.
            new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return String.format(ResManager.loadKDString("%s必须为数字", "VehicleInvoiceValidUtil_3", "imc-sim-service"), name);
        }
        return "";
    }
}
