/*
 * Converts platform dynamic objects to and from maps, JSON, other dynamic objects and plain Java
 * beans, matching fields by name. Each conversion walks the type's properties and branches three
 * ways. Entry properties recurse once per row. Base-data properties are reduced to, or rebuilt
 * from, a primary key. All other values pass straight through. Map and bean lookups ignore case
 * through propertiesByLowerName, while copying between objects uses exact names. A target entry is
 * always cleared before rows are added, so the source replaces the existing rows rather than
 * merging with them.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 动态对象工具：取主键、复制、与 Map/JSON/Java Bean 互转。
 * Bean 与动态对象按字段名对应（不区分大小写，Bean 的字段名与实体字段名一致），
 * Bean 中 List 类型的字段对应同名分录。
 * Map 格式：字段名 -> 值；基础资料为 字段名 -> 基础资料的Map 及 字段名_id -> 主键；
 * 分录为 分录名 -> 行Map列表；tableName 为实体（分录）名。
 */
public class DynamicObjectUtil {

    private static final String ID = "id";
    /**
     * toMap adds this key to hold the type name. When the map is written back, fill ignores it
     * unless the entity really has a field with that name.
     */
    private static final String TABLE_NAME = "tableName";

    private DynamicObjectUtil() {
    }

    /**
     * 基础资料对象、主键数值或数值字符串的主键值，空为0
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value == null) {
            return 0L;
        }
        // A base-data object recurses on its primary key, so an object keyed 1001 yields 1001.
        // Numbers are truncated by longValue, so 3.9 gives 3. Text goes through Long.parseLong, so
        // "12.5" throws NumberFormatException.
        if (value instanceof DynamicObject) {
            return getDynamicObjectLongValue(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String str = value.toString().trim();
        return str.isEmpty() ? 0L : Long.parseLong(str);
    }

    public static boolean checkDynamicObjectHasField(DynamicObject obj, String field) {
        return obj != null && obj.getDynamicObjectType().getProperty(field) != null;
    }

    // ------------------------------------------------------------------ 复制

    /**
     * 复制同名字段与同名分录，不复制主键
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        copyDynamicObject(source, target, false, true, true);
    }

    /**
     * 复制同名字段，不复制分录与主键
     */
    public static void copyDynamicObjectWithOutItems(DynamicObject source, DynamicObject target) {
        copyDynamicObject(source, target, false, true, false);
    }

