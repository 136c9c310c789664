package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public interface ExternalApprovalService {

    /**
     * 调用外部系统审批功能
     * @param params 原始报文
     * @param orderBills 待处理出单单据
     */
    void dealOpenApprovalWorkFlowMethod(JSONObject params, DynamicObject[] orderBills);
}
