// Stand-in for the Kingdee Cosmic platform (kd.bos): copies data entities (entries deep, base data shared), members this app calls only.
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** onlyDbProperty: every field here is stored, so all are copied */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DataEntityBase obj) {
        return ((DynamicObject) obj).copy(false, clearPrimaryKeyValue);
    }
}
