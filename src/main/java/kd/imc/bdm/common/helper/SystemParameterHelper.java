/*
 * Reads 0/1 switch parameters from the cached public parameters of the bdm_parameter form.
 */
package kd.imc.bdm.common.helper;

import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 发票云基础参数（bdm_parameter 表单的公共参数）
 */
public class SystemParameterHelper {

    private SystemParameterHelper() {
    }

    /**
     * 以 0/1 存储的开关参数，1 为 true；未设置为 false
     */
    public static Boolean getBdmParameterBooleanByInt(long orgId, String key) {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache("bdm_parameter");
        Object value = params == null ? null : params.get(key);
        // A missing map, a missing key or any value other than "1" yields false, so the result is
        // never null.
        return value != null && "1".equals(value.toString());
    }
}
