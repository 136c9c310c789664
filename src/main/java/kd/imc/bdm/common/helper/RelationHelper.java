/*
 * Resolves invoices from bill-invoice relation rows and works out the system source of a red
 * invoice issued from a buyer-downloaded red info sheet. The source lookup falls through three
 * steps. The invoice's infocode finds the red info record, whose own system source is used if
 * present. Otherwise the source of the blue invoice named by that record's original code and
 * number is used.
 */
package kd.imc.bdm.common.helper;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 单据与发票关联关系（sim_bill_inv_relation）相关
 */
public class RelationHelper {

    /**
     * 按关联关系的目标单据id加载发票
     */
    public static DynamicObject[] loadInvoiceByRelation(DynamicObject[] relations) {
        // A set removes duplicate target ids when several relations point at the same invoice.
        Set<Object> invoiceIds = new HashSet<>(relations.length);
        for (DynamicObject relation : relations) {
            invoiceIds.add(relation.get("tbillid"));
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                new QFilter("id", "in", invoiceIds.toArray()).toArray());
    }

    /**
     * 购方申请下载的红字信息表开出的红票：系统来源取红字信息表的系统来源，
     * 红字信息表也没有时取其原蓝票的系统来源
     */
    public static String getSystemSourceFromBuyerDownloadRedInfo(DynamicObject invoice) {
        String infoCode = invoice.getString("infocode");
        if (StringUtils.isBlank(infoCode)) {
            // Every miss along the chain returns an empty string rather than null.
            return "";
        }
        DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info",
                "systemsource,originalinvoicecode,originalinvoiceno", new QFilter("infocode", "=", infoCode).toArray());
        if (redInfo == null) {
            return "";
        }
        if (StringUtils.isNotBlank(redInfo.getString("systemsource"))) {
            return redInfo.getString("systemsource");
        }
        // The blue invoice must match on both code and number.
        QFilter blueFilter = new QFilter("invoicecode", "=", redInfo.getString("originalinvoicecode"))
                .and("invoiceno", "=", redInfo.getString("originalinvoiceno"));
        DynamicObject blueInvoice = QueryServiceHelper.queryOne("sim_vatinvoice", "systemsource", blueFilter.toArray());
        return blueInvoice == null ? "" : blueInvoice.getString("systemsource");
    }
}
