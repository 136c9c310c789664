/*
 * Scheduled job that runs the async issue query for the "lqpt" channel.
 */
package kd.imc.sim.task;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 定时任务：查询乐企渠道开票中发票的上传结果
 */
public class SyncLqptInvoiceTask {

    public void execute(RequestContext requestContext, Map<String, Object> map) {
        AsyncIssueInvoiceQuery.handle("lqpt");
    }
}
