/*
 * Checks by tax number whether an enterprise record exists with issue channel lqpt, returning
 * false for a blank tax number without querying.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 企业信息（bdm_enterprise_baseinfo，编码为税号）
 */
public class EnterpriseHelper {

    /**
     * 税号对应企业是否走乐企开票渠道
     */
    public static boolean isLqptChannel(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        QFilter filter = new QFilter("number", "=", taxNo).and("issuechannel", "=", "lqpt");
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo", filter.toArray());
    }
}
