/*
 * Turns single objects, lists and arrays into one array before calling the platform save or update
 * service, so every overload ends in the array method and its empty-input guard. saveOperate
 * instead runs the full "save" operation, including operation validation, and returns its result.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票云保存入口：统一把单个对象、数组、集合转为数组后交给平台保存服务
 */
public class ImcSaveServiceHelper {

    public static void save(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }

    public static void save(List<DynamicObject> objs) {
        // The list itself must not be null; an empty list becomes an empty array, which the array
        // overload skips.
        save(objs.toArray(new DynamicObject[0]));
    }

    public static void save(DynamicObject[] objs) {
        // Returning here means the platform service is never called with nothing to save.
        if (objs == null || objs.length == 0) {
            return;
        }
        SaveServiceHelper.save(objs);
    }

    public static void update(DynamicObject obj) {
        update(new DynamicObject[]{obj});
    }

    public static void update(List<DynamicObject> objs) {
        update(objs.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        SaveServiceHelper.update(objs);
    }

    /**
     * 走保存操作（含操作校验），未传操作参数时使用默认参数
     */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, objs,
                option == null ? OperateOption.create() : option);
    }
}
