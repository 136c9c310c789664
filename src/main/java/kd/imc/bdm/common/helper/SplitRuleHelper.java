/*
 * Reads invoice split rules for an org: either one full rule by org and number, or a light list of
 * number and name for every rule in the org.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 发票拆分规则（bdm_split_rule）查询
 */
public class SplitRuleHelper {

    private static final String SPLIT_RULE = "bdm_split_rule";

    /**
     * 按组织和规则编码取拆分规则，不存在时返回null
     */
    public static DynamicObject getRuleByCode(Long orgId, String ruleCode) {
        QFilter filter = new QFilter("org", "=", orgId).and("number", "=", ruleCode);
        // Loads every property of the rule, unlike the by-org query, which returns only number and
        // name.
        return BusinessDataServiceHelper.loadSingle(SPLIT_RULE,
                PropertieUtil.getAllPropertiesSplitByComma(SPLIT_RULE), filter.toArray());
    }

    /**
     * 组织下全部拆分规则的编码和名称
     */
    public static DynamicObjectCollection getRuleByOrg(Long orgId) {
        return QueryServiceHelper.query(SPLIT_RULE, "number,name",
                new QFilter("org", "=", orgId).toArray());
    }
}
