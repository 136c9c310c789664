/*
 * Scheduled job that runs the async issue query for the "tg" channel and then for "rpa". If the
 * first call throws, the second does not run.
 */
package kd.imc.sim.task;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 定时任务：查询税控设备（tg）与数电平台（rpa）开票中发票的开票结果
 */
public class SyncTGInvoiceTask {

    public void execute(RequestContext requestContext, Map<String, Object> map) {
        AsyncIssueInvoiceQuery.handle("tg");
        AsyncIssueInvoiceQuery.handle("rpa");
    }
}
