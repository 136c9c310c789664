/*
 * Scheduled job that has OperaCommonLogicService read the numbers of departed or retired employees
 * for the date range in the task parameters, then logs the numbers it collected.
 */
package kd.imc.sim.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.billcenter.sys.OperaCommonLogicService;

/**
 * 定时任务：从离职员工中间表（发票云参数配置 employee_depart 的 driver、link、user、pwd、view）读取更新日期在区间内
 * 离职或退休的员工工号。参数：startdate、enddate yyyy-MM-dd（默认昨天到明天）
 */
public class DepartEmployeeSyncTask {

    private static final Log LOGGER = LogFactory.getLog(DepartEmployeeSyncTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> map) {
        List<String> userIdList = new ArrayList<>();
        // The call fills the list. startdate and enddate are passed through as given, null when
        // absent; a non-String value fails the cast with a ClassCastException.
        new OperaCommonLogicService().dealLoadDepartEmployeesMethod(userIdList, (String) map.get("startdate"), (String) map.get("enddate"));
        LOGGER.info(String.format("离职员工工号:%s", userIdList));
    }
}
