/*
 * Builds invoice lookup filters and loads the records generated from source bills by reading the
 * sim_bill_inv_relation link table. The link lookup runs in two stages: target ids are first
 * grouped by the target entity name stored on each link row, then each group is loaded by primary
 * key using that entity's metadata.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票查询
 */
public class InvoiceQueryUtil {

    private InvoiceQueryUtil() {
    }

    /**
     * 按发票号码（及代码，代码为空时只按号码）查发票
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        // Same filter as InvoiceUtils.getInvoiceFilter: a blank invoice code means matching on
        // invoice number only.
        return InvoiceUtils.getInvoiceFilter(invoiceCode, invoiceNo);
    }

    /**
     * 按单据与票据的关联关系（sim_bill_inv_relation）查单据生成的发票、红字信息表等票据
     *
     * @param billIds 原始单据主键
     */
    public static List<DynamicObject> getInvoiceByRelationTableSBillId(List<Long> billIds) {
        List<DynamicObject> result = new ArrayList<>();
        // null or empty input returns an empty mutable list without querying.
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,tbillid,ttable",
                new QFilter("sbillid", "in", billIds).and("isdelete", "!=", "Y").toArray());
        // LinkedHashMap keeps target entities in first-seen order, so the result comes grouped by
        // entity in that order.
        Map<String, List<Object>> targetIds = new LinkedHashMap<>();
        for (DynamicObject relation : relations) {
            List<Object> ids = targetIds.computeIfAbsent(relation.getString("ttable"), k -> new ArrayList<>());
            // Two bills linked to the same target add its id once, so it is loaded and returned
            // once.
            if (!ids.contains(relation.get("tbillid"))) {
                ids.add(relation.get("tbillid"));
            }
        }
        for (Map.Entry<String, List<Object>> entry : targetIds.entrySet()) {
            // Each distinct ttable value is used as an entity name for metadata, giving one load
            // per target entity.
            for (DynamicObject target : BusinessDataServiceHelper.load(entry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(entry.getKey()))) {
                result.add(target);
            }
        }
        return result;
    }
}
