/*
 * Checks, before calling the all-electric platform, that the chosen account is logged in, by
 * posting a login-check request for the tax number. A null result means the caller may go on;
 * otherwise the caller gets a failed ApiResult it can return as it is.
 */
package kd.imc.sim.common.helper.allele;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电平台接口前置校验
 */
public class ApiAllEHelper {

    private ApiAllEHelper() {
    }

    /**
     * 数电账号登录校验：账号已登录返回null，否则返回失败结果
     */
    public static ApiResult alleLoginCheck(String taxNo, String account) {
        // A blank account fails at once, without contacting the platform.
        if (StringUtils.isBlank(account)) {
            return ApiResult.fail(ResManager.loadKDString("请选择数电账号", "ApiAllEHelper_0", "imc-sim-common"),
                    ApiErrCodeEnum.ERROR.getCode());
        }
        AllEleRequestDTO request = new AllEleRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        request.setAccount(account);
        AllEleResponseDTO<Map> response = AllEleServiceHelper.doPost(taxNo, request, Map.class);
        // Only the success flag is read and the response data is ignored. On failure, the message
        // carries the account and the platform's description.
        if (response.getSuccess()) {
            return null;
        }
        return ApiResult.fail(String.format(ResManager.loadKDString("数电账号%1$s需要登录：%2$s", "ApiAllEHelper_1", "imc-sim-common"),
                account, response.getDescription()), ApiErrCodeEnum.ERROR.getCode());
    }
}
