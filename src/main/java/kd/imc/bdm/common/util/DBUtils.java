/*
 * Joins field names with commas, without spaces, to build a query field list.
 */
package kd.imc.bdm.common.util;

/**
 * 查询辅助
 */
public class DBUtils {

    private DBUtils() {
    }

    /**
     * 查询字段列表：逗号拼接
     */
    public static String getQueryFields(String... fields) {
        return String.join(",", fields);
    }
}
