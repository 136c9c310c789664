package kd.imc.sim.billcenter.workhotel.dto;

/**
 * 酒店开票处理选中的账单明细
 */
public class BillCenterHotelProcessItemDTO {

    /** 账单明细id */
    private String sid;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
