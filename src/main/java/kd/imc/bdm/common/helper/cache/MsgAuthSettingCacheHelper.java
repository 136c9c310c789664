/*
 * Reads an org's receiver-contact check option checkphone and turns it into a yes/no for
 * phone-format checking. Only the value 2 turns the check off; a missing row or empty value falls
 * back to the DEFAULT code.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;

/**
 * 收票人联系方式校验设置（bdm_msg_auth_setting，每个组织一条）：
 * checkphone 0 默认（邮箱或手机号必填，并校验手机号格式），1 非必填但校验手机号格式，2 不校验
 */
public class MsgAuthSettingCacheHelper {

    private static final String SETTING = "bdm_msg_auth_setting";

    private static final String NOT_CHECK = "2";

    private MsgAuthSettingCacheHelper() {
    }

    /** 组织的收票人联系方式校验配置，未设置时为默认 */
    public static String getCacheCheckPhoneByOrgId(Long orgId) {
        DynamicObject setting = QueryServiceHelper.queryOne(SETTING, "checkphone", new QFilter("org", "=", orgId).toArray());
        return setting == null || setting.getString("checkphone").isEmpty()
                ? CheckPhoneEnum.DEFAULT.getCode() : setting.getString("checkphone");
    }

    /** 是否校验收票人手机号格式 */
    public static boolean isCheckPhone(Long orgId) {
        // Values 0 and 1 both give true.
        return !NOT_CHECK.equals(getCacheCheckPhoneByOrgId(orgId));
    }
}
