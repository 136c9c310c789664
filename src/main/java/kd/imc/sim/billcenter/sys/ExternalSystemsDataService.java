/*
 * Contract each mapped source-system class fulfils: fetch bills, update invoice status, push
 * callbacks, return QR-code text; ExternalSystemDataHandler instantiates it reflectively via a
 * no-argument constructor.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;

/**
 * @desc:外部系统请求数据逻辑类
 * 
 */
public interface ExternalSystemsDataService {

    List<BillVo> getData(JSONObject paramObject);

    /**
     * @desc:推送开票状态到不同的系统
     */
    void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoice);

    void dealPushCallBackStatusToFrontSystem(JSONObject paramObject);

    String dealGetQrCodeMethod(JSONObject paramObject);

}
