// Stand-in for the Kingdee Cosmic platform (kd.bos): a field of an entity type read from the metadata file (type, default, target), in memory, members this app calls only.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    /** 元数据文件中的类型：text multilang decimal integer long boolean date combo basedata mulbasedata entry */
    private final String type;
    /** basedata/mulbasedata 的目标实体 */
    private final String target;
    /** entry/mulbasedata 的行类型 */
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String target) {
        this.name = name;
        this.type = type;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public String getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isBasedata() {
        return "basedata".equals(type);
    }

    public boolean isCollection() {
        return "entry".equals(type) || "mulbasedata".equals(type);
    }

    /** 平台对该类型字段的默认值 */
    public Object defaultValue(DynamicObject owner) {
        switch (type) {
            case "text":
            case "combo":
                return "";
            case "multilang":
                return new OrmLocaleValue();
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
            case "mulbasedata":
                return new DynamicObjectCollection(itemType, owner);
            default:
                return null;
        }
    }

    /** 把设入的值转换成该类型字段保存的值 */
    public Object convert(Object value) {
        if (value == null) {
            return "text".equals(type) || "combo".equals(type) ? "" : null;
        }
        boolean blank = value instanceof String && ((String) value).trim().isEmpty();
        switch (type) {
            case "text":
            case "combo":
                return value.toString();
            case "multilang":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue v = new OrmLocaleValue();
                if (value instanceof java.util.Map) {
                    for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                        v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                    }
                } else {
                    v.setLocaleValue(value.toString());
                }
                return v;
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                return blank ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
            case "integer":
                if (value instanceof Integer) {
                    return value;
                }
                return value instanceof Number ? ((Number) value).intValue() : blank ? 0 : Integer.parseInt(value.toString().trim());
            case "long":
                if (value instanceof Long) {
                    return value;
                }
                return value instanceof Number ? ((Number) value).longValue() : blank ? 0L : Long.parseLong(value.toString().trim());
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                String s = value.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "date":
                if (value instanceof Date) {
                    return value;
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                return parseDate(value.toString().trim());
            default:
                return value;
        }
    }

    private static Date parseDate(String s) {
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};
        for (String p : patterns) {
            if (s.length() == p.replace("'", "").length()) {
                try {
                    return new SimpleDateFormat(p).parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    @Override
    public String toString() {
        return name + " " + type + (target == null ? "" : " " + target);
    }
}
