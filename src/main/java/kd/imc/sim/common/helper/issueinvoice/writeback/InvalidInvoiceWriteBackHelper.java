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
 * 发票作废后，按单据与发票的关联关系（sim_bill_inv_relation）从原始单据明细的已开字段中减回作废发票开具的金额、税额、数量
 * （IssuedInvoiceWriteBackHelper 的反向），并把发票的作废回写状态（abolishwritebackstatus：2 待回写）置为 1 已回写
 */
public class InvalidInvoiceWriteBackHelper {

    private static final String BILL = "sim_original_bill";

    private static final String BILL_ITEM = "sim_original_bill_item";

    private InvalidInvoiceWriteBackHelper() {
    }

    /**
     * 回写原始单据；发票的状态由调用方保存
     */
    public static void writeBack2OriginBillByInvalid(DynamicObject invoice) {
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,sdetailid,amount,tax,num",
                new QFilter("tbillid", "=", invoice.getPkValue()).toArray());
        if (relations.length > 0) {
            Set<Object> billIds = new HashSet<>();
            Map<Long, List<DynamicObject>> relationsByItem = new HashMap<>();
            for (DynamicObject relation : relations) {
                billIds.add(relation.getLong("sbillid"));
                relationsByItem.computeIfAbsent(relation.getLong("sdetailid"), k -> new ArrayList<>()).add(relation);
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(BILL));
            for (DynamicObject bill : bills) {
                for (DynamicObject item : bill.getDynamicObjectCollection(BILL_ITEM)) {
                    List<DynamicObject> itemRelations = relationsByItem.get(item.getLong("id"));
                    if (itemRelations == null) {
                        continue;
                    }
                    for (DynamicObject relation : itemRelations) {
                        BigDecimal amount = relation.getBigDecimal("amount");
                        BigDecimal tax = relation.getBigDecimal("tax");
                        item.set("issuedamount", item.getBigDecimal("issuedamount").subtract(amount));
                        item.set("issuedtax", item.getBigDecimal("issuedtax").subtract(tax));
                        item.set("issuednum", item.getBigDecimal("issuednum").subtract(relation.getBigDecimal("num")));
                        item.set("issuedtotaltaxamount", item.getBigDecimal("issuedtotaltaxamount").subtract(amount).subtract(tax));
                    }
                }
            }
            ImcSaveServiceHelper.update(bills);
        }
        invoice.set("abolishwritebackstatus", "1");
    }
}
