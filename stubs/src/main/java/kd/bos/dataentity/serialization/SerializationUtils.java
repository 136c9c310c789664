// Stand-in for the Kingdee Cosmic platform (kd.bos): JSON (de)serialization (fastjson; a DynamicObject is written with its fields), members this app calls only.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SerializationUtils {
    /** fastjson's defaults, with DynamicObjects (also inside lists, maps, beans) written as DataStore.toJson */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        ObjectSerializer dynamicObject = (serializer, object, fieldName, fieldType, features) ->
                serializer.write(DataStore.toJson((DynamicObject) object));
        CONFIG.put(DynamicObject.class, dynamicObject);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
