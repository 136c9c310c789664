// Stand-in for the Kingdee Cosmic platform (kd.bos): system parameters of a form (the first row of that entity in the in-memory store), members this app calls only.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SystemParamServiceHelper {
    /** 表单 formId 的公共参数；没有该表单的元数据或参数时为 null */
    public static Map<String, Object> loadPublicParametersFromCache(String formId) {
        if (Thread.currentThread().getContextClassLoader().getResource("metadata/" + formId) == null) {
            return null;
        }
        List<DynamicObject> rows = DataStore.all(formId);
        return rows.isEmpty() ? null : new HashMap<>(DataStore.toJson(rows.get(0)));
    }
}
