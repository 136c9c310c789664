/*
 * Mutable bean pairing an order ID with a sub-order ID, both null until set; nothing here checks
 * that the two belong together.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 直销中台返回的子订单
 */
public class CenterElectronicsSubOrderVO {

    /** 订单编号 */
    private String orderId;
    /** 子订单编号 */
    private String subOrderId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSubOrderId() {
        return subOrderId;
    }

    public void setSubOrderId(String subOrderId) {
        this.subOrderId = subOrderId;
    }
}
