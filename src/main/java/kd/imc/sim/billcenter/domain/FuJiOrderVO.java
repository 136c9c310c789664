/*
 * Mutable result envelope holding a status string, an info message and a FuJiOrderDataVO payload.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 富基零售的返回结果
 */
public class FuJiOrderVO {

    /** 状态：1-成功 */
    private String status;
    /** 执行信息 */
    private String info;
    /** 返回内容 */
    private FuJiOrderDataVO value;

    /**
     * status is text, so success, "1" per the field comment, has to be tested as a string.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public FuJiOrderDataVO getValue() {
        return value;
    }

    public void setValue(FuJiOrderDataVO value) {
        this.value = value;
    }
}
