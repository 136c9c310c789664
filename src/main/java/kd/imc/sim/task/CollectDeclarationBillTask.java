/*
 * Scheduled job that collects customs declaration bills for one organisation and date range. It
 * reads optional parameters from the task map and falls back to the current organisation, a 30-day
 * window ending now, the source "xunuo" and the status "1". It then fills a BgdCollectDTO and
 * hands it to the collect service the factory picks for that DTO.
 */
package kd.imc.sim.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.declarationbill.service.BgdServiceFactory;

/**
 * 定时任务：从申报系统采集报关单。
 * 参数：org 采集组织id（默认当前组织）、startdate/enddate 申报日期区间 yyyy-MM-dd（默认近30天）、
 * source 采集来源（默认 xunuo）、completestatus 为 1 时只采集已完成的报关单（默认 1）
 */
public class CollectDeclarationBillTask {

    private static final int DEFAULT_DAYS = 30;

    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Object orgId = map.containsKey("org") ? map.get("org") : RequestContext.get().getOrgId();
        Date end = map.containsKey("enddate") ? DateUtils.stringToDate(String.valueOf(map.get("enddate")), "yyyy-MM-dd") : new Date();
        // Without startdate the start is end plus (1 − 30) days, that is, 29 days before end;
        // counting end's own day, the window spans 30 days.
        Date start = map.containsKey("startdate") ? DateUtils.stringToDate(String.valueOf(map.get("startdate")), "yyyy-MM-dd")
                : DateUtils.addDay(end, 1 - DEFAULT_DAYS);
        BgdCollectDTO dto = new BgdCollectDTO();
        // The org parameter is only an id, so it is loaded here as a full bos_org record before
        // collection.
        dto.setOrg(BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
        dto.setStart(start);
        dto.setEnd(end);
        dto.setBgdSource(map.containsKey("source") ? String.valueOf(map.get("source")) : "xunuo");
        dto.setCompleteStatusCode(map.containsKey("completestatus") ? String.valueOf(map.get("completestatus")) : "1");
        // The factory receives the filled DTO, so its choice of service can depend on any field
        // set above, including the source.
        BgdServiceFactory.getCollectService(dto).collect(dto);
    }
}
