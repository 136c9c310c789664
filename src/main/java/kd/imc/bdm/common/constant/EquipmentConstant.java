/*
 * Tells whether an equipment type code is one of the types whose invoices get OFD layout files.
 */
package kd.imc.bdm.common.constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 开票设备常量
 */
public class EquipmentConstant {

    /** 开具OFD版式文件的设备（税务UKey类） */
    private static final Set<String> OFD_DEVICES = new HashSet<>(Arrays.asList("1", "7", "11"));

    /**
     * Matches the code string exactly and is case-sensitive; null or an unlisted code returns
     * false.
     */
    public static boolean isOfdDevice(String equipmentType) {
        return OFD_DEVICES.contains(equipmentType);
    }
}
