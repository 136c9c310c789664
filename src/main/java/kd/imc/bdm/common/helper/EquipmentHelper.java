/*
 * Answers questions about invoicing equipment: the type for a device number, whether a type is
 * reached through the local component, whether a device answers the component, and whether a
 * seller may issue with it. The online check sends an inventory query through
 * ComponentServiceHelper and looks only at whether that call throws. The enable checks look up the
 * equipment by device number and seller tax number.
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.sim.common.utils.DeviceUtil;

/**
 * 开票设备（bdm_tax_equipment）：设备类型、启用状态、组件设备是否在线
 */
public class EquipmentHelper {

    /** 经本地开票组件开票的设备：税控盘、税务UKey、金税盘 */
    private static final Set<String> COMPONENT_DEVICES = new HashSet<>(Arrays.asList("0", "1", "2"));

    /** 设备启用状态：禁用 */
    private static final String DISABLE = "0";

    private EquipmentHelper() {
    }

    /**
     * 按设备编号（机器编号）取设备类型，查不到时返回空串
     */
    public static String getEquipmentTypeByNo(String equipmentNo) {
        return DeviceUtil.getDevType(equipmentNo);
    }

    /**
     * 是否组件设备（税控盘、税务UKey、金税盘）
     */
    public static boolean isComponentDevice(String equipmentType) {
        // Only the type codes 0, 1 and 2 match; null or any other code returns false.
        return COMPONENT_DEVICES.contains(equipmentType);
    }

    /**
     * 组件设备是否在线：开票组件对税盘的库存查询有应答（未指定发票种类时组件答以无此种发票，也是在线）
     */
    public static boolean isDevOnline(String equipmentNo) {
        // The answer content is ignored; any reply that does not raise MsgException counts as
        // online.
        ComponentRequest request = new ComponentRequest(ComponentInterfaceTypeEnum.GETINVOICEINFO.getCzlx(), null, null, "");
        try {
            ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(equipmentNo), JSON.toJSONString(request));
            return true;
        } catch (MsgException e) {
            // Only MsgException is mapped to offline; other runtime exceptions propagate to the
            // caller.
            return false;
        }
    }

    /**
     * 销方税号下该设备编号的设备已授权且未禁用
     */
    public static boolean isEnable(Object sellerTaxNo, Object equipmentNo) {
        // A null seller, or a null or blank device number, counts as not enabled.
        if (sellerTaxNo == null || equipmentNo == null || StringUtils.isBlank(equipmentNo.toString())) {
            return false;
        }
        DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(equipmentNo.toString(), sellerTaxNo.toString());
        // Any enable value other than 0, including null, counts as enabled.
        return equipment != null && !DISABLE.equals(equipment.getString("enable"));
    }

    /**
     * 销方税号与机器编号的组合不可开具：机器编号不为空，且该销方下没有已授权、启用的此设备
     */
    public static boolean isDisableJQBH(Object sellerTaxNo, Object jqbh) {
        // A null or blank jqbh is never reported as disabled, so bills without a device pass this
        // check.
        return jqbh != null && StringUtils.isNotBlank(jqbh.toString()) && !isEnable(sellerTaxNo, jqbh);
    }
}
