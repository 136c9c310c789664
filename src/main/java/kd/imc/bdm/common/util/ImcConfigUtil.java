/*
 * Reads invoice-cloud settings from the bdm_imc_config entity, either one value by config type and
 * config key or every value of one type. The CacheKeyEnum overload forwards the type and key the
 * enum carries. Each call queries the entity again; nothing is cached here.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * 发票云参数配置：按 配置类型 + 配置键 读取配置表 bdm_imc_config 的配置值
 */
public class ImcConfigUtil {

    private static final String CONFIG_ENTITY = "bdm_imc_config";

    private ImcConfigUtil() {
    }

    public static String getValue(CacheKeyEnum cacheKey) {
        return getValue(cacheKey.getConfigType(), cacheKey.getConfigKey());
    }

    /**
     * @return 配置值，未配置时为null
     */
    public static String getValue(String configType, String configKey) {
        // Only configvalue is loaded; if several rows match the same type and key, the first one
        // returned wins.
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG_ENTITY, "configvalue",
                new QFilter("configtype", "=", configType).and("configkey", "=", configKey).toArray());
        // No matching row gives null, which InvoiceUtils.normalRowCheck, for one, treats as "not
        // configured".
        return configs.length == 0 ? null : configs[0].getString("configvalue");
    }

    /**
     * @return 该配置类型下的全部配置：配置键 -> 配置值
     */
    public static Map<String, String> getValue(String configType) {
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG_ENTITY, "configkey,configvalue",
                new QFilter("configtype", "=", configType).toArray());
        // Keys repeated under one type overwrite each other, so the last row loaded wins; a type
        // with no rows gives an empty map, never null.
        Map<String, String> values = new HashMap<>(configs.length);
        for (DynamicObject config : configs) {
            values.put(config.getString("configkey"), config.getString("configvalue"));
        }
        return values;
    }
}
