/*
 * Mutable pair of a service-charge code and its amount; the amount is a String that callers must
 * parse.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 餐饮系统的服务费
 */
public class HeroGourmetServiceChargeVO {

    /** 服务费编码 */
    private String code;
    /** 服务费金额 */
    private String amount;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
