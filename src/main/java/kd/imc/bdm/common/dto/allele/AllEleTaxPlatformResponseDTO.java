/*
 * Holds the custom parameters returned from the tax platform login page, an untyped map whose
 * values callers must cast.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.Map;

/**
 * 数电税局平台登录页面返回的结果：发起登录时的自定义参数
 */
public class AllEleTaxPlatformResponseDTO {
    /** 自定义参数（含 request_path） */
    private Map<String, Object> customParams;

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
