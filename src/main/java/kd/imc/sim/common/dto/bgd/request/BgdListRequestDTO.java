/*
 * Holds the declaration date range of a list query as two strings; yyyy-MM-dd is only a
 * convention, since nothing here parses or checks the values.
 */
package kd.imc.sim.common.dto.bgd.request;

/**
 * 报关单列表查询请求
 */
public class BgdListRequestDTO {

    /** 申报日期起 yyyy-MM-dd */
    private String ddateks;
    /** 申报日期止 yyyy-MM-dd */
    private String ddatejs;

    public String getDdateks() {
        return ddateks;
    }

    public void setDdateks(String ddateks) {
        this.ddateks = ddateks;
    }

    public String getDdatejs() {
        return ddatejs;
    }

    public void setDdatejs(String ddatejs) {
        this.ddatejs = ddatejs;
    }
}
