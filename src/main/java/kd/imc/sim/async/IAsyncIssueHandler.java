package kd.imc.sim.async;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @apiNote 异步开票业务接口
 */
public interface IAsyncIssueHandler {

    /**
     * 发票开具业务处理
     */
    void handlerInvoice (List<DynamicObject> asyncInvoices);

}
