/*
 * Delegates the OFD-device check for an equipment type to EquipmentConstant, which holds the set
 * of such types.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.constant.EquipmentConstant;

/**
 * 开票设备
 */
public class DeviceHelper {

    private DeviceHelper() {
    }

    /**
     * 开具来源（设备类型）是否开具OFD版式文件的设备
     */
    public static boolean isOfdDevice(String equipmentType) {
        return EquipmentConstant.isOfdDevice(equipmentType);
    }
}
