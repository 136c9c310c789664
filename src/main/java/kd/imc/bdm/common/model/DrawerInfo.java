/*
 * Holder for the three people named on an invoice: the drawer who issues it, the payee and the
 * reviewer. Each is a free-text string that stays null until set.
 */
package kd.imc.bdm.common.model;

/**
 * 开票人、收款人、复核人
 */
public class DrawerInfo {
    /** 开票人 */
    private String drawer;
    /** 收款人 */
    private String payee;
    /** 复核人 */
    private String reviewer;

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
}
