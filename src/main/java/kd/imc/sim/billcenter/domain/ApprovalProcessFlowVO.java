/*
 * Extends CenterElectronicsApprovalVO with a single flow number string, read and written through a
 * plain getter and setter.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 审批流程
 */
public class ApprovalProcessFlowVO extends CenterElectronicsApprovalVO {

    /**
     * 流程编号
     */
private String flowNo;


    public String getFlowNo() {
        return flowNo;
    }

    public void setFlowNo(String flowNo) {
        this.flowNo = flowNo;
    }
}
