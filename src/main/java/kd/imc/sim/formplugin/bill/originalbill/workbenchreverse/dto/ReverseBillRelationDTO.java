/*
 * One source-to-target link between bills. BillReverseCustomEvent serialises lists of these into
 * the page cache with JSON.toJSONString, and the type has no behaviour beyond its accessors.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto;

/**
 * 回推/重开的单据关系(sim_bill_relation)
 */
public class ReverseBillRelationDTO {

    /** 源单据id */
    private Long sbillid;
    /** 目标单据id */
    private Long tbillid;
    /** 关系类型：0-回推，1-重开 */
    private String relationtype;

    public Long getSbillid() {
        return sbillid;
    }

    public void setSbillid(Long sbillid) {
        this.sbillid = sbillid;
    }

    public Long getTbillid() {
        return tbillid;
    }

    public void setTbillid(Long tbillid) {
        this.tbillid = tbillid;
    }

    public String getRelationtype() {
        return relationtype;
    }

    /**
     * Stored as a string code. BillReverseCustomEvent passes "0" for bill-to-reverse links and "1"
     * for links to a reissue bill, and no check is made here.
     */
    public void setRelationtype(String relationtype) {
        this.relationtype = relationtype;
    }
}
