// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a main entity (bill or base data), read from its metadata file, members this app calls only.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    /** the main org field (metadata type mainorg), or null */
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
