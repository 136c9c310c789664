// Stand-in host (not platform API): reads dotted property paths (entries, base data) of DynamicObjects.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PropertyPath {
    /**
     * The values of path ("billno", "orgid.name", "items.taxrate", "<entity id>.items.amount") on obj:
     * entries give one value per row (only the bound row if bound names the entry), base data are followed,
     * a base-data leaf gives its pk. Empty when an entry has no rows or a base data is empty.
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        String[] segs = segments(obj.getDataEntityType(), path);
        List<DynamicObject> cur = Collections.singletonList(obj);
        for (int i = 0; i < segs.length - 1; i++) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject o : cur) {
                Object v = o.get(segs[i]);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObject row = bound == null ? null : bound.get(segs[i]);
                    if (row != null) {
                        next.add(row);
                    } else if (bound == null || !bound.containsKey(segs[i])) {
                        next.addAll((DynamicObjectCollection) v);
                    }
                } else if (v instanceof DynamicObject) {
                    next.add((DynamicObject) v);
                }
            }
            cur = next;
        }
        String leaf = segs[segs.length - 1];
        List<Object> values = new ArrayList<>();
        for (DynamicObject o : cur) {
            IDataEntityProperty p = o.getDataEntityType().getProperty(leaf);
            values.add(p instanceof DynamicProperty && ((DynamicProperty) p).isBasedata() ? o.get(leaf + "_id") : o.get(leaf));
        }
        return values;
    }

    /** the path split at dots, without a leading "<entity id>." */
    public static String[] segments(DynamicObjectType type, String path) {
        String[] segs = path.trim().split("\\.");
        if (segs.length > 1 && type.getProperty(segs[0]) == null && segs[0].equals(type.getName())) {
            String[] rest = new String[segs.length - 1];
            System.arraycopy(segs, 1, rest, 0, rest.length);
            return rest;
        }
        return segs;
    }

    /** the property a path ends at (walking entries and base data), or throws naming the path */
    public static DynamicProperty leaf(DynamicObjectType type, String path) {
        String[] segs = segments(type, path);
        DynamicObjectType t = type;
        DynamicProperty p = null;
        for (int i = 0; i < segs.length; i++) {
            p = (DynamicProperty) t.getProperty(segs[i]);
            if (p == null && i == segs.length - 1 && segs[i].endsWith("_id")) {
                return new DynamicProperty(segs[i], "long", null);
            }
            if (p == null) {
                throw new IllegalArgumentException("entity '" + type.getName() + "' has no property '" + path + "'");
            }
            if (i < segs.length - 1) {
                t = p.isBasedata() ? kd.bos.entity.EntityMetadataCache.getDataEntityType(p.getTarget()) : p.getItemType();
                if (t == null) {
                    throw new IllegalArgumentException("entity '" + type.getName() + "': '" + segs[i] + "' in '" + path + "' is not an entry or base data");
                }
            }
        }
        return p;
    }
}
