/*
 * Holder for a tax classification code returned by a goods-code lookup; it is null until set.
 */
package kd.imc.bdm.common.model;

/**
 * 发票云商品编码查询结果
 */
public class GoodsInfo {
    /** 税收分类编码 */
    private String goodsCode;

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }
}
