/*
 * Describes how the drawer, payee and reviewer are chosen. Each role has a type string giving the
 * selection mode and a companion string holding a specified person. The three pairs are
 * independent, and nothing here checks that a person is present for the chosen mode.
 */
package kd.imc.bdm.common.model;

/**
 * 开票人策略：开票人、收款人、复核人的取值方式及指定人员
 */
public class DrawerStrategyDTO {
    /** 开票人取值方式 */
    private String drawerType;
    /** 指定开票人 */
    private String drawer;
    /** 收款人取值方式 */
    private String payeeType;
    /** 指定收款人 */
    private String payee;
    /** 复核人取值方式 */
    private String reviewerType;
    /** 指定复核人 */
    private String reviewer;

    /**
     * The mode codes are plain strings, and this class defines none of their values.
     */
    public String getDrawerType() {
        return drawerType;
    }

    public void setDrawerType(String drawerType) {
        this.drawerType = drawerType;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayeeType() {
        return payeeType;
    }

    public void setPayeeType(String payeeType) {
        this.payeeType = payeeType;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewerType() {
        return reviewerType;
    }

    public void setReviewerType(String reviewerType) {
        this.reviewerType = reviewerType;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
}
