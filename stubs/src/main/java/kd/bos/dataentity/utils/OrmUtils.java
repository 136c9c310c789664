// Stand-in for the Kingdee Cosmic platform (kd.bos): copies data entities, members this app calls only.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    public static Object clone(DataEntityBase obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(obj);
    }

    /**
     * The type argument is ignored here, and the copy follows obj's own type; the platform clones
     * by the given type.
     */
    public static Object clone(DataEntityBase obj, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return clone(obj, onlyDbProperty, clearPrimaryKeyValue);
    }
}
