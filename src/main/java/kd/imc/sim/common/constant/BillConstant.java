/*
 * Holds a fixed item-name string; the private constructor prevents instantiation.
 */
package kd.imc.sim.common.constant;

/**
 * 单据常量
 */
public class BillConstant {

    /** 清单发票的明细提示行商品名称 */
    public static final String TIP_ITEM_DETAIL = "(详见销货清单)";

    private BillConstant() {
    }
}
