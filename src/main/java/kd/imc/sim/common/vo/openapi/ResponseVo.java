/*
 * Static factories that build ApiResult objects for open API responses. The private constructor
 * leaves only the static methods.
 */
package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

/**
 * 开放接口的返回结果
 */
public class ResponseVo {

    private ResponseVo() {
    }

    public static ApiResult success(Object data) {
        return ApiResult.success(data);
    }

    public static ApiResult success(String message, Object data) {
        // The data is passed through unchanged, and only the message is replaced after the success
        // result is built.
        ApiResult result = ApiResult.success(data);
        result.setMessage(message);
        return result;
    }

    public static ApiResult fail(String errorCode, String message) {
        // ApiResult.fail takes the message first and the code second, which is the reverse of this
        // method's parameters.
        return ApiResult.fail(message, errorCode);
    }

    public static ApiResult fail(ApiErrCodeEnum errCode) {
        return fail(errCode.getCode(), errCode.getMsg());
    }
}
