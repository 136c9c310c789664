// Stand-in for the Kingdee Cosmic platform (kd.bos): runs an operation (save, submit, audit, delete, ...) on the in-memory store, members this app calls only.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class OperationServiceHelper {
    /**
     * delete removes the objects; submit and audit set billstatus to B / C where the entity has it; every other
     * operation (save, submit, audit, custom saves) saves the objects. Then the write-back that conversion rules
     * declare for the operation runs (ConvertServiceHelper.writeBack).
     */
    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] objs, OperateOption option) {
        for (DynamicObject obj : objs) {
            if ("delete".equals(operation)) {
                DataStore.delete(entityName, obj.getPkValue());
            } else {
                boolean hasStatus = obj.getDataEntityType().getProperty("billstatus") != null;
                if ("submit".equals(operation) && hasStatus) {
                    obj.set("billstatus", "B");
                } else if ("audit".equals(operation) && hasStatus) {
                    obj.set("billstatus", "C");
                }
                DataStore.save(obj);
            }
        }
        ConvertServiceHelper.writeBack(operation, objs);
        return new OperationResult(true, "");
    }

    /** the operation on the stored objects of the pks */
    public static OperationResult executeOperate(String operation, String entityName, Object[] pks, OperateOption option) {
        return executeOperate(operation, entityName, BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName)), option);
    }
}
