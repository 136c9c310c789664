// Stand-in for the Kingdee Cosmic platform (kd.bos): a base-data field (holds a DynamicObject of another entity), in memory, members this app calls only.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata", baseEntityId);
    }

    public String getBaseEntityId() {
        return getTarget();
    }
}
