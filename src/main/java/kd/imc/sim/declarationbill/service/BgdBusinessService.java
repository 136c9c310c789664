package kd.imc.sim.declarationbill.service;

import java.util.List;

import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.dto.bgd.response.BgdListResponseDTO;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

/**
 * 报关单属性过滤接口
 */
public interface BgdBusinessService {


    /**
     * 过滤获取报关单详情
     *
     * @param bgdList
     * @param bgdConfig
     * @param bgdCollectDTO
     */
    void filter(List<BgdListResponseDTO> bgdList, BgdConfig bgdConfig, BgdCollectDTO bgdCollectDTO);
}
