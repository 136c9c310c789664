/*
 * Re-pushes a callback status report to its source system: the whole request map is wrapped as a
 * JSON object and given to the external-system handler, then the bill number is echoed back.
 */
package kd.imc.sim.openapi.service.impl;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;

/**
 * 账单中心回调状态重新推送（开放接口）：请求 {systemCode 系统编码, billNo 订单编号, innerParam 推送报文（交互日志的请求内容）,
 * opType 操作类型（3 开票结果、4 红冲结果）}，按系统编码把报文重新推送到来源系统
 */
public class BillCenterCallBackRePushServiceImpl implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ExternalSystemDataHandler.dealPushCallBackStatusToFrontSystem(new JSONObject(params));
        // The bill number is returned as sent, whatever the push step did with it.
        return ApiResult.success(params.get("billNo"));
    }
}
