/*
 * Passes the caller's request unchanged to LqptService under "check" and returns the raw response.
 */
package kd.imc.bdm.lqpt.service.check;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.lqpt.service.LqptService;

/**
 * 乐企查验能力：返回 {errcode, description, data}
 */
public class CheckApiService {

    public JSONObject send(JSONObject request) {
        return LqptService.post("check", request);
    }
}
