/*
 * Holds one preferential tax policy constant, TEN, whose only data is a fixed description.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 增值税特殊管理(优惠政策)
 */
public enum ZzstsglEnum {

    /** 优惠政策代码10 */
    TEN("按5%简易征收减按1.5%计征");

    private final String description;

    ZzstsglEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
