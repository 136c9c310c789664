/*
 * Bill-center page data: BillVo plus the amount still open for invoicing and the first line's
 * goods name, exposed through plain getters and setters.
 */
package kd.imc.sim.common.model.billcenter;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 单据中心返回给页面的账单
 */
public class BillCenterVo extends BillVo {

    /** 可开票金额 */
    private BigDecimal confirmAmount;
    /** 首行商品名称 */
    private String goodsName;

    public BigDecimal getConfirmAmount() {
        return confirmAmount;
    }

    public void setConfirmAmount(BigDecimal confirmAmount) {
        this.confirmAmount = confirmAmount;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }
}
