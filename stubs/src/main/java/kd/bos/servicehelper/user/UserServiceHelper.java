// Stand-in for the Kingdee Cosmic platform (kd.bos): users (entity bos_user in the in-memory store), members this app calls only.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class UserServiceHelper {
    /** 用户的字段值（name 等）；没有这个用户时为空 */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = DataStore.find("bos_user", userId);
        return user == null ? new HashMap<>() : new HashMap<>(DataStore.toJson(user));
    }
}
