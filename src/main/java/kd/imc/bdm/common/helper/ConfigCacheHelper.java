/*
 * Reads one configuration value by key with a direct query on each call, returning null when no
 * row matches.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票云参数配置（bdm_imc_config）按配置键取值
 */
public class ConfigCacheHelper {

    private static final String CONFIG_ENTITY = "bdm_imc_config";

    private ConfigCacheHelper() {
    }

    /**
     * @return 配置键的配置值，未配置时为null
     */
    public static String getCacheValue(String configKey) {
        // Loads only the configvalue field for the given key.
        DynamicObject config = QueryServiceHelper.queryOne(CONFIG_ENTITY, "configvalue",
                new QFilter("configkey", "=", configKey).toArray());
        return config == null ? null : config.getString("configvalue");
    }
}
