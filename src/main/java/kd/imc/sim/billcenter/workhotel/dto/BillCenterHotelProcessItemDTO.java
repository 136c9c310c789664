/*
 * Mutable holder for one selected bill's sid string, null until set.
 */
package kd.imc.sim.billcenter.workhotel.dto;

/**
 * 酒店开票处理选中的账单明细
 */
public class BillCenterHotelProcessItemDTO {

    /** 账单中心账单id（sim_isomerism_bill_data 主键，下推时按它选源单） */
    private String sid;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
