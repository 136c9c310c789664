/*
 * Looks up tax equipment rows for a company by its tax number and fills the equipment and terminal
 * drop-downs on a form. Every query goes through loadEquipments, which loads all fields and adds
 * the authstatus = 1 condition. Equipment of type code 8 has one row per terminal number under a
 * single equipment number, so list queries can repeat an equipment number. getBindDevList
 * collapses those repeats by key, and the terminal list drops duplicates. initEquipmentAndTerminal
 * chains the steps: choose the device, store it in the page cache, then fill terminals only for
 * type 8.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税控设备 bdm_tax_equipment：按企业（epinfo.number 纳税人识别号）绑定，
 * 已授权（authstatus=1）的设备可用；百望服务器（equipmenttype=8）每个分机号（terminalno）一行
 */
public class EquipmentUtil {

    private static final String EQUIPMENT = "bdm_tax_equipment";

    /** 百望服务器 */
    private static final String BW_SERVER = "8";

    /** 页面缓存：当前设备编号 */
    private static final String PAGE_CACHE_EQUIPMENT = "pageCacheEquipment";

    private EquipmentUtil() {
    }

    private static DynamicObject[] loadEquipments(QFilter filter) {
        // The authorization condition is added to every filter, so an unauthorized device is never
        // returned by any method here.
        return BusinessDataServiceHelper.load(EQUIPMENT, PropertieUtil.getAllPropertiesSplitByComma(EQUIPMENT),
                filter.and("authstatus", "=", "1").toArray());
    }

    /**
     * 企业下指定设备编号的全部设备行（百望服务器每个分机号一行）
     */
    public static DynamicObject[] getEquipmentListByDevNo(String devNo, String taxNo) {
        return loadEquipments(new QFilter("equipmentno", "=", devNo).and("epinfo.number", "=", taxNo));
    }

