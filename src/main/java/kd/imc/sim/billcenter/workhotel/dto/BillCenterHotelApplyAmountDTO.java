/*
 * Mutable bean pairing a service category number and name with an amount that starts at
 * BigDecimal.ZERO rather than null.
 */
package kd.imc.sim.billcenter.workhotel.dto;

import java.math.BigDecimal;

/**
 * 酒店开票按服务类别汇总的可开票金额
 */
public class BillCenterHotelApplyAmountDTO {

    /** 服务类别编码 */
    private String number;
    /** 服务类别名称 */
    private String name;

    /** 可开票金额 */
    private BigDecimal canApplyAmount = BigDecimal.ZERO;

    public BigDecimal getCanApplyAmount() {
        return canApplyAmount;
    }

    /**
     * Accepts null, which replaces the zero default, so later sums must guard against it.
     */
    public void setCanApplyAmount(BigDecimal canApplyAmount) {
        this.canApplyAmount = canApplyAmount;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
