// Stand-in for the Kingdee Cosmic platform (kd.bos): data entities by entity key (here the bills of one main entity), members this app calls only.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
    private final String entityKey;
    private final List<DynamicObject> dataEntities;

    public ExtendedDataEntitySet(String entityKey, List<DynamicObject> dataEntities) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
    }

    /** 实体 entityKey 的数据包 */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        // An entry key gives an empty array here; the platform returns that entry's rows.
        if (!this.entityKey.equals(entityKey)) {
            return new ExtendedDataEntity[0];
        }
        return dataEntities.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
    }
}
