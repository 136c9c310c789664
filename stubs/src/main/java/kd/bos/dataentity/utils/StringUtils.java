// Stand-in for the Kingdee Cosmic platform (kd.bos): string checks, members this app calls only.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** null, or a value whose text is only blanks */
    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static String defaultString(String s) {
        return s == null ? "" : s;
    }

    public static String defaultIfBlank(String s, String def) {
        return isBlank(s) ? def : s;
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static String substringAfter(String s, String separator) {
        if (isEmpty(s) || separator == null) {
            return isEmpty(s) ? s : "";
        }
        int i = s.indexOf(separator);
        return i < 0 ? "" : s.substring(i + separator.length());
    }
}
