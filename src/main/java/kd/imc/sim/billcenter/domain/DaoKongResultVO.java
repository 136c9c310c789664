/*
 * Wraps a response made of a success flag, a message, a result date string and a list of
 * DaoKongOrderInfo entries.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

public class DaoKongResultVO {

    private boolean IsTrue;
    private String ResultMsg;
    private String ResultDate;

    /**
     * The flag is a primitive boolean, so it reads false until setIsTrue is called.
     */
    public boolean isTrue() {
        return IsTrue;
    }

    public void setIsTrue(boolean isTrue) {
        IsTrue = isTrue;
    }

    public String getResultMsg() {
        return ResultMsg;
    }

    public void setResultMsg(String resultMsg) {
        ResultMsg = resultMsg;
    }

    public String getResultDate() {
        return ResultDate;
    }

    public void setResultDate(String resultDate) {
        ResultDate = resultDate;
    }

    public List<DaoKongOrderInfo> getDatas() {
        return Datas;
    }

    public void setDatas(List<DaoKongOrderInfo> datas) {
        Datas = datas;
    }

    /**
     * Declared after its accessors and null until setDatas is called; the list is stored by
     * reference.
     */
    private List<DaoKongOrderInfo> Datas;
}
