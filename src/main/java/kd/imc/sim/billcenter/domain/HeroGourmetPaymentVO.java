/*
 * Mutable bean for one payment: method code, method name and amount, with the amount kept as
 * unparsed text.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 餐饮系统的付款信息
 */
public class HeroGourmetPaymentVO {

    /** 付款方式编码 */
    private String code;
    /** 付款方式名称 */
    private String name;
    /** 付款金额 */
    private String amount;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The amount text is neither parsed nor validated here.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
