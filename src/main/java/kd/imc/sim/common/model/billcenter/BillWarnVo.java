/*
 * Carries a bill's data inherited from BillVo, plus a warning message and a warning count. Both
 * are plain fields with getters and setters and no checks.
 */
package kd.imc.sim.common.model.billcenter;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 单据中心返回给页面的告警信息
 */
public class BillWarnVo extends BillVo {

    /** 告警信息 */
    private String warnMsg;
    /** 告警条数 */
    private int warnNum;

    public String getWarnMsg() {
        return warnMsg;
    }

    public void setWarnMsg(String warnMsg) {
        this.warnMsg = warnMsg;
    }

    public int getWarnNum() {
        return warnNum;
    }

    public void setWarnNum(int warnNum) {
        this.warnNum = warnNum;
    }
}
