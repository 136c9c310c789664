/*
 * Resolves the drawer, payee and reviewer names for an invoice from an organization's strategy.
 * getOrgStrategy picks the first strategy row of the org, by ascending priority, whose filter tag
 * is blank; otherwise it uses a default that prefers bill values. Each role then goes through
 * getValue, which chooses among the appointed name, the current user, the tax equipment record and
 * the bill value. The equipment record is passed from drawer to payee to reviewer in a one-element
 * array, so it is loaded at most once when the device number matches.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 开票人策略（bdm_drawer_strategy）：决定开票人、收款人、复核人取值。
 * 取值方式：1 取单据上的值（为空时取税控设备上的值），2 取税控设备上的值（为空时取单据上的值），
 * 3 取策略中指定的人员，4 取当前用户
 */
public class DrawerStrategyHelper {

    private static final String DRAWER_STRATEGY = "bdm_drawer_strategy";

    private static final String TYPE_BILL = "1";
    private static final String TYPE_DEVICE = "2";
    private static final String TYPE_APPOINT = "3";
    private static final String TYPE_CURRENT_USER = "4";

    /**
     * 原始单据的开票人、收款人、复核人：使用组织下无条件的策略，没有时用默认策略
     */
    public static DrawerInfo getOriginalBillDrawerStrategy(Object jqbh, DynamicObject originalBill) {
        // Uses the bill's orgid, and takes jqbh from the argument unless that is blank, in which
        // case the bill's own value is used.
        return getDrawerInfoNonOriginalBill(originalBill.getString("drawer"), originalBill.getString("payee"),
                originalBill.getString("reviewer"), getOrgId(originalBill), getJqbh(jqbh, originalBill));
    }

    /**
     * 非原始单据（手工开票等）的开票人、收款人、复核人
     */
    public static DrawerInfo getDrawerInfoNonOriginalBill(String drawer, String payee, String reviewer, Long orgId, Object jqbh) {
        // The strategy is read once and shared by all three roles.
        DrawerStrategyDTO strategy = getOrgStrategy(orgId);
        DrawerInfo drawerInfo = new DrawerInfo();
        DynamicObject device = dealDrawer(orgId, jqbh, drawer, drawerInfo, strategy);
        device = dealPayee(orgId, jqbh, payee, drawerInfo, device, strategy);
        dealReviewer(orgId, jqbh, reviewer, drawerInfo, device, strategy);
        return drawerInfo;
    }

    /**
     * 乐企红字确认单的开票人：乐企不使用税控设备，按组织策略取值，取不到时为当前用户
     */
    public static DrawerInfo getLeQiRedDrawerInfo(Long orgId) {
        DrawerInfo drawerInfo = new DrawerInfo();
        // There is no device number and no bill value here. Types 1 and 2 therefore give an empty
        // string and fall back to the current user below, and type 3 gives the appointed name,
        // which falls back the same way if blank.
        dealDrawer(orgId, null, null, drawerInfo, getOrgStrategy(orgId));
        if (StringUtils.isBlank(drawerInfo.getDrawer())) {
            drawerInfo.setDrawer(RequestContext.get().getUserName());
        }
        return drawerInfo;
    }

    public static Long getOrgId(DynamicObject bill) {
        return DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
    }

    /**
     * 传入的设备编号为空时取单据上的设备编号
     */
    public static Object getJqbh(Object jqbh, DynamicObject bill) {
        // A null, empty or whitespace-only argument falls back to the bill's jqbh field.
        if (jqbh == null || StringUtils.isBlank(jqbh.toString())) {
            return bill.getString("jqbh");
        }
        return jqbh;
    }

