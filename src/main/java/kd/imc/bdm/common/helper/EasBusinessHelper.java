/*
 * Decides whether an invoice may be cancelled by following the bill–invoice relation to its source
 * bills and checking each bill's system source and close status.
 */
package kd.imc.bdm.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 由金蝶 EAS 推送的开票申请单（系统来源 EAS）：EAS 关闭单据后回写关闭标记（closestatus 为 1）
 */
public class EasBusinessHelper {

    private static final String SOURCE_EAS = "EAS";

    private EasBusinessHelper() {
    }

    /**
     * 发票能否作废：发票关联的 EAS 开票申请单已关闭时不能
     */
    public static boolean billCanCancel(DynamicObject invoice) {
        Set<Long> billIds = new HashSet<>();
        // Collects the source bill ids linked to the invoice as target; an invoice with no links
        // can be cancelled.
        for (DynamicObject relation : QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "=", invoice.getPkValue()).toArray())) {
            billIds.add(relation.getLong("sbillid"));
        }
        if (billIds.isEmpty()) {
            return true;
        }
        for (DynamicObject bill : QueryServiceHelper.query("sim_original_bill", "systemsource,closestatus",
                new QFilter("id", "in", billIds).toArray())) {
            // Cancellation is blocked only when a linked bill both has the SOURCE_EAS system
            // source, in any letter case, and has closestatus 1.
            if (SOURCE_EAS.equalsIgnoreCase(bill.getString("systemsource")) && "1".equals(bill.getString("closestatus"))) {
                return false;
            }
        }
        return true;
    }
}
