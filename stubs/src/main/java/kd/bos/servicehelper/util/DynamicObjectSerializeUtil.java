// Stand-in for the Kingdee Cosmic platform (kd.bos): (de)serializes data entities as JSON text, members this app calls only.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objs, DynamicObjectType type) {
        JSONArray arr = new JSONArray();
        for (Object o : objs) {
            arr.add(DataStore.toJson((DynamicObject) o));
        }
        return arr.toJSONString();
    }

    /** 反序列化出的对象（没有 id 的对象和分录行会得到新 id） */
    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray arr = JSONArray.parseArray(text);
        Object[] objs = new Object[arr.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = DataStore.fromJson(type.getName(), (JSONObject) arr.get(i));
        }
        return objs;
    }
}
