package kd.imc.bdm.lqpt.service.collect;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.lqpt.service.LqptService;

/**
 * 乐企归集能力（api_type 区分接口，如 FPZTXXCX 发票状态信息查询）：返回 {errcode, description, data}
 */
public class InvoiceCollectionService {

    public JSONObject send(JSONObject request) {
        return LqptService.post("collect", request);
    }
}
