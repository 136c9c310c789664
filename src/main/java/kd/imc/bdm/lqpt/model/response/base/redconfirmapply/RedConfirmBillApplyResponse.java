/*
 * Holds the platform's answer to a red confirmation bill application; its uuid is the identifier a
 * RedConfirmDetailRequest later takes, and hzqrxxztDm is the same status field the list and detail
 * replies carry.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmapply;

/**
 * 红字确认单申请结果
 */
public class RedConfirmBillApplyResponse {

    /** 确认单UUID */
    private String uuid;

    /** 红字确认单编号 */
    private String hzfpxxqrdbh;

    /** 确认单状态代码 */
    private String hzqrxxztDm;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }
}
