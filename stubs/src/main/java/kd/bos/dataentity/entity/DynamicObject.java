// Stand-in for the Kingdee Cosmic platform (kd.bos): a data entity (bill, base data, entry row or query row) typed by the metadata files, in memory, members this app calls only.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public Object get(String name) {
        DynamicProperty p = (DynamicProperty) type.getProperty(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0 && type.getProperty(name.substring(0, dot)) instanceof DynamicProperty
                && ((DynamicProperty) type.getProperty(name.substring(0, dot))).isBasedata()) {
            // "x.number": a property of the base data x refers to
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (p == null) {
            DynamicProperty base = basedataOfId(name);
            Object v = values.get(base.getName());
            if (v instanceof BasedataRef) {
                return ((BasedataRef) v).pk;
            }
            return v == null ? 0L : ((DynamicObject) v).getPkValue();
        }
        return value(p);
    }

    public Object get(IDataEntityProperty property) {
        return value((DynamicProperty) property);
    }

    private Object value(DynamicProperty p) {
        String name = p.getName();
        if (!values.containsKey(name)) {
            Object def = p.defaultValue(this);
            if (p.isCollection() || def instanceof LocaleString) {
                values.put(name, def);
            }
            return def;
        }
        Object v = values.get(name);
        if (v instanceof BasedataRef) {
            // This stub reads base data held only by its pk from this program's in-memory
            // DataStore the first time it is asked for. If the store has no such record, the pk is
            // kept and null is returned. The platform instead loads base data through its own data
            // layer, not through this store.
            v = DataStore.find(p.getTarget(), ((BasedataRef) v).pk);
            if (v != null) {
                values.put(name, v);
            }
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = (DynamicProperty) type.getProperty(name);
        if (p == null) {
            p = basedataOfId(name);
        }
        put(p, value);
    }

    private void put(DynamicProperty p, Object value) {
        if (p.isBasedata()) {
            values.put(p.getName(), basedataValue(value));
        } else if (p.isCollection()) {
            values.put(p.getName(), value);
        } else {
            values.put(p.getName(), p.convert(value));
        }
    }

    /** "x_id" of a basedata field x; any other unknown name throws, as the platform does */
    private DynamicProperty basedataOfId(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof DynamicProperty && ((DynamicProperty) base).isBasedata()) {
                return (DynamicProperty) base;
            }
        }
        throw new IllegalArgumentException("entity '" + type.getName() + "' has no property '" + name + "'");
    }

    private static Object basedataValue(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object pk = DataStore.key(value);
        if ("".equals(pk) || Long.valueOf(0L).equals(pk)) {
            return null;
        }
        return new BasedataRef(pk);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            String s = ((LocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        return v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // 空的文本/下拉值按数值默认值 0 读取
        return v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /**
     * host: a deep copy (entries copied row by row, multi-language values copied).
     * basedataAsPk keeps base data as their pk only (read again from the store when asked);
     * clearPk sets the ids of the copy and of its entry rows to 0.
     */
    public DynamicObject copy(boolean basedataAsPk, boolean clearPk) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject row : rows) {
                    copyRows.add(row.copy(basedataAsPk, clearPk));
                }
                v = copyRows;
            } else if (v instanceof LocaleString) {
                LocaleString l = new OrmLocaleValue();
                l.putAll((LocaleString) v);
                v = l;
            } else if (v instanceof DynamicObject && basedataAsPk) {
                Object pk = ((DynamicObject) v).getPkValue();
                v = pk == null ? null : new BasedataRef(pk);
            }
            c.values.put(e.getKey(), v);
        }
        if (clearPk && type.getProperty("id") != null) {
            c.values.put("id", 0L);
        }
        return c;
    }

    /** host: sets on target every field that was set (or read, for entries) on this object */
    public void mergeInto(DynamicObject target) {
        target.values.putAll(copy(true, false).values);
    }

    @Override
    public String toString() {
        return type.getName() + DataStore.toJson(this);
    }

    /** a base-data value known by its pk only, read from the store when first asked */
    private static final class BasedataRef {
        private final Object pk;

        private BasedataRef(Object pk) {
            this.pk = pk;
        }

        @Override
        public String toString() {
            return String.valueOf(pk);
        }
    }
}
