/*
 * Mutable holder for a single category code, null until set.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 餐饮系统的产品大类
 */
public class HeroGourmetDepartmentVO {

    /** 产品大类编码 */
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
