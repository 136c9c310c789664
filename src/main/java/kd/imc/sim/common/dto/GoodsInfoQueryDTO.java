/*
 * Material query by code and name; only getters are declared, so these methods can read the fields
 * but never set them.
 */
package kd.imc.sim.common.dto;

/**
 * 物料查询条件
 */
public class GoodsInfoQueryDTO {

    /** 物料编码 */
    private String code;
    /** 物料名称 */
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
