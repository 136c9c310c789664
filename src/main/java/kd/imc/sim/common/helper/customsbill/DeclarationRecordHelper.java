/*
 * Saves one new sim_declaration_record row per customs-declaration collection run, stamped with
 * the current time. Each call inserts a row; nothing is updated or merged with earlier records.
 */
package kd.imc.sim.common.helper.customsbill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 报关单采集记录（sim_declaration_record）
 */
public class DeclarationRecordHelper {

    private DeclarationRecordHelper() {
    }

    /**
     * 记录一次采集：批次、组织、采集成功（新增+更新）条数、失败条数、traceId
     */
    public static void saveDeclarationRecord(String batchNo, long orgId, int successNum, int failNum, String traceId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_declaration_record");
        record.set("batchno", batchNo);
        record.set("org_id", orgId);
        record.set("successnum", successNum);
        record.set("failnum", failNum);
        record.set("traceid", traceId);
        record.set("createtime", new Date());
        ImcSaveServiceHelper.save(record);
    }
}
