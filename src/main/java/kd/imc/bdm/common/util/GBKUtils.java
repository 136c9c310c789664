/*
 * Measures and trims strings by their GBK byte count rather than their char count, which matters
 * where length limits are set in GBK bytes. It also checks whether text can be GBK-encoded at all;
 * cutGBKString uses getGBKLength both for the whole-string shortcut and for each character's
 * width.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * GBK 字节长度工具（税局按GBK字节计长度）
 */
public class GBKUtils {

    /**
     * Looked up once at class load; Charset.forName throws if the runtime has no GBK, which would
     * fail class initialisation.
     */
    private static final Charset GBK = Charset.forName("GBK");

    private GBKUtils() {
    }

    public static int getGBKLength(String str) {
        // null counts as zero bytes; String.getBytes replaces unmappable characters instead of
        // rejecting them, so checkValidGbk is the way to detect them.
        return str == null ? 0 : str.getBytes(GBK).length;
    }

    /**
     * 是否全部字符都能以GBK编码
     */
    public static boolean checkValidGbk(String str) {
        // null is treated as valid, matching its zero length in getGBKLength.
        if (str == null) {
            return true;
        }
        // A new encoder per call because CharsetEncoder instances hold state and are not
        // thread-safe, while the Charset itself is shared.
        CharsetEncoder encoder = GBK.newEncoder();
        return encoder.canEncode(str);
    }

    /**
     * 按GBK字节数截取，不截断半个汉字
     */
    public static String cutGBKString(String str, int maxLength) {
        if (str == null || getGBKLength(str) <= maxLength) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        int len = 0;
        // Walks by code point so a surrogate pair is measured and kept or dropped whole; e.g.
        // "ab中" with maxLength 3 keeps "ab", since adding the 2-byte 中 would make 4.
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            int chLen = getGBKLength(ch);
            // Stops at the first character that would overflow, so the result never exceeds
            // maxLength and never ends in half a double-byte character; a negative maxLength
            // yields "".
            if (len + chLen > maxLength) {
                break;
            }
            sb.append(ch);
            len += chLen;
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
