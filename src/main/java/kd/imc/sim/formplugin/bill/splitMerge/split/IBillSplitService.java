package kd.imc.sim.formplugin.bill.splitMerge.split;

import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;

/**
 * 单据拆分服务：按单据上的拆分规则把单据拆成发票
 */
public interface IBillSplitService {

    /**
     * 是否处理该拆分请求（按拆分规则编码判断）
     */
    boolean support(SplitRequestDTO splitRequest);

    /**
     * 拆分单据，返回发票及单据明细与发票明细的关系
     */
    SplitResponseDTO split(SplitRequestDTO splitRequest);
}
