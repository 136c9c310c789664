/*
 * Contract for collecting customs declarations; callers pass the collection input and receive the
 * result.
 */
package kd.imc.sim.declarationbill.service;

import kd.imc.sim.common.dto.bgd.response.BgdCollectResponse;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

public interface BgdCollectService {
    /**
     * 报关单采集
     * @param bgdCollectDTO 采集入参
     * @return 采集结果
     */
    BgdCollectResponse collect(BgdCollectDTO bgdCollectDTO);
}
