// Stand-in for the Kingdee Cosmic platform (kd.bos): JSON serialization used for logging, members this app calls only.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
