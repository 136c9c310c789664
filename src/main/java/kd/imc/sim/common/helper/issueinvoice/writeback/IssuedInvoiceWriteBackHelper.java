/*
 * Issuing and voiding both go through writeBack. It loads the relation rows keyed by the invoice,
 * groups them by source item, loads each source bill once and adds the signed quantities to the
 * matching items. All bills are then saved in one update. The issue path marks and saves the
 * invoice afterwards; InvalidInvoiceWriteBackHelper drives the void path with sign -1.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 发票开具成功后，按单据与发票的关联关系（sim_bill_inv_relation）把开具的金额、税额、数量回写到原始单据明细的已开字段
 */
public class IssuedInvoiceWriteBackHelper {

    private static final String BILL = "sim_original_bill";

    private static final String BILL_ITEM = "sim_original_bill_item";

    private IssuedInvoiceWriteBackHelper() {
    }

    /**
     * 回写后开票回写状态（issuewritebackstatus）置为 1 已回写并保存，再次调用时不再回写
     */
    public static void writeBackIssueAmount2OriginBill(DynamicObject invoice) {
        // The status is set and saved only when writeBack reports a write, so an invoice with no
        // relations keeps its current status.
        if (writeBack(invoice, BigDecimal.ONE)) {
            invoice.set("issuewritebackstatus", "1");
            ImcSaveServiceHelper.update(invoice);
        }
    }

    /**
     * 按关联关系把发票的金额、税额、数量乘以 sign（1 开具加回，-1 作废减回）计入原始单据明细的已开字段
     *
     * @return 已回写（发票有关联的单据，开具加回时开票回写状态不是 1 已回写）
     */
    static boolean writeBack(DynamicObject invoice, BigDecimal sign) {
        // tbillid holds the invoice key; sbillid and sdetailid name the source bill and source
        // item each row came from.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,sdetailid,amount,tax,num",
                new QFilter("tbillid", "=", invoice.getPkValue()).toArray());
        // Because && binds tighter than ||, the status check applies only when the sign is
        // positive. A second issue call therefore stops here instead of adding the amounts twice.
        if (relations.length == 0 || sign.signum() > 0 && "1".equals(invoice.getString("issuewritebackstatus"))) {
            return false;
        }
        Set<Object> billIds = new HashSet<>();
        // Several relation rows can point at the same item, and each row is applied in turn.
        Map<Long, List<DynamicObject>> relationsByItem = new HashMap<>();
        for (DynamicObject relation : relations) {
            billIds.add(relation.getLong("sbillid"));
            relationsByItem.computeIfAbsent(relation.getLong("sdetailid"), k -> new ArrayList<>()).add(relation);
        }
        // The set removes duplicate bill ids, so each bill is loaded and saved once even when many
        // rows reference it.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(BILL));
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection(BILL_ITEM)) {
                List<DynamicObject> itemRelations = relationsByItem.get(item.getLong("id"));
                // Items without relation rows keep their issued figures unchanged.
                if (itemRelations == null) {
                    continue;
                }
                for (DynamicObject relation : itemRelations) {
                    BigDecimal amount = relation.getBigDecimal("amount").multiply(sign);
                    BigDecimal tax = relation.getBigDecimal("tax").multiply(sign);
                    item.set("issuedamount", item.getBigDecimal("issuedamount").add(amount));
                    item.set("issuedtax", item.getBigDecimal("issuedtax").add(tax));
                    item.set("issuednum", item.getBigDecimal("issuednum").add(relation.getBigDecimal("num").multiply(sign)));
                    // The total adds the already-signed amount and tax. For example, voiding a row
                    // with amount 100 and tax 13 lowers issuedamount by 100, issuedtax by 13 and
                    // the total by 113.
                    item.set("issuedtotaltaxamount", item.getBigDecimal("issuedtotaltaxamount").add(amount).add(tax));
                }
            }
        }
        // Every loaded bill is saved, including any where no item matched.
        ImcSaveServiceHelper.update(bills);
        return true;
    }
}
