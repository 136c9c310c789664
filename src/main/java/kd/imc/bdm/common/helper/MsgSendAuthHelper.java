/*
 * Tells whether an org has invoice SMS sending enabled by reading the msgsend flag from its
 * contact setting row.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票短信服务授权：组织在收票人联系方式设置（bdm_msg_auth_setting）中开启短信发送
 */
public class MsgSendAuthHelper {

    private MsgSendAuthHelper() {
    }

    /** 组织是否开启发票短信服务 */
    public static boolean msgSendAuthByOrgId(long orgId) {
        DynamicObject setting = QueryServiceHelper.queryOne("bdm_msg_auth_setting", "msgsend", new QFilter("org", "=", orgId).toArray());
        // A missing setting row counts as disabled.
        return setting != null && setting.getBoolean("msgsend");
    }
}
