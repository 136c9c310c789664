// Stand-in for the Kingdee Cosmic platform (kd.bos): the model of a list (the listed entity), in memory, members this app calls only.
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ListModel {
    private final String entityId;

    public ListModel(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }
}
