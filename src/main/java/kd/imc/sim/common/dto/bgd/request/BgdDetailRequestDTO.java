/*
 * Carries the declaration number a customs declaration detail query needs; born builds it from one
 * list row, so the number flows from the list result into the detail request.
 */
package kd.imc.sim.common.dto.bgd.request;

import kd.imc.sim.common.dto.bgd.response.BgdListResponseDTO;

/**
 * 报关单详情查询请求
 */
public class BgdDetailRequestDTO {

    /** 报关单号 */
    private String cusCiqNo;

    /**
     * 由列表中的一条报关单生成详情查询请求
     */
    public static BgdDetailRequestDTO born(BgdListResponseDTO listDto) {
        BgdDetailRequestDTO request = new BgdDetailRequestDTO();
        // Only the declaration number is copied, not the row's status, and a null listDto throws
        // NullPointerException here.
        request.setCusCiqNo(listDto.getCusCiqNo());
        return request;
    }

    public String getCusCiqNo() {
        return cusCiqNo;
    }

    public void setCusCiqNo(String cusCiqNo) {
        this.cusCiqNo = cusCiqNo;
    }
}
