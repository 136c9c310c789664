/*
 * A value counts as empty when it is null or its toString is blank. So "  " is empty, while 0 and
 * false are not.
 */
package kd.imc.bdm.file.util;

/**
 * 空值判断
 */
public class Handle {

    private Handle() {
    }

    /** null、空串或仅空白为空 */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
