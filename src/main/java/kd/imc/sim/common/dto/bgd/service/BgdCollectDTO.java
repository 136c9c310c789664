/*
 * Holds the parameters for collecting customs declarations and splits the declaration date range
 * into list-query requests. generateListDtos walks from the start day to the end day inclusive in
 * windows of at most MAX_DAYS days, each request carrying its window as yyyy-MM-dd strings; start
 * and end must both be set before it is called.
 */
package kd.imc.sim.common.dto.bgd.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.bgd.request.BgdListRequestDTO;

/**
 * 报关单采集入参
 */
public class BgdCollectDTO {

    /** 采集组织 */
    private DynamicObject org;
    /** 申报日期起 */
    private Date start;
    /** 申报日期止 */
    private Date end;
    /** 申报日期起 yyyy-MM-dd */
    private String ddateks;
    /** 申报日期止 yyyy-MM-dd */
    private String ddatejs;
    /** 采集来源(xunuo) */
    private String bgdSource;
    /** 1-只采集已完成的报关单 */
    private String completeStatusCode;

    /** 一次列表查询的最大天数 */
    private static final int MAX_DAYS = 30;

    /**
     * 按申报日期区间生成列表查询请求，每个请求最多覆盖30天
     */
    public List<BgdListRequestDTO> generateListDtos() {
        List<BgdListRequestDTO> requests = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Both ends are cut to midnight so the time of day never shortens or lengthens the last
        // window; a start after the end yields an empty list.
        Calendar from = dayOf(start);
        Calendar last = dayOf(end);
        while (!from.after(last)) {
            Calendar to = (Calendar) from.clone();
            // A window spans MAX_DAYS days including its first, so a 65-day range yields windows
            // of 30, 30 and 5 days.
            to.add(Calendar.DAY_OF_MONTH, MAX_DAYS - 1);
            if (to.after(last)) {
                to = last;
            }
            BgdListRequestDTO request = new BgdListRequestDTO();
            request.setDdateks(format.format(from.getTime()));
            request.setDdatejs(format.format(to.getTime()));
            requests.add(request);
            // Cloning matters here because to may be the same object as last, and adding a day to
            // it in place would move the loop's end.
            from = (Calendar) to.clone();
            from.add(Calendar.DAY_OF_MONTH, 1);
        }
        return requests;
    }

    private static Calendar dayOf(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setDdateks(String ddateks) {
        this.ddateks = ddateks;
    }

    public void setDdatejs(String ddatejs) {
        this.ddatejs = ddatejs;
    }

    public String getBgdSource() {
        return bgdSource;
    }

    public void setBgdSource(String bgdSource) {
        this.bgdSource = bgdSource;
    }

    public String getCompleteStatusCode() {
        return completeStatusCode;
    }

    public void setCompleteStatusCode(String completeStatusCode) {
        this.completeStatusCode = completeStatusCode;
    }
}
