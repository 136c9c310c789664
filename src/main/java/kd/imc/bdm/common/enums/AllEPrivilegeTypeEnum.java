/*
 * Single-constant enum whose getName returns the fixed display text directly, without loading it
 * through a resource bundle.
 */
package kd.imc.bdm.common.enums;

/**
 * 数电票增值税特殊管理（优惠政策）
 */
public enum AllEPrivilegeTypeEnum {
    /** 按5%简易征收减按1.5%计征 */
    T_10("按5%简易征收减按1.5%计征");

    private final String name;

    AllEPrivilegeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
