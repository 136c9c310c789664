/*
 * Looks up the equipment type of a tax-control device by its equipment number in
 * bdm_tax_equipment.
 */
package kd.imc.sim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税控设备
 */
public class DeviceUtil {

    /**
     * 按设备编号（机器编号）查税控设备（bdm_tax_equipment）的设备类型，查不到时返回空串
     */
    public static String getDevType(String equipmentNo) {
        // A blank number skips the query entirely.
        if (StringUtils.isBlank(equipmentNo)) {
            return "";
        }
        DynamicObject equipment = QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmenttype",
                new QFilter("equipmentno", "=", equipmentNo).toArray());
        return equipment == null ? "" : equipment.getString("equipmenttype");
    }
}
