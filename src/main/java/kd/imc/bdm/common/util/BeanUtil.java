/*
 * Turns a dynamic object into a bean by delegating to DynamicObjectUtil, with the two arguments in
 * reverse order.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象转简单 Java Bean
 */
public class BeanUtil {

    private BeanUtil() {
    }

    /**
     * 按同名字段转换（规则同 {@link DynamicObjectUtil#dynamicObject2Bean}）
     */
    public static <T> T dynamicObject2SimpleBean(DynamicObject obj, Class<T> clazz) {
        return DynamicObjectUtil.dynamicObject2Bean(clazz, obj);
    }
}
