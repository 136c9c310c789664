/*
 * Declaration queries for the xunuo source: the list, one detail, and exchange rates. Each query
 * takes its own request object plus a BgdConfig.
 */
package kd.imc.sim.declarationbill.service;

import java.util.List;

import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.dto.bgd.request.BgdDetailRequestDTO;
import kd.imc.sim.common.dto.bgd.request.BgdExchangeRateRequestDTO;
import kd.imc.sim.common.dto.bgd.request.BgdListRequestDTO;
import kd.imc.sim.common.dto.bgd.response.BgdDetailResponseDTO;
import kd.imc.sim.common.dto.bgd.response.BgdExchangeRateResponseDTO;
import kd.imc.sim.common.dto.bgd.response.BgdListResponseDTO;

/**
 * 迅诺 采集接口
 */
public interface XuNuoDeclarationCollectService {

    /**
     * Returns the matching declarations as a list of list-response entries.
     */
    List<BgdListResponseDTO> queryBgdList(BgdListRequestDTO bgdRequest, BgdConfig bgdConfig);

    /**
     * Returns one declaration's detail for the given detail request.
     */
    BgdDetailResponseDTO queryBgdDetail(BgdDetailRequestDTO bgdDetailRequest, BgdConfig bgdConfig);

    /**
     * Returns exchange-rate data for the given rate request.
     */
    BgdExchangeRateResponseDTO queryExchangeRate(BgdExchangeRateRequestDTO bgdExchangeRateRequest, BgdConfig bgdConfig);
}
