// Stand-in for the Kingdee Cosmic platform (kd.bos): deletes rows of the in-memory store, members this app calls only.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    /** deletes the rows matching the filters; returns how many */
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            if (DataStore.delete(entityName, obj.getPkValue())) {
                n++;
            }
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            DataStore.delete(type.getName(), pk);
        }
    }
}
