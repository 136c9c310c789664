// Stand-in for the Kingdee Cosmic platform (kd.bos): saves DynamicObjects into the in-memory store, members this app calls only.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {
    /** saves the objects (new ones get ids) and returns them */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.save(obj);
        }
        return objs;
    }

    /** writes the fields set on each object into its stored row */
    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.update(obj);
        }
    }

    public static void update(DynamicObject obj) {
        DataStore.update(obj);
    }
}
