// Stand-in for the Kingdee Cosmic platform (kd.bos): JSON (de)serialization (fastjson; a DynamicObject is written with its fields), members this app calls only.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj instanceof DynamicObject ? DataStore.toJson((DynamicObject) obj) : obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
