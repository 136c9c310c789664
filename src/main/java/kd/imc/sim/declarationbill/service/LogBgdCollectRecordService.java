package kd.imc.sim.declarationbill.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;

/**
 * 报关单抵减日志服务接口
 */
public interface LogBgdCollectRecordService {
    /**
     * 报关单抵减日志记录
     *
     * @param bgdceclarationbills 报关单
     * @param bgdConfig 配置
     */
    void logBgdRecord(List<DynamicObject> bgdceclarationbills, BgdConfig bgdConfig);
}
