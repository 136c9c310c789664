/*
 * Wraps the whole request map in a JSONObject, passes it to
 * ExternalSystemDataHandler.dealPushApprovalResultMethod, and answers success with the request's
 * systemCode echoed back.
 */
package kd.imc.sim.openapi.service.impl;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;

/**
 * 账单中心审批结果通知（开放接口）：请求 {systemCode 系统编码, paramContent 审批流程内容（wxOpenId、flowNo、billCenterNo、
 * rejectReason 等）, 以及 approvalResult（驳回）、approvalProcess（审批中）、approvalSuccess（审批通过）三者之一}，
 * 交给来源系统的实现类处理
 */
public class BillCenterApprovalNoticeServiceImpl implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        new ExternalSystemDataHandler().dealPushApprovalResultMethod(new JSONObject(params));
        // Success is returned only after the handler returns normally; any exception it throws
        // propagates to the caller.
        return ApiResult.success(params.get("systemCode"));
    }
}
