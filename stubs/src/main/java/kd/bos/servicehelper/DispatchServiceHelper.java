// Stand-in for the Kingdee Cosmic platform (kd.bos): calls a named micro-service of an app (here: the class of that name in kd.<cloud>.<app>), in memory, members this app calls only.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

import kd.bos.host.ServiceInvoker;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Class<?> cls = ServiceInvoker.findClass("kd." + cloudId + "." + appId, serviceName);
        Method method = ServiceInvoker.findMethod(cls, methodName, params.length);
        return ServiceInvoker.invoke(cls, method, params);
    }
}
