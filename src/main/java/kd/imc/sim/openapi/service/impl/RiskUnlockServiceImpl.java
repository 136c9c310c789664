/*
 * Unlocks risk records for a list of bill numbers by passing them to the risk service as a JSON
 * array and returning its result as is.
 */
package kd.imc.sim.openapi.service.impl;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/**
 * 风控记录解锁（开放接口）：请求 {billNos 单据编号数组}，解锁这些单据锁定中的风控记录，
 * 返回已解锁、原本未锁定、不存在的单据编号
 */
public class RiskUnlockServiceImpl implements IBillWebApiPlugin {

    @Override
    @SuppressWarnings("unchecked")
    public ApiResult doCustomService(Map<String, Object> params) {
        // billNos must be a list, because it is cast without a type check.
        return BillRiskControlService.unlockRiskRecordApi(new JSONArray((List<Object>) params.get("billNos")));
    }
}
