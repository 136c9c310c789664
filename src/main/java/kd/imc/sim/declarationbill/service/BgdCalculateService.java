package kd.imc.sim.declarationbill.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;

public interface BgdCalculateService {
    /**
     * 抵减完税凭证计算处理
     * @param bgdDeclarationbill 报关单
     * @param bgdConfig 配置
     */
    void calculate(DynamicObject bgdDeclarationbill, BgdConfig bgdConfig);
}
