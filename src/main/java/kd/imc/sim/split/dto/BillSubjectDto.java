/*
 * One bill to split: its number, invoice kind and detail lines. SMSERN reads invKind only when the
 * request gives no positive line limit; kinds 51 and 52 then get 100 lines per invoice and any
 * other kind 2000.
 */
package kd.imc.sim.split.dto;

import java.util.List;

/**
 * 待拆单据主体
 */
public class BillSubjectDto {

    /** 单据编号 */
    private String billNO;

    /** 发票种类（税控编码，电子专票为52） */
    private int invKind;

    /** 单据明细 */
    private List<BillDetailDto> billDList;

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public int getInvKind() {
        return invKind;
    }

    public void setInvKind(int invKind) {
        this.invKind = invKind;
    }

    /**
     * An empty list fails this bill with the no-details message.
     */
    public List<BillDetailDto> getBillDList() {
        return billDList;
    }

    public void setBillDList(List<BillDetailDto> billDList) {
        this.billDList = billDList;
    }
}
