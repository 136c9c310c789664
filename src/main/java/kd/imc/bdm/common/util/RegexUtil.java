/*
 * Validates invoice identifiers and numeric strings with precompiled, anchored patterns. Every
 * check goes through matches, which rejects null and trims surrounding whitespace before matching
 * the whole string, so " 12345678 " passes isInvoiceNo. The greater-than-zero checks confirm the
 * pattern first and only then parse the trimmed text.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * 格式校验
 */
public class RegexUtil {

    /** 发票号码：8位数字 */
    private static final Pattern INVOICE_NO = Pattern.compile("^\\d{8}$");
    /** 数电发票号码：20位数字 */
    private static final Pattern ALL_E_INVOICE_NO = Pattern.compile("^\\d{20}$");
    /** 发票代码：10位或12位数字 */
    private static final Pattern INVOICE_CODE = Pattern.compile("^(\\d{10}|\\d{12})$");
    /** 红字信息表编号：16位数字 */
    private static final Pattern RED_INFO_CODE = Pattern.compile("^\\d{16}$");
    /** 纳税人识别号：15、17、18或20位数字和大写字母 */
    private static final Pattern NSRSBH = Pattern.compile("^([0-9A-Z]{15}|[0-9A-Z]{17,18}|[0-9A-Z]{20})$");
    /**
     * Needs at least one dot-separated label after the @. So "a@b" fails, while "a.b+c@d-e.cn"
     * passes.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern NUMBER = Pattern.compile("^\\d+$");
    /**
     * Only a leading minus is allowed. "+5" and "1.0" fail.
     */
    private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");
    /**
     * No sign and no exponent. Digits are required on both sides of a point, so "1." and ".5"
     * fail.
     */
    private static final Pattern FLOAT = Pattern.compile("^\\d+(\\.\\d+)?$");

    private RegexUtil() {
    }

    private static boolean matches(Pattern pattern, String str) {
        // The null check runs before trim, so null returns false instead of throwing.
        return str != null && pattern.matcher(str.trim()).matches();
    }

    public static boolean isInvoiceNo(String str) {
        return matches(INVOICE_NO, str);
    }

    public static boolean isAllEInvoiceNo(String str) {
        return matches(ALL_E_INVOICE_NO, str);
    }

    public static boolean isInvoiceCode(String str) {
        return matches(INVOICE_CODE, str);
    }

    public static boolean isRedInfoCode(String str) {
        return matches(RED_INFO_CODE, str);
    }

    public static boolean isNsrsbh(String str) {
        return matches(NSRSBH, str);
    }

    /**
     * @param allowBlank 为空时是否视为合法（非必填）
     */
    public static boolean isNsrsbh(String str, boolean allowBlank) {
        // Blank means null or whitespace only. With allowBlank false, a blank value falls through
        // to the pattern and fails.
        if (allowBlank && (str == null || str.trim().isEmpty())) {
            return true;
        }
        return isNsrsbh(str);
    }

    public static boolean isEmail(String str) {
        return matches(EMAIL, str);
    }

    /** 纯数字 */
    public static boolean isNumber(String str) {
        return matches(NUMBER, str);
    }

    public static boolean isInteger(String str) {
        return matches(INTEGER, str);
    }

    public static boolean isIntegerLargeZero(String str) {
        // Example: "0" and "-3" match INTEGER but return false, and " 007 " returns true because
        // parsing uses the trimmed text.
        return isInteger(str) && Long.parseLong(str.trim()) > 0;
    }

    public static boolean isFloatLargeZero(String str) {
        // Example: "0.00" matches FLOAT but parses to 0 and returns false, while "0.01" returns
        // true.
        return matches(FLOAT, str) && Double.parseDouble(str.trim()) > 0;
    }
}
