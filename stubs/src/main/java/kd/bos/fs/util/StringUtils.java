// Stand-in for the Kingdee Cosmic platform (kd.bos): string checks of the file service, members this app calls only.
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
