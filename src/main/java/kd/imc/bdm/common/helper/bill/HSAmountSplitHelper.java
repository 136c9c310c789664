/*
 * Loads an org's tax-inclusive amount split config with only the split rule, fixed-price,
 * quantity-digit and tax-adjust fields; other fields are absent from the result.
 */
package kd.imc.bdm.common.helper.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 含税金额拆分配置（bdm_hsamount_split_config），每个组织一条
 */
public class HSAmountSplitHelper {

    /**
     * 组织的含税金额拆分配置，未配置时返回null
     */
    public static DynamicObject getHSAmountSplitConfigDynamicObject(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_hsamount_split_config",
                "splitrule,splitpricefixednum,numberdigit,numberdigitrule,adjusttax",
                new QFilter("org", "=", orgId).toArray());
    }
}
