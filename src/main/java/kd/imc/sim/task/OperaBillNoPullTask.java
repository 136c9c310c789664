/*
 * Scheduled job that, for each front-system configuration whose number is in the system code list,
 * pulls the Opera bill numbers for the date range and then syncs each bill through
 * OperaCommonLogicService one at a time. Both services are created once per run and shared across
 * systems. The bill number set and message lists are created fresh for each system. The date
 * strings are built once and used for every system.
 */
package kd.imc.sim.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.OperaCommonLogicService;

/**
 * 定时任务：按离店日期拉取各酒店 Opera 已退房的订单号，再逐个订单同步到账单中心。
 * 参数：startdate、enddate 离店日期区间 yyyy-MM-dd（含起不含止，默认昨天到今天）
 */
public class OperaBillNoPullTask {

    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // Without enddate, the end is today formatted by DateUtils.format.
        String endDate = map.containsKey("enddate") ? String.valueOf(map.get("enddate")) : DateUtils.format(new Date());
        // Without startdate, the start is the day before the end, whether the end came from the
        // map or was defaulted. The default window is therefore one day.
        String startDate = map.containsKey("startdate") ? String.valueOf(map.get("startdate"))
                : DateUtils.format(DateUtils.addDay(DateUtils.stringToDate(endDate), -1));
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
        for (DynamicObject frontSystemObject : orgMappingService.loadSystemCfgDataByCondition(
                new QFilter("number", "in", orgMappingService.getSystemCodeListMethod()))) {
            // The LinkedHashSet drops repeated bill numbers but keeps the order they were added
            // in, so each bill is synced once per system, in pull order.
            Set<String> billNoSet = new LinkedHashSet<>();
            // The call takes a positional array in which slots 3 and 4 carry the start and end
            // dates and the other slots are null. The bill numbers it finds land in billNoSet.
            operaCommonLogicService.dealGetOperaBillNoMethod(frontSystemObject, new String[]{null, null, null, startDate, endDate}, billNoSet);
            List<Object> successMsgList = new ArrayList<>();
            List<Object> errorMsgList = new ArrayList<>();
            for (String billNo : billNoSet) {
                // Here slot 0 carries the single bill number and the other slots are null. Success
                // and error messages collect in the two lists, which start empty for each system.
                operaCommonLogicService.dealCreateDBConnMethod(frontSystemObject, new String[]{billNo, null, null, null, null},
                        successMsgList, errorMsgList);
            }
        }
    }
}
