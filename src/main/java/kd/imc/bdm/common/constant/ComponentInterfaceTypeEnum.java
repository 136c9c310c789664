/*
 * Holds the operation-type values sent as czlx to the invoicing component; getCzlx returns the
 * value used in a request.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票组件接口的操作类型(czlx)
 */
public enum ComponentInterfaceTypeEnum {
    /** 查询发票库存（剩余票量、下一张发票代码号码） */
    GETINVOICEINFO("3"),
    /** 选择发票卷 */
    SETINVOICEVOLUME("4");

    private final String czlx;

    ComponentInterfaceTypeEnum(String czlx) {
        this.czlx = czlx;
    }

    public String getCzlx() {
        return czlx;
    }
}
