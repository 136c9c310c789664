/*
 * Finds the ids of the tax orgs whose enterprise info carries a given taxpayer number; the method
 * is an instance method.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织（bdm_org）：组织与企业信息（纳税人识别号）的对应
 */
public class OrgHelper {

    /** 纳税人识别号对应的组织 */
    public List<Long> getOrgIdsByTaxNo(String taxNo) {
        // An unmatched number yields an empty list, never null.
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo).toArray())) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
