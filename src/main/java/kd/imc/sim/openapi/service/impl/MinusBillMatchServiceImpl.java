/*
 * Matches a negative bill against issued blue invoice lines: the whole request map is serialised
 * again into a MinusBillDTO, the match helper writes its results into that object, and the same
 * object is returned; a MsgException becomes a failure with its code and message.
 */
package kd.imc.sim.openapi.service.impl;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

/**
 * 负数单据匹配蓝票（开放接口）：请求体为负数单据（{@link MinusBillDTO}，含匹配规则 config 与明细 items），
 * 按匹配参数（sim_minusbill/param，oldMatch 时按旧规则）匹配已开蓝票明细，返回匹配后的单据：
 * 每行的匹配状态 matchStatus、已匹配金额或数量及匹配到的蓝票明细 invoiceList
 */
public class MinusBillMatchServiceImpl implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Non-public fields are filled, so request keys must name the DTO fields.
        MinusBillDTO billDTO = JSON.parseObject(JSON.toJSONString(params), MinusBillDTO.class, Feature.SupportNonPublicField);
        try {
            new MinusBillMatchHelper().match(billDTO);
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        // The DTO itself is returned, now holding whatever the helper wrote into it.
        return ResponseVo.success(billDTO);
    }
}