    public static DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        DynamicObject[] equipments = getEquipmentListByDevNo(devNo, taxNo);
        // Returns whichever row the load gives first. For type 8 that is one of its terminal rows.
        return equipments.length == 0 ? null : equipments[0];
    }

    /**
     * 设备（分机号不为空时取该分机号的设备行）
     */
    public static DynamicObject getCommonEquipment(String devNo, String taxNo, String terminalNo) {
        QFilter filter = new QFilter("equipmentno", "=", devNo).and("epinfo.number", "=", taxNo);
        // A null or empty terminal number adds no terminal condition.
        if (terminalNo != null && !terminalNo.isEmpty()) {
            filter.and("terminalno", "=", terminalNo);
        }
        DynamicObject[] equipments = loadEquipments(filter);
        return equipments.length == 0 ? null : equipments[0];
    }

    /**
     * 设备启用的分机号
     */
    public static List<String> getTerminanMapListByDevNo(String devNo, String taxNo) {
        List<String> terminals = new ArrayList<>();
        for (DynamicObject equipment : getEquipmentListByDevNo(devNo, taxNo)) {
            String terminalNo = equipment.getString("terminalno");
            // Keeps only rows whose terminalstatus is "1" and whose terminal number is not empty,
            // in first-seen order and without duplicates.
            if ("1".equals(equipment.getString("terminalstatus")) && !terminalNo.isEmpty() && !terminals.contains(terminalNo)) {
                terminals.add(terminalNo);
            }
        }
        return terminals;
    }

    /**
     * 组织绑定的设备
     */
    public static DynamicObject getDevByCode(long orgId, String devNo) {
        // Resolves the organization, then its epinfo enterprise, then that enterprise's number,
        // then the device. A missing organization, enterprise or device all end in the same
        // localized exception naming devNo.
        DynamicObject org = TaxUtils.getOrgDynamicObject(orgId);
        DynamicObject epInfo = org == null ? null : org.getDynamicObject("epinfo");
        DynamicObject equipment = epInfo == null ? null : getEquipmentDynamicObjectByDevNo(devNo, epInfo.getString("number"));
        if (equipment == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票设备%s不存在或未授权", "EquipmentUtil_0", "imc-bdm-common"), devNo));
        }
        return equipment;
    }

    /**
     * 组织绑定的设备：设备编号 -> 设备编号
     *
     * @param equipmentType 设备类型，为空时不限
     */
    public static Map<String, String> getBindDevList(DynamicObject org, String equipmentType) {
        Map<String, String> devMap = new LinkedHashMap<>();
        DynamicObject epInfo = org == null ? null : org.getDynamicObject("epinfo");
        if (epInfo == null) {
            return devMap;
        }
        QFilter filter = new QFilter("epinfo.number", "=", epInfo.getString("number"));
        // Only a null type removes the type condition.
        if (equipmentType != null) {
            filter.and("equipmenttype", "=", equipmentType);
        }
        for (DynamicObject equipment : loadEquipments(filter)) {
            String devNo = equipment.getString("equipmentno");
            // Keying by equipment number collapses a device's terminal rows into one option, kept
            // in first-seen order.
            devMap.put(devNo, devNo);
        }
        return devMap;
    }

    /**
     * 组织默认设备：组织上设置的默认设备，未设置取第一台绑定的设备
     */
    public static String getDefaultDevNoByOrg(long orgId) {
        DynamicObject org = TaxUtils.getOrgDynamicObject(orgId);
        if (org == null) {
            return "";
        }
        // The organization's defaultdev wins even if it is not among the bound devices. Otherwise
        // the first bound device is used, and "" is returned when there is none.
        String defaultDev = org.getString("defaultdev");
        if (defaultDev != null && !defaultDev.isEmpty()) {
            return defaultDev;
        }
        return getBindDevList(org, null).values().stream().findFirst().orElse("");
    }

    /**
     * 设备下拉框填入组织绑定的设备，并选中默认设备
     */
    public static void bindDefaultDev(AbstractFormPlugin plugin, String devKey, long orgId, String defaultDevNo) {
        ViewUtil.setDropDownViewData(plugin, devKey, getBindDevList(TaxUtils.getOrgDynamicObject(orgId), null));
        plugin.getView().getModel().setValue(devKey, defaultDevNo);
    }

    /**
     * 初始化设备、分机号下拉框；setDefault 时当前值为空或不在绑定设备中则取默认值
     */
    public static void initEquipmentAndTerminal(AbstractFormPlugin plugin, long orgId, String taxNo, String devKey,
                                                String terminalKey, boolean setDefault) {
        Map<String, String> devMap = getBindDevList(TaxUtils.getOrgDynamicObject(orgId), null);
        ViewUtil.setDropDownViewData(plugin, devKey, devMap);
        Object devValue = plugin.getView().getModel().getValue(devKey);
        String devNo = devValue == null ? "" : devValue.toString();
        // When setDefault is false, the current value is kept even if it is not bound. An empty
        // device number stops here, before the page cache or the terminal list is touched.
        if (setDefault && !devMap.containsValue(devNo)) {
            devNo = getDefaultDevNoByOrg(orgId);
            plugin.getView().getModel().setValue(devKey, devNo);
        }
        if (devNo.isEmpty()) {
            return;
        }
        plugin.getPageCache().put(PAGE_CACHE_EQUIPMENT, devNo);

        DynamicObject equipment = getEquipmentDynamicObjectByDevNo(devNo, taxNo);
        // Terminal options are built only for type 8 equipment. For any other type, the terminal
        // drop-down is left unchanged.
        if (equipment == null || !BW_SERVER.equals(equipment.getString("equipmenttype"))) {
            return;
        }
        List<String> terminals = getTerminanMapListByDevNo(devNo, taxNo);
        Map<String, String> terminalMap = new LinkedHashMap<>();
        for (String terminal : terminals) {
            terminalMap.put(terminal, terminal);
        }
        ViewUtil.setDropDownViewData(plugin, terminalKey, terminalMap);
        Object terminalValue = plugin.getView().getModel().getValue(terminalKey);
        // The rule matches the device rule. With setDefault and at least one terminal, a missing
        // or unlisted value becomes the first terminal.
        if (setDefault && !terminals.isEmpty() && (terminalValue == null || !terminals.contains(terminalValue.toString()))) {
            plugin.getView().getModel().setValue(terminalKey, terminals.get(0));
        }
    }
}
