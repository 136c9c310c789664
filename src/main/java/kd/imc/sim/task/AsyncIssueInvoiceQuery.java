/*
 * Loads every async issue record of one channel, with all of the entity's configured properties,
 * and hands the records to that channel's async issue handler in slices of 100. The rows are
 * copied into a list so that they can be sliced.
 */
package kd.imc.sim.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.async.AbstractAsyncIssueHandler;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 按渠道取异步开票记录，每批100条交给渠道的异步开票处理
 */
final class AsyncIssueInvoiceQuery {

    private static final int BATCH = 100;

    private AsyncIssueInvoiceQuery() {
    }

    static void handle(String channel) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(IssueInvoiceService.ASYNC_ENTITY,
                PropertieUtil.getAllPropertiesSplitByComma(IssueInvoiceService.ASYNC_ENTITY), new QFilter("channel", "=", channel).toArray());
        List<DynamicObject> all = new ArrayList<>(Arrays.asList(rows));
        // With 250 rows the slices are [0,100), [100,200) and [200,250). With no rows the loop
        // never runs and no handler is looked up.
        for (int i = 0; i < all.size(); i += BATCH) {
            // The handler is looked up again for each slice. Each slice is a subList view of the
            // list, not a copy.
            AbstractAsyncIssueHandler.getAsyncIssueHandler(channel).handlerInvoice(all.subList(i, Math.min(i + BATCH, all.size())));
        }
    }
}
