/*
 * Mutable bean for an approval notice with six String fields, each null until it is set.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 直销中台审批通知
 */
public class CenterElectronicsApprovalVO {

    /** 系统编码 */
    private String systemCode;
    /** 微信openId */
    private String wxOpenId;
    /** 原始账单编号，多个以英文逗号分隔 */
    private String billCenterNo;
    /** 订单编号 */
    private String orderId;
    /** 子订单编号 */
    private String subOrderId;
    /** 驳回原因 */
    private String rejectReason;

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getWxOpenId() {
        return wxOpenId;
    }

    public void setWxOpenId(String wxOpenId) {
        this.wxOpenId = wxOpenId;
    }

    /**
     * Returns the raw comma-separated string as stored; it is not split here, so a caller that
     * needs single bill numbers must split it on commas.
     */
    public String getBillCenterNo() {
        return billCenterNo;
    }

    public void setBillCenterNo(String billCenterNo) {
        this.billCenterNo = billCenterNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSubOrderId() {
        return subOrderId;
    }

    public void setSubOrderId(String subOrderId) {
        this.subOrderId = subOrderId;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }
}
