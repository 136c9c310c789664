/*
 * Runs the risk-control check for one bill of any form. The formId from the request selects which
 * entity is loaded, and the bill is loaded by number with all of its properties. The execute
 * action is then resolved from its code, and the risk service decides. A null result from the
 * service becomes a success whose data is the bill number.
 */
package kd.imc.sim.openapi.service.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/**
 * 单据风控校验（开放接口）：请求 {formId 表单标识（sim_original_bill、sim_vatinvoice 等）, billNo 单据编号,
 * executeAction 执行动作编码（1 录入、2 确认、3 开票、4 冲红，未传按开票）}；
 * 按风控配置校验该单据，命中时保存风控记录并返回失败结果（data 为单据编号），未命中返回成功
 */
public class RiskControlServiceImpl implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        String formId = (String) params.get("formId");
        // formId is used both as the entity to load and as the source of its property list.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(formId, PropertieUtil.getAllPropertiesSplitByComma(formId, true),
                new QFilter("billno", "=", params.get("billNo")).toArray());
        // A bill that cannot be found under the given form returns the no-data error before any
        // check runs.
        if (data == null) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA);
        }
        // Issuing is the default, so a missing or unknown executeAction code runs as issuing.
        ExecuteActionEnum executeAction = ExecuteActionEnum.EXECUTE_ACTION_ISSUE;
        // The loop does not stop on a match, so the last action with an equal code is used.
        for (ExecuteActionEnum action : ExecuteActionEnum.values()) {
            if (action.getCode().equals(params.get("executeAction"))) {
                executeAction = action;
            }
        }
        ApiResult riskResult = BillRiskControlService.riskControlSingleOpenApi(data, formId, executeAction);
        return riskResult == null ? ResponseVo.success(ApiErrCodeEnum.OK.getMsg(), params.get("billNo")) : riskResult;
    }
}
