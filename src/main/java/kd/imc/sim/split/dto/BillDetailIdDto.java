/*
 * Links an invoice detail back to its source: SMSERN fills one for each detail with the bill and
 * detail numbers of the source line, so every piece of a line points to the same source.
 */
package kd.imc.sim.split.dto;

/**
 * 发票明细对应的单据明细
 */
public class BillDetailIdDto {

    /** 单据ID */
    private String billNO;

    /** 单据明细ID */
    private String billDetailNO;

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public String getBillDetailNO() {
        return billDetailNO;
    }

    public void setBillDetailNO(String billDetailNO) {
        this.billDetailNO = billDetailNO;
    }
}
