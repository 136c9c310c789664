// Stand-in for the Kingdee Cosmic platform (kd.bos): loads bills and base data from the in-memory store (detached copies), members this app calls only.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** selectProperties is accepted; the whole object is loaded */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Query.matching(entityName, filters, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    /** each stored row once, however often its pk is given */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.find(type.getName(), pk);
            if (obj != null) {
                rows.put(DataStore.key(pk), obj);
            }
        }
        return rows.values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        return pk == null ? null : DataStore.find(entityName, pk);
    }

    /**
     * selectProperties is ignored and the whole stored object comes back, whereas the platform
     * loads only the named properties, so a field read here without error may be absent there.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "id", filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * No cache is kept here: each call reads the store just as loadSingle does, whereas the
     * platform may answer from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * As with loadSingleFromCache, the store is read directly on each call rather than through a
     * cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** a new, unsaved object of the entity with the defaults of its fields */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
