// Stand-in host (not platform API): the one in-memory database of the stand-in platform, with a log of saves and deletes.
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Rows per entity id, kept as detached copies (base data by pk, read again when asked).
 * load/fromJson put scenario data in; save/delete are what the app's service helpers call, each logged in order;
 * log() gives that log for printing; toJson prints a DynamicObject; clear() empties all.
 */
public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final JSONArray LOG = new JSONArray();
    private static final long FIRST_ID = 100000000000000000L;
    private static long nextId = FIRST_ID;

    /** a new id (DBServiceHelper.genGlobalLongId) */
    public static synchronized long nextId() {
        return nextId++;
    }

    /** puts scenario data in: {"<entity id>": [ {row}, ... ], ...}; not logged as saves */
    public static synchronized void load(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                put(fromJson(entity, (JSONObject) row));
            }
        }
    }

    /**
     * A DynamicObject of entity from JSON: entries as arrays of rows, base data as a pk or as an object
     * (an object is also stored in its entity's table); "x_id" keys set base data x by pk.
     * Rows without an id get one.
     */
    public static synchronized DynamicObject fromJson(String entity, JSONObject json) {
        return fromJson(EntityMetadataCache.getDataEntityType(entity), json);
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isCollection()) {
                DynamicProperty dp = (DynamicProperty) p;
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(dp.getName());
                for (Object r : (JSONArray) v) {
                    if ("mulbasedata".equals(dp.getType()) && !(r instanceof JSONObject)) {
                        JSONObject pkRow = new JSONObject();
                        pkRow.put("fbasedataid", r);
                        r = pkRow;
                    }
                    rows.add(fromJson(dp.getItemType(), (JSONObject) r));
                }
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).isBasedata() && v instanceof JSONObject) {
                DynamicObject base = fromJson(((DynamicProperty) p).getTarget(), (JSONObject) v);
                put(base);
                obj.set(p.getName(), base);
            } else {
                obj.set(e.getKey(), v);
            }
        }
        assignIds(obj);
        return obj;
    }

    private static void put(DynamicObject obj) {
        assignIds(obj);
        if (obj.getLong("id") >= nextId) {
            nextId = obj.getLong("id") + 1;
        }
        table(obj.getDataEntityType().getName()).put(obj.getLong("id"), obj.copy(true, false));
    }

    /** ids for the object and entry rows that have none */
    private static void assignIds(DynamicObject obj) {
        if (obj.getDataEntityType().getProperty("id") != null && obj.getLong("id") == 0L) {
            obj.set("id", nextId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (((DynamicProperty) p).isCollection()) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** a pk as the tables key it: numbers (and texts of digits) as long */
    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk != null && pk.toString().trim().matches("-?\\d+")) {
            return Long.parseLong(pk.toString().trim());
        }
        return pk;
    }

    /** a detached copy of the stored row, or null */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : stored.copy(true, false);
    }

    /** detached copies of all rows of entity, in insertion order */
    public static synchronized List<DynamicObject> all(String entity) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            list.add(stored.copy(true, false));
        }
        return list;
    }

    /** saves obj (a new one gets an id, entry rows ids), logged as "save" */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = obj.copy(true, false);
        table(entity).put(obj.getLong("id"), stored);
        JSONObject change = new JSONObject(true);
        change.put("action", "save");
        change.put("entity", entity);
        change.put("row", toJson(stored));
        LOG.add(change);
    }

    /** updates the stored row with the fields set on obj (a row not stored yet is saved whole), logged as "save" */
    public static synchronized void update(DynamicObject obj) {
        DynamicObject stored = find(obj.getDataEntityType().getName(), obj.getPkValue());
        if (stored == null) {
            save(obj);
            return;
        }
        obj.mergeInto(stored);
        save(stored);
        obj.set("id", stored.getPkValue());
    }

    /** deletes the row of pk if there, logged as "delete"; returns whether it was there */
    public static synchronized boolean delete(String entity, Object pk) {
        DynamicObject removed = table(entity).remove(key(pk));
        if (removed == null) {
            return false;
        }
        JSONObject change = new JSONObject(true);
        change.put("action", "delete");
        change.put("entity", entity);
        change.put("row", toJson(removed));
        LOG.add(change);
        return true;
    }

    /** the saves and deletes so far, in order: [{"action": "save"|"delete", "entity": ..., "row": {...}}] */
    public static synchronized JSONArray log() {
        return (JSONArray) LOG.clone();
    }

    /** empties the tables and the log and restarts the ids, so each run numbers alike */
    public static synchronized void clear() {
        TABLES.clear();
        LOG.clear();
        nextId = FIRST_ID;
    }

    /** obj as JSON: every field of its type; base data as pk, entries as arrays, dates as "yyyy-MM-dd HH:mm:ss" */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty ip : obj.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String name = p.getName();
            if (p.isBasedata()) {
                json.put(name, obj.get(name + "_id"));
            } else if ("mulbasedata".equals(p.getType())) {
                JSONArray pks = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    pks.add(row.get("fbasedataid_id"));
                }
                json.put(name, pks);
            } else if (p.isCollection()) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(toJson(row));
                }
                json.put(name, rows);
            } else {
                json.put(name, plain(obj.get(name)));
            }
        }
        return json;
    }

    private static Object plain(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }
}
