/*
 * Encodes a byte array as standard Base64 text with the JDK encoder.
 */
package kd.imc.bdm.common.util;

import java.util.Base64;

/**
 * Base64 编码
 */
public class Base64Util {

    private Base64Util() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
