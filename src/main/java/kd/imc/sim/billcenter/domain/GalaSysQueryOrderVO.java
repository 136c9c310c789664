/*
 * Mutable response envelope with capitalised fields: a result code string, a message and a
 * GalaSysQueryOrderDataVO payload.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 石基环企的查询结果
 */
public class GalaSysQueryOrderVO {

    /** 结果码：0-成功 */
    private String Result;
    /** 结果信息 */
    private String ResultMsg;
    /** 订单数据 */
    private GalaSysQueryOrderDataVO ResultJson;

    /**
     * Success is the string "0" per the field comment, so compare it as text.
     */
    public String getResult() {
        return Result;
    }

    public void setResult(String Result) {
        this.Result = Result;
    }

    public String getResultMsg() {
        return ResultMsg;
    }

    public void setResultMsg(String ResultMsg) {
        this.ResultMsg = ResultMsg;
    }

    public GalaSysQueryOrderDataVO getResultJson() {
        return ResultJson;
    }

    public void setResultJson(GalaSysQueryOrderDataVO ResultJson) {
        this.ResultJson = ResultJson;
    }
}
