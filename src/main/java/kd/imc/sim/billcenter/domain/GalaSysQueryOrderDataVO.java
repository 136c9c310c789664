/*
 * Carries one queried sale: a sell date, a DealID and its list of GalaSysQueryOrderDataDetailVO
 * items. The field names start with capitals while the accessors use camel case, so each setter
 * assigns without this because the parameter names differ.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

public class GalaSysQueryOrderDataVO {

    /**
     * The sell date is unparsed text and is null until set.
     */
    private String SellDate;

    /**
     * 流水号
     */
    private String DealID;

    /**
     * 商品信息
     */
    private List<GalaSysQueryOrderDataDetailVO> Items;

    public String getSellDate() {
        return SellDate;
    }

    public void setSellDate(String sellDate) {
        SellDate = sellDate;
    }

    public String getDealID() {
        return DealID;
    }

    public void setDealID(String dealID) {
        DealID = dealID;
    }

    public List<GalaSysQueryOrderDataDetailVO> getItems() {
        return Items;
    }

    public void setItems(List<GalaSysQueryOrderDataDetailVO> items) {
        Items = items;
    }
}
