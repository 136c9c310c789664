/*
 * Returns the available credit amount for a taxpayer number by posting {nsrsbh} to LqptService
 * under "sxed" and reading data.sxed from the reply.
 */
package kd.imc.bdm.lqpt.service;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 乐企授信额度查询
 */
public class SxedService {

    /**
     * @return 可用授信额度
     */
    public BigDecimal querySxed(String taxNo) {
        JSONObject request = new JSONObject();
        request.put("nsrsbh", taxNo);
        JSONObject response = LqptService.post("sxed", request);
        // Any errcode other than the success code is raised as a MsgException carrying that
        // errcode and its description.
        if (!ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))) {
            throw new MsgException(response.getString("errcode"), response.getString("description"));
        }
        return response.getJSONObject("data").getBigDecimal("sxed");
    }
}
