/*
 * Checks which invoice type each line of one invoicing application bill may take. The bill is
 * loaded by number with all of its properties, and the line-by-line check is left to the common
 * service, whose result is returned as the data. A bill that cannot be found yields the no-data
 * error instead.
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
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * 开票申请单专普票校验（开放接口）：请求 {billNo 开票申请单编号}，按明细的税收分类编码与专票配置，
 * 返回每行（从 1 起）可开的票种：01 专票、02 普票
 */
public class BillCenterSpecialMatchServiceImpl implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Every property of sim_original_bill is loaded so the check can see the detail entries;
        // billno must match exactly.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("billno", "=", params.get("billNo")).toArray());
        if (bill == null) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA);
        }
        return ApiResult.success(new BillCenterInvoiceCommonService().dealCheckBillIsMatchSpecialMethod(bill));
    }
}
