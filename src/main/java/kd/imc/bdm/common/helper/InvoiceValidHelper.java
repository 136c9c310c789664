/*
 * Validates mobile-number fields against a fixed 11-digit pattern.
 */
package kd.imc.bdm.common.helper;

import java.util.regex.Pattern;

/**
 * 发票字段格式校验
 */
public class InvoiceValidHelper {

    /** 大陆手机号：1 开头 11 位 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private InvoiceValidHelper() {
    }

    public static boolean isMobile(String phone) {
        // Null gives false; leading and trailing spaces are ignored.
        return phone != null && MOBILE.matcher(phone.trim()).matches();
    }
}
