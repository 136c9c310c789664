// Stand-in for the Kingdee Cosmic platform (kd.bos): reads the base data referenced by data entities, members this app calls only.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BusinessDataReader {
    /** 读出各对象（及其分录行）引用的基础资料 */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            load((DynamicObject) o);
        }
    }

    private static void load(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isBasedata()) {
                obj.get(dp);
            } else if ("entry".equals(dp.getType())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(dp.getName())) {
                    load(row);
                }
            }
        }
    }
}
