/*
 * Looks up the id of an org's merge rule marked as default.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 拆分合并方案相关
 */
public class SchemeHelper {

    /**
     * 组织的默认合并规则（bdm_merge_rule_strategy中标记为默认的一条）的主键，没有时为0
     */
    public static Object getDefaultMergeRuleByOrg(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and("isdefault", "=", Boolean.TRUE);
        DynamicObject rule = QueryServiceHelper.queryOne("bdm_merge_rule_strategy", "id", filter.toArray());
        // Either branch yields a Long boxed as Object.
        return rule == null ? 0L : rule.getLong("id");
    }
}
