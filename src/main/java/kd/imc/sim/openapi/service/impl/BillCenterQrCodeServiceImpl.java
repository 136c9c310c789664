/*
 * Returns the scan-to-invoice address for one order: the request map becomes a JSON object for a
 * new external-system handler, and its result is the success data unchanged.
 */
package kd.imc.sim.openapi.service.impl;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;

/**
 * 账单中心小票二维码（开放接口）：请求 {systemCode 系统编码, billNo 订单编号}，返回来源系统生成的扫码开票地址
 */
public class BillCenterQrCodeServiceImpl implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.success(new ExternalSystemDataHandler().dealGetQrCodeMethod(new JSONObject(params)));
    }
}
