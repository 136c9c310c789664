/*
 * Top-level holder that nests a list of CenterElectronicsDataVO blocks beside a total and a status
 * object. Getters and setters pass the stored references straight through, and every field is null
 * until it is set.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

public class CenterElectronicsOrderVO {
    private List<CenterElectronicsDataVO> einvoiceDataList;

    /**
     * The total is kept as a String, so this class does no numeric parsing or rounding.
     */
    private String sum;

    private CenterElectronicsStatusVO statusInfo;

    public List<CenterElectronicsDataVO> getEinvoiceDataList() {
        return einvoiceDataList;
    }

    public void setEinvoiceDataList(List<CenterElectronicsDataVO> einvoiceDataList) {
        this.einvoiceDataList = einvoiceDataList;
    }

    public String getSum() {
        return sum;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public CenterElectronicsStatusVO getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(CenterElectronicsStatusVO statusInfo) {
        this.statusInfo = statusInfo;
    }
}