    /**
     * 复制同名字段
     *
     * @param copyId    是否复制主键（含分录行主键）
     * @param copyEmpty 来源字段为空值时是否也覆盖目标
     * @param copyEntry 是否复制同名分录（目标分录先清空）
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyId, boolean copyEmpty,
                                         boolean copyEntry) {
        // Each source property is looked up by its exact name on the target type. Properties with
        // no counterpart on the target are skipped, and so is id unless copyId is set.
        DynamicObjectType targetType = target.getDynamicObjectType();
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            IDataEntityProperty targetProperty = targetType.getProperty(name);
            if (targetProperty == null || (!copyId && ID.equals(name))) {
                continue;
            }
            if (property instanceof EntryProp) {
                // Both sides must be entries for rows to be copied. The target rows are cleared,
                // and each source row is copied into a new row with the same flags, so nested
                // entries and, with copyId, row ids come along.
                if (copyEntry && targetProperty instanceof EntryProp) {
                    DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                    targetRows.clear();
                    for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                        copyDynamicObject(row, targetRows.addNew(), copyId, copyEmpty, true);
                    }
                }
                continue;
            }
            // A plain source field never overwrites a target entry that has the same name.
            if (targetProperty instanceof EntryProp) {
                continue;
            }
            Object value = source.get(name);
            // With copyEmpty false, the target keeps its value when the source value is null,
            // blank text, or a LocaleString whose getLocaleValue is null.
            if (!copyEmpty && isEmpty(value)) {
                continue;
            }
            target.set(name, value);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof LocaleString && ((LocaleString) value).getLocaleValue() == null);
    }

    /**
     * 把一行数据写入界面（单据头或分录的指定行）
     *
     * @param isEntry  是否写入分录行
     * @param rowIndex 分录行号
     */
    public static void copyDynamicObject2View(DynamicObject row, AbstractFormPlugin plugin, boolean isEntry, int rowIndex) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Neither id nor seq is written, so the page row keeps its own key and sequence.
            // Entries are left out because they cannot be set as one field value.
            if (ID.equals(name) || "seq".equals(name) || property instanceof EntryProp) {
                continue;
            }
            if (isEntry) {
                plugin.getModel().setValue(name, row.get(name), rowIndex);
            } else {
                plugin.getModel().setValue(name, row.get(name));
            }
        }
    }

    // ------------------------------------------------------------------ Map

    /**
     * @param containItems 是否包含分录
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj, boolean containItems) {
        // At the top level, base data is always expanded into a nested map.
        return toMap(obj, containItems, true);
    }

    /**
     * @param withBasedata 基础资料是否展开为Map（展开的基础资料内部只给主键）
     */
    private static Map<String, Object> toMap(DynamicObject obj, boolean containItems, boolean withBasedata) {
        Map<String, Object> map = new LinkedHashMap<>();
        // tableName goes in first, and the LinkedHashMap keeps it and the property order in the
        // output.
        map.put(TABLE_NAME, obj.getDynamicObjectType().getName());
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = obj.get(name);
            if (property instanceof EntryProp) {
                if (containItems) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    // Rows recurse with containItems set to true, so once the top level asks for
                    // items, entries at every depth are included.
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add(toMap(row, true, withBasedata));
                    }
                    map.put(name, rows);
                }
            } else if (property instanceof BasedataProp) {
                DynamicObject basedata = (DynamicObject) value;
                if (withBasedata) {
                    // Base data becomes a one-level map. Its entries are dropped, and its own
                    // base-data fields become only their name_id keys. For a customer field whose
                    // object has key 88, the map gets "customer" as the nested map and
                    // "customer_id" as 88. An empty field gives null and 0.
                    map.put(name, basedata == null ? null : toMap(basedata, false, false));
                }
                map.put(name + "_id", basedata == null ? 0L : basedata.getPkValue());
            } else if (value instanceof LocaleString) {
                // Multilingual text is flattened to the string returned by getLocaleValue.
                map.put(name, ((LocaleString) value).getLocaleValue());
            } else {
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * 含分录的Map
     */
    public static Map<String, Object> dynamicObject2Map(DynamicObject obj) {
        return dynamicObjectToMap(obj, true);
    }

    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objs, boolean containItems) {
        // The list is sized to the input and keeps its order.
        List<Map<String, Object>> list = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            list.add(dynamicObjectToMap(obj, containItems));
        }
        return list;
    }

    public static List<Map<String, Object>> dynamicObjects2ListMap(List<DynamicObject> objs, boolean containItems) {
        return dynamicObjects2ListMap(objs.toArray(new DynamicObject[0]), containItems);
    }

    /**
     * 含分录的Map列表
     */
    public static List<Map<String, Object>> dynamicObjectslist2ListMap(List<DynamicObject> objs) {
        return dynamicObjects2ListMap(objs, true);
    }

    /**
     * Map（含分录行列表）写入动态对象，含主键
     */
    public static void map2DynamicObject(Map<String, Object> map, DynamicObject obj) {
        fill(map, obj, true);
    }

    /**
     * JSON（含分录）写入动态对象，含主键
     */
    public static void json2DynamicObjectContainItems(JSONObject json, DynamicObject obj) {
        fill(json, obj, true);
    }

    /**
     * @param copyId 是否写入json中的主键（含分录行主键）
     */
    public static void json2DynamicObjectContainItems(JSONObject json, DynamicObject obj, boolean copyId) {
        fill(json, obj, copyId);
    }

    /**
     * 按键名（不区分大小写）写入同名字段；基础资料取Map中的id或主键值；分录按行列表重建
     */
    private static void fill(Map<String, ?> map, DynamicObject obj, boolean copyId) {
        // Properties are indexed by lowercase name, so "TaxNo", "taxno" and "TAXNO" all reach the
        // same field. When two map keys differ only in case, the one iterated later wins.
        Map<String, IDataEntityProperty> properties = propertiesByLowerName(obj.getDynamicObjectType());
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey().toLowerCase();
            Object value = entry.getValue();
            IDataEntityProperty property = properties.get(key);
            if (property == null) {
                // A key with no property of its own that ends in "_id" is matched to the base-data
                // property named by its prefix. For example, "customer_id" of 88 sets customer to
                // 88. This is skipped when the map also holds a nested map under the property's
                // exact name, so that nested map's id takes precedence. Any other unknown key is
                // ignored.
                IDataEntityProperty base = key.endsWith("_id") ? properties.get(key.substring(0, key.length() - 3)) : null;
                if (base instanceof BasedataProp && !(map.get(base.getName()) instanceof Map)) {
                    obj.set(base.getName(), value);
                }
                continue;
            }
            if (!copyId && ID.equals(key)) {
                continue;
            }
            // A string id that is not all digits, such as "-5" or "abc", is skipped, and the
            // object keeps its id. A numeric id value is written as it is.
            if (ID.equals(key) && value instanceof String && !((String) value).matches("\\d+")) {
                // 页面上的临时主键（如手工拆分的发票 items...）不是数据主键
                continue;
            }
            if (property instanceof EntryProp) {
                // A value that is not a collection leaves the entry untouched. Otherwise the entry
                // is rebuilt: only map elements become rows, and they recurse with the same
                // copyId.
                if (value instanceof Collection) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                    rows.clear();
                    for (Object row : (Collection<?>) value) {
                        if (row instanceof Map) {
                            fill((Map<String, ?>) row, rows.addNew(), copyId);
                        }
                    }
                }
            } else if (property instanceof BasedataProp && value instanceof Map) {
                // Only the nested map's lowercase "id" value is used. When that key is missing,
                // the field is set to null.
                obj.set(property.getName(), ((Map<?, ?>) value).get(ID));
            } else {
                obj.set(property.getName(), value);
            }
        }
    }

    /**
     * When two property names differ only in case, the later one replaces the earlier one.
     */
    private static Map<String, IDataEntityProperty> propertiesByLowerName(DynamicObjectType type) {
        Map<String, IDataEntityProperty> properties = new HashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            properties.put(property.getName().toLowerCase(), property);
        }
        return properties;
    }

    // ------------------------------------------------------------------ Bean

    private static List<Field> beanFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Collects the instance fields of the class and each superclass up to Object, subclass
        // first. setAccessible lets private fields be used. A field redeclared in a subclass
        // appears twice, and both copies map to the same property.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Bean 的非空字段写入动态对象的同名字段（List 字段写入同名分录）
     *
     * @return 写入后的动态对象
     */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject obj) {
        Map<String, IDataEntityProperty> properties = propertiesByLowerName(obj.getDynamicObjectType());
        try {
            for (Field field : beanFields(bean.getClass())) {
                IDataEntityProperty property = properties.get(field.getName().toLowerCase());
                Object value = field.get(bean);
                // Null fields and fields with no matching property are skipped, so the object
                // keeps its existing values there. Primitive fields are never null, so they always
                // overwrite.
                if (property == null || value == null) {
                    continue;
                }
                if (property instanceof EntryProp) {
                    // The entry is cleared, and each element becomes a new row by recursion,
                    // matching the element's own fields to the row's properties.
                    if (value instanceof Collection) {
                        DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                        rows.clear();
                        for (Object row : (Collection<?>) value) {
                            bean2DynamicObject(row, rows.addNew());
                        }
                    }
                } else {
                    // Values are set without conversion, so each bean field's type must suit its
                    // property.
                    obj.set(property.getName(), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return obj;
    }

    /**
     * 动态对象转为 Bean：同名字段按 Bean 字段类型转换，List 字段由同名分录的行转换
     */
    public static <T> T dynamicObject2Bean(Class<T> clazz, DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            // The bean class needs an accessible no-argument constructor. Reflection failures are
            // rethrown as IllegalStateException.
            T bean = clazz.newInstance();
            Map<String, IDataEntityProperty> properties = propertiesByLowerName(obj.getDynamicObjectType());
            for (Field field : beanFields(clazz)) {
                IDataEntityProperty property = properties.get(field.getName().toLowerCase());
                if (property == null) {
                    continue;
                }
                Object value = obj.get(property.getName());
                if (property instanceof EntryProp) {
                    // An entry is read only into a List field whose element type is a concrete
                    // class. Any other field keeps its initial value. Each row becomes a new
                    // rowClass instance by recursion.
                    Class<?> rowClass = listElementClass(field);
                    if (rowClass != null) {
                        List<Object> rows = new ArrayList<>();
                        for (DynamicObject row : (DynamicObjectCollection) value) {
                            rows.add(dynamicObject2Bean(rowClass, row));
                        }
                        field.set(bean, rows);
                    }
                    continue;
                }
                Object converted = convert(value, field.getType());
                // A null result is not written to a primitive field, which would throw. The field
                // keeps its default instead, while a reference field is set to null.
                if (converted != null || !field.getType().isPrimitive()) {
                    field.set(bean, converted);
                }
            }
            return bean;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the element class of a List<Row> field. A raw List, a wildcard or a type variable
     * gives null.
     */
    private static Class<?> listElementClass(Field field) {
        if (!List.class.isAssignableFrom(field.getType())) {
            return null;
        }
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    /**
     * 动态对象的值转为 Bean 字段类型；基础资料取主键
     */
    private static Object convert(Object value, Class<?> type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        // Values already of the target type are returned as they are. isInstance is false for
        // primitive classes, so an Integer value bound for an int field goes through the numeric
        // branches below.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        // A Date is first formatted with DateUtils.format and this pattern, so a Date read into a
        // String field becomes text in that form.
        String str = value instanceof Date ? DateUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss") : value.toString().trim();
        if (type == String.class) {
            return str;
        }
        // Blank text gives null for every type other than String.
        if (str.isEmpty()) {
            return null;
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(str);
        }
        if (type == Integer.class || type == int.class) {
            // Numbers are truncated by intValue, so BigDecimal 12.9 gives 12. The text "12.9"
            // instead reaches Integer.valueOf and throws NumberFormatException.
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(str);
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(str);
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(str);
        }
        if (type == Boolean.class || type == boolean.class) {
            // Only "1", or "true" in any case, gives true. Every other text, such as "0" or "Y",
            // gives false.
            return "1".equals(str) || "true".equalsIgnoreCase(str);
        }
        if (type == Date.class) {
            return DateUtils.stringToDate(str);
        }
        // Any other type, such as float or an enum, gets null. A primitive field then keeps its
        // default, and a reference field is set to null.
        return null;
    }
}
