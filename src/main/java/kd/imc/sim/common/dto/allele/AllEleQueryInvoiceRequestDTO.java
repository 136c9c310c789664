/*
 * Query request that adds an invoice serial number to the common platform request fields inherited
 * from AllEleRequestDTO.
 */
package kd.imc.sim.common.dto.allele;

import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;

/**
 * 按流水号查询发票的请求
 */
public class AllEleQueryInvoiceRequestDTO extends AllEleRequestDTO {

    /** 发票流水号 */
    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
