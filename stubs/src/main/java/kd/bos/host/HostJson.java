// Stand-in host (not platform API): turns what the app hands to the platform (data entities, maps, beans, filters) into JSON for printing.
package kd.bos.host;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

/**
 * Turns a value into printable JSON by type: scalars as they are, entities via DataStore,
 * localized text by its current value, dates as "yyyy-MM-dd HH:mm:ss", bytes as Base64, containers
 * recursively, other beans through fastjson, else toString.
 */
public class HostJson {
    public static Object toJson(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (v instanceof DynamicObject) {
            return DataStore.toJson((DynamicObject) v);
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof ListSelectedRow) {
            return toJson(((ListSelectedRow) v).getPrimaryKeyValue());
        }
        if (v instanceof QFilter || v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Map) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return json;
        }
        if (v instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object o : (Collection<?>) v) {
                json.add(toJson(o));
            }
            return json;
        }
        if (v instanceof byte[]) {
            return java.util.Base64.getEncoder().encodeToString((byte[]) v);
        }
        if (v.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                json.add(toJson(Array.get(v, i)));
            }
            return json;
        }
        Object bean;
        try {
            bean = JSON.toJSON(v);
        } catch (RuntimeException e) {
            return v.toString();
        }
        return bean == v ? v.toString() : toJson(bean);
    }
}
