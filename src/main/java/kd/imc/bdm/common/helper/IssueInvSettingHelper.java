/*
 * Returns an org's invoice-issuing setting, loading only org and fieldtolong. When no stored row
 * exists it falls back to a default whose fieldtolong is the hint option, so callers always get a
 * non-null object.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;

/**
 * 开票设置（bdm_issue_inv_setting），每个组织一条
 */
public class IssueInvSettingHelper {

    private static final String ISSUE_INV_SETTING = "bdm_issue_inv_setting";

    /**
     * 组织的开票设置，组织未配置时取默认设置
     */
    public static DynamicObject getIssueInvSetting(Long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(ISSUE_INV_SETTING, "org,fieldtolong",
                new QFilter("org", "=", orgId).toArray());
        return setting == null ? getDefaultIssueInvSetting(orgId) : setting;
    }

    /**
     * 默认开票设置：字段超长时提示
     */
    public static DynamicObject getDefaultIssueInvSetting(Long orgId) {
        // The default is built in memory only; nothing is saved by this method.
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject(ISSUE_INV_SETTING);
        setting.set("org", orgId);
        setting.set("fieldtolong", BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue());
        return setting;
    }
}
