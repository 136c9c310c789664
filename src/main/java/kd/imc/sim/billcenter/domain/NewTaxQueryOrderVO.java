/*
 * Mutable response envelope holding an int result code, a message and a NewTaxQueryOrderDataVO
 * payload.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 新票务系统的查询结果
 */
public class NewTaxQueryOrderVO {

    /** 结果码：200-成功 */
    private int code;
    /** 结果信息 */
    private String message;
    /** 订单数据 */
    private NewTaxQueryOrderDataVO data;

    /**
     * Success is 200 per the field comment; as a primitive, an unset code reads 0 and so never
     * counts as success.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public NewTaxQueryOrderDataVO getData() {
        return data;
    }

    public void setData(NewTaxQueryOrderDataVO data) {
        this.data = data;
    }
}
