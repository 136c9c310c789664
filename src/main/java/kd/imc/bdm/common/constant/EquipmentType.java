/*
 * Describes invoicing equipment by string type codes. The static block fills a code-to-name map
 * once, at class load. taxDiff01Set marks the codes whose per-line tax difference may be at most
 * 0.01. isLyServer tests codes against the private hosted-server set.
 */
package kd.imc.bdm.common.constant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 开票设备类型
 */
public class EquipmentType {

    /** 设备类型编码 -> 名称 */
    public static final Map<String, String> EQUIPMENT_MAP = new HashMap<>();

    /** 单行税额尾差允许0.01的设备（税控盘类），其余为0.06 */
    public static final Set<String> taxDiff01Set = new HashSet<>(Arrays.asList("0", "4", "8", "9"));

    /** 联云托管设备 */
    private static final Set<String> LY_SERVER = new HashSet<>(Arrays.asList("9", "10", "11"));

    static {
        // Names are listed for codes 0 to 4 and 6 to 11; a get on any code without an entry, such
        // as "5", returns null.
        EQUIPMENT_MAP.put("0", "税控盘");
        EQUIPMENT_MAP.put("1", "税务UKey");
        EQUIPMENT_MAP.put("2", "金税盘");
        EQUIPMENT_MAP.put("3", "金税盘服务器");
        EQUIPMENT_MAP.put("4", "主机模式税控盘");
        EQUIPMENT_MAP.put("6", "主机模式金税盘");
        EQUIPMENT_MAP.put("7", "主机模式税务UKey");
        EQUIPMENT_MAP.put("8", "百望税控服务器");
        EQUIPMENT_MAP.put("9", "联云托管税控盘");
        EQUIPMENT_MAP.put("10", "联云托管金税盘");
        EQUIPMENT_MAP.put("11", "联云托管税务UKey");
    }

    /**
     * True only for the exact strings "9", "10" and "11"; null returns false.
     */
    public static boolean isLyServer(String equipmentType) {
        return LY_SERVER.contains(equipmentType);
    }
}
