/*
 * Holds one declaration from a list query, with its number and status; BgdDetailRequestDTO.born
 * reads only the number. The status is a string code, and per its comment "10" means completed.
 */
package kd.imc.sim.common.dto.bgd.response;

/**
 * 报关单列表中的一条报关单
 */
public class BgdListResponseDTO {

    /** 报关单号 */
    private String cusCiqNo;
    /** 报关单状态(10-已完成) */
    private String cusDecStatus;

    public String getCusCiqNo() {
        return cusCiqNo;
    }

    public void setCusCiqNo(String cusCiqNo) {
        this.cusCiqNo = cusCiqNo;
    }

    public String getCusDecStatus() {
        return cusDecStatus;
    }

    public void setCusDecStatus(String cusDecStatus) {
        this.cusDecStatus = cusDecStatus;
    }
}
