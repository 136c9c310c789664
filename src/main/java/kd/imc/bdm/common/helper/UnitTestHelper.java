/*
 * Reports unit-test mode; Boolean.getBoolean is true only when system property imc.unittest equals
 * "true", ignoring case.
 */
package kd.imc.bdm.common.helper;

/**
 * 单元测试模式：系统属性 imc.unittest=true 时，外部接口以本地数据代替
 */
public class UnitTestHelper {

    private UnitTestHelper() {
    }

    public static boolean isUnitTest() {
        return Boolean.getBoolean("imc.unittest");
    }
}
