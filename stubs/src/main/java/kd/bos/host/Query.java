// Stand-in host (not platform API): the query engine over the in-memory store (filters, flat rows, order, paging).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the objects held in DataStore, not a database: query expands each object
 * into one candidate row per combination of rows of the selected entries, keeps those passing the
 * filters, then sorts, pages and copies the selected paths into flat rows; matching filters and
 * sorts without that expansion and returns whole objects.
 */
public class Query {
    /**
     * One row per object, or per entry row when a selected path goes through an entry (rows of several
     * entries are combined, an entry without rows gives one row with empty values). Keys are the selected
     * paths as written, or their "as" alias; a base-data path gives its pk.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int from, int length) {
        Select select = new Select(entityName, selectFields);
        List<Object[]> rows = new ArrayList<>();
        List<String> joined = filterEntries(select.type, filters);
        // Entries already bound by the selection are left out of the join, so a filter on them
        // tests only the bound row.
        joined.removeAll(select.entries);
        for (DynamicObject obj : DataStore.all(entityName)) {
            for (Map<String, DynamicObject> bound : bindings(obj, select.entries)) {
                if (test(obj, filters, bound, joined)) {
                    rows.add(new Object[]{obj, bound});
                }
            }
        }
        sort(rows, select.type, select.unalias(orderBy));
        // A negative length keeps every row from from onward, and a from past the end gives no
        // rows; e.g. 5 rows, from 3, length 10 keeps rows 3 and 4.
        rows = rows.subList(Math.min(from, rows.size()), length < 0 ? rows.size() : Math.min(rows.size(), from + length));
        DynamicObjectCollection result = new DynamicObjectCollection(select.rowType, null);
        for (Object[] r : rows) {
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> bound = (Map<String, DynamicObject>) r[1];
            DynamicObject row = new DynamicObject(select.rowType);
            for (int i = 0; i < select.paths.size(); i++) {
                row.set(select.keys.get(i), first((DynamicObject) r[0], select.paths.get(i), bound));
            }
            result.add(row);
        }
        return result;
    }

    /** the stored objects of the entity that match all filters (the conditions on an entry's fields by one and the same row) */
    public static List<DynamicObject> matching(String entityName, QFilter[] filters, String orderBy) {
        List<Object[]> rows = new ArrayList<>();
        List<String> joined = filterEntries(EntityMetadataCache.getDataEntityType(entityName), filters);
        for (DynamicObject obj : DataStore.all(entityName)) {
            if (test(obj, filters, Collections.<String, DynamicObject>emptyMap(), joined)) {
                rows.add(new Object[]{obj, Collections.<String, DynamicObject>emptyMap()});
            }
        }
        sort(rows, EntityMetadataCache.getDataEntityType(entityName), orderBy);
        List<DynamicObject> list = new ArrayList<>();
        for (Object[] r : rows) {
            list.add((DynamicObject) r[0]);
        }
        return list;
    }

    /** whether some row of each joined entry, with the bound rows, meets all filters (as the platform's join of the entry tables) */
    private static boolean test(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound, List<String> joined) {
        for (Map<String, DynamicObject> rows : bindings(obj, joined)) {
            rows.putAll(bound);
            if (test(obj, filters, rows)) {
                return true;
            }
        }
        return false;
    }

    /** whether obj, with the bound entry rows, meets all filters */
    public static boolean test(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** the entries whose fields the filters name */
    private static List<String> filterEntries(DynamicObjectType type, QFilter[] filters) {
        List<String> entries = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            for (String property : f == null ? Collections.<String>emptyList() : f.properties()) {
                addEntry(entries, type, property);
            }
        }
        return entries;
    }

    /** adds the entry that path goes through (if any) to entries, once */
    private static void addEntry(List<String> entries, DynamicObjectType type, String path) {
        String[] segs = PropertyPath.segments(type, path);
        DynamicProperty first = segs.length > 1 ? (DynamicProperty) type.getProperty(segs[0]) : null;
        if (first != null && first.isCollection() && !entries.contains(segs[0])) {
            entries.add(segs[0]);
        }
    }

    /** every combination of one row of each entry (null when an entry has no rows) */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<String, DynamicObject>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            for (Map<String, DynamicObject> b : result) {
                // An entry without rows still yields one binding to null, so the object is not
                // dropped.
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(entry, null);
                    next.add(nb);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(entry, row);
                    next.add(nb);
                }
            }
            result = next;
        }
        return result;
    }

    /** orderBy: "path [asc|desc], ..." */
    private static void sort(List<Object[]> rows, DynamicObjectType type, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            final String path = words[0];
            // Checks the path first, so an unknown order field throws even when there are no rows
            // to sort.
            PropertyPath.leaf(type, path);
            final boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> c = (a, b) -> {
                @SuppressWarnings("unchecked")
                int r = compare(first((DynamicObject) a[0], path, (Map<String, DynamicObject>) a[1]),
                        first((DynamicObject) b[0], path, (Map<String, DynamicObject>) b[1]));
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Object first(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> values = PropertyPath.values(obj, path, bound);
        Object v = values.isEmpty() ? null : values.get(0);
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        // Nulls sort before any value; non-null values must be Comparable with each other or the
        // cast throws.
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return ((Comparable) a).compareTo(b);
    }

    /** the selected paths of a query, their keys, the entries they go through and the flat row type */
    private static final class Select {
        private final DynamicObjectType type;
        private final DynamicObjectType rowType;
        private final List<String> paths = new ArrayList<>();
        private final List<String> keys = new ArrayList<>();
        private final List<String> entries = new ArrayList<>();
        private final Map<String, String> aliases = new HashMap<>();

        private Select(String entityName, String selectFields) {
            type = EntityMetadataCache.getDataEntityType(entityName);
            rowType = new DynamicObjectType(entityName);
            for (String field : selectFields.split(",")) {
                String f = field.trim();
                if (f.isEmpty()) {
                    continue;
                }
                String[] words = f.split("\\s+");
                String path = words[0];
                String key = words.length == 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : path;
                if (aliases.containsKey(key)) {
                    continue;
                }
                DynamicProperty leaf = PropertyPath.leaf(type, path);
                String leafType = leaf.isBasedata() ? "long" : "multilang".equals(leaf.getType()) ? "text" : leaf.getType();
                if (leaf.isCollection()) {
                    throw new IllegalArgumentException("query of " + entityName + ": '" + path + "' is an entry, select its fields");
                }
                addEntry(entries, type, path);
                aliases.put(key, path);
                paths.add(path);
                keys.add(key);
                rowType.getProperties().add(new DynamicProperty(key, leafType, null));
            }
        }

        /** orderBy with aliases replaced by their paths */
        private String unalias(String orderBy) {
            if (orderBy == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+", 2);
                String path = aliases.containsKey(words[0]) ? aliases.get(words[0]) : words[0];
                sb.append(sb.length() == 0 ? "" : ",").append(path).append(words.length > 1 ? " " + words[1] : "");
            }
            return sb.toString();
        }
    }
}
