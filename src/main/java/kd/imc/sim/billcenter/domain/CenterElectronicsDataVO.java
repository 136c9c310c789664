/*
 * Groups a list of detail entries, a seller tax id and a list of sub-order entries for one
 * electronic invoice data block. Each setter stores the list reference it is given, not a copy, so
 * later edits by the caller show through the getters.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

public class CenterElectronicsDataVO {


    private List<CenterElectronicsDetailVO> einvoiceDetailDataList;

    /**
     * Plain text with no format or length check; it stays null until setSellerTaxId is called.
     */
    private String sellerTaxId;

    private List<CenterElectronicsSubOrderVO> orderList;


    public List<CenterElectronicsDetailVO> getEinvoiceDetailDataList() {
        return einvoiceDetailDataList;
    }

    public void setEinvoiceDetailDataList(List<CenterElectronicsDetailVO> einvoiceDetailDataList) {
        this.einvoiceDetailDataList = einvoiceDetailDataList;
    }


    public List<CenterElectronicsSubOrderVO> getOrderList() {
        return orderList;
    }

    public void setOrderList(List<CenterElectronicsSubOrderVO> orderList) {
        this.orderList = orderList;
    }

    public String getSellerTaxId() {
        return sellerTaxId;
    }

    public void setSellerTaxId(String sellerTaxId) {
        this.sellerTaxId = sellerTaxId;
    }
}
