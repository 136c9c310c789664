/*
 * Holds one order's time, deal code and list of GalaSysProductVO entries. The accessors store and
 * return references as given.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

public class GalaSysOrderVO {

    /**
     * The order time is kept as text with no enforced format, so parsing and validation are left
     * to whoever reads it.
     */
    private String orderTime;

    private String dealCode;

    private List<GalaSysProductVO> products;

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getDealCode() {
        return dealCode;
    }

    public void setDealCode(String dealCode) {
        this.dealCode = dealCode;
    }

    public List<GalaSysProductVO> getProducts() {
        return products;
    }

    public void setProducts(List<GalaSysProductVO> products) {
        this.products = products;
    }
}
