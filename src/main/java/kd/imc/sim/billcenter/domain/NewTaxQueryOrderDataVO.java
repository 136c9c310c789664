/*
 * Holds an order time, a deal code and a list of NewTaxQueryOrderDataDetailVO products. It has the
 * same field layout as GalaSysOrderVO but a different detail type.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

public class NewTaxQueryOrderDataVO {

    /**
     * The time is unparsed text with no format check, and it is null until set.
     */
    private String orderTime;

    private String dealCode;

    private List<NewTaxQueryOrderDataDetailVO> products;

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

    public List<NewTaxQueryOrderDataDetailVO> getProducts() {
        return products;
    }

    public void setProducts(List<NewTaxQueryOrderDataDetailVO> products) {
        this.products = products;
    }
}