    /**
     * 组织下的开票人策略，按优先级排序
     */
    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        // Sorted by priority ascending, so the first matching row wins in getOrgStrategy.
        return BusinessDataServiceHelper.load(DRAWER_STRATEGY,
                "org,filter_tag,priority,drawertype,drawer,payeetype,payee,reviewertype,reviewer",
                new QFilter("org", "=", orgId).toArray(), "priority asc");
    }

    /**
     * 默认策略：三者都取单据上的值
     */
    public static DrawerStrategyDTO getDefaultStrategy() {
        DrawerStrategyDTO strategy = new DrawerStrategyDTO();
        strategy.setDrawerType(TYPE_BILL);
        strategy.setPayeeType(TYPE_BILL);
        strategy.setReviewerType(TYPE_BILL);
        return strategy;
    }

    /**
     * 按配置的策略生成
     */
    public static DrawerStrategyDTO getSpecialStrategy(DynamicObject drawerConfig) {
        DrawerStrategyDTO strategy = new DrawerStrategyDTO();
        strategy.setDrawerType(drawerConfig.getString("drawertype"));
        strategy.setDrawer(drawerConfig.getString("drawer"));
        strategy.setPayeeType(drawerConfig.getString("payeetype"));
        strategy.setPayee(drawerConfig.getString("payee"));
        strategy.setReviewerType(drawerConfig.getString("reviewertype"));
        strategy.setReviewer(drawerConfig.getString("reviewer"));
        return strategy;
    }

    /**
     * 处理开票人
     *
     * @return 已加载的税控设备（未用到设备时为null），供收款人、复核人复用
     */
    public static DynamicObject dealDrawer(Long orgId, Object jqbh, String billDrawer, DrawerInfo drawerInfo, DrawerStrategyDTO strategy) {
        // One-element holder that getValue fills when it loads the device, so the loaded record
        // can be returned for the next role.
        DynamicObject[] device = new DynamicObject[1];
        drawerInfo.setDrawer(getValue(jqbh, strategy.getDrawerType(), strategy.getDrawer(), billDrawer, "drawer", device));
        return device[0];
    }

    /**
     * 处理收款人
     */
    public static DynamicObject dealPayee(Long orgId, Object jqbh, String billPayee, DrawerInfo drawerInfo, DynamicObject device, DrawerStrategyDTO strategy) {
        // Starts from the device loaded for the drawer, so the payee does not cause a second load;
        // a null device is loaded here on demand.
        DynamicObject[] loaded = new DynamicObject[]{device};
        drawerInfo.setPayee(getValue(jqbh, strategy.getPayeeType(), strategy.getPayee(), billPayee, "payee", loaded));
        return loaded[0];
    }

    /**
     * 处理复核人
     */
    public static void dealReviewer(Long orgId, Object jqbh, String billReviewer, DrawerInfo drawerInfo, DynamicObject device, DrawerStrategyDTO strategy) {
        DynamicObject[] loaded = new DynamicObject[]{device};
        drawerInfo.setReviewer(getValue(jqbh, strategy.getReviewerType(), strategy.getReviewer(), billReviewer, "reviewer", loaded));
    }

    private static DrawerStrategyDTO getOrgStrategy(Long orgId) {
        for (DynamicObject config : queryDrawerStrategyByOrg(orgId)) {
            // Only rows with a blank filter tag apply here; rows that carry a tag are skipped.
            if (StringUtils.isBlank(config.getString("filter_tag"))) {
                return getSpecialStrategy(config);
            }
        }
        return getDefaultStrategy();
    }

    private static String getValue(Object jqbh, String type, String appointValue, String billValue,
                                   String deviceField, DynamicObject[] device) {
        // Type 3 returns the configured name as is, even when it is blank.
        if (TYPE_APPOINT.equals(type)) {
            return appointValue;
        }
        if (TYPE_CURRENT_USER.equals(type)) {
            return RequestContext.get().getUserName();
        }
        // Type 2 prefers the device value and falls back to the bill value, with null turned into
        // an empty string.
        if (TYPE_DEVICE.equals(type)) {
            String value = getDeviceValue(jqbh, deviceField, device);
            return StringUtils.isBlank(value) ? StringUtils.defaultString(billValue) : value;
        }
        // Any other type, including null or an unknown code, behaves as type 1: the bill value
        // first, otherwise the device value. For example, a blank bill drawer with device drawer X
        // gives X.
        if (StringUtils.isNotBlank(billValue)) {
            return billValue;
        }
        return getDeviceValue(jqbh, deviceField, device);
    }

    private static String getDeviceValue(Object jqbh, String field, DynamicObject[] device) {
        // The equipment is loaded by device number only on first need; a blank number returns an
        // empty string without a query.
        if (device[0] == null) {
            if (jqbh == null || StringUtils.isBlank(jqbh.toString())) {
                return "";
            }
            device[0] = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmentno,drawer,payee,reviewer",
                    new QFilter("equipmentno", "=", jqbh.toString()).toArray());
            // A device that is not found leaves the holder null, so a later role queries again.
            if (device[0] == null) {
                return "";
            }
        }
        // The field is drawer, payee or reviewer on the equipment record.
        return device[0].getString(field);
    }
}
