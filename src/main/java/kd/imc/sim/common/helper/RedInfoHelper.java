/*
 * Helpers for red-letter information records (sim_red_info). They check the info codes quoted on a
 * bill, fill a form's original-invoice fields from a blue invoice, and build query filters and
 * apply serial numbers. They also turn an info record into a pending red invoice. The methods are
 * static and share only the entity name; lookups go through the platform query and data services,
 * and rule failures are raised as KDBizException.
 */
package kd.imc.sim.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

/**
 * 红字信息表（sim_red_info）相关
 */
public class RedInfoHelper {

    private static final String RED_INFO = "sim_red_info";

    /**
     * 校验单据上的红字信息表编号（逗号分隔）：系统中已有的信息表不能已开具红票，且原蓝票须与单据一致
     */
    public static void checkRedInfo(String infoCodes, DynamicObject bill) {
        // A blank string means the bill quotes no info codes, so nothing is queried.
        if (StringUtils.isBlank(infoCodes)) {
            return;
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
        String blueInvoiceNo = bill.getString("blueinvoiceno");
        // Each comma-separated code is looked up on its own within the bill's org, with
        // surrounding spaces trimmed. Empty pieces, such as the gap in "A,,B", are skipped.
        for (String infoCode : infoCodes.split(",")) {
            if (StringUtils.isBlank(infoCode)) {
                continue;
            }
            QFilter filter = new QFilter("infocode", "=", infoCode.trim()).and("org", "=", orgId);
            DynamicObject redInfo = QueryServiceHelper.queryOne(RED_INFO, "infocode,invoiceno,originalinvoiceno", filter.toArray());
            // Codes not found in the system pass without a check; only records that exist are
            // validated.
            if (redInfo == null) {
                continue;
            }
            // A filled invoice number on the record means a red invoice has already been issued
            // from it.
            if (StringUtils.isNotBlank(redInfo.getString("invoiceno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%s已开具红字发票，不能重复使用",
                        "RedInfoHelper_0", "imc-sim-service"), infoCode));
            }
            // The comparison only runs when both the bill and the record carry an original blue
            // number. If either is blank, the check passes.
            if (StringUtils.isNotBlank(blueInvoiceNo) && StringUtils.isNotBlank(redInfo.getString("originalinvoiceno"))
                    && !blueInvoiceNo.equals(redInfo.getString("originalinvoiceno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%1$s的原蓝票号码与单据%2$s不一致",
                        "RedInfoHelper_1", "imc-sim-service"), infoCode, bill.getString("billno")));
            }
        }
    }

    /**
     * 蓝票明细转为红字信息表明细（金额取反、折扣行合并）
     */
    public static DynamicObjectCollection convertItemsBlueToRed(DynamicObject blueInvoice) {
        // Delegates to RedInvoiceUtil, passing the blue invoice's items entry and this helper's
        // entity name.
        return RedInvoiceUtil.convertItemsBlueToRed(blueInvoice, blueInvoice.getDynamicObjectCollection("items"), RED_INFO);
    }

    /**
     * 用原蓝票填写红字信息表界面上的原发票信息
     */
    public static void fillInOriginalInvoice(AbstractFormPlugin that, DynamicObject blueInvoice) {
        // Writes through the form model field by field. The four original-* fields take the blue
        // invoice's code, number, issue time and deduction value; the seller and buyer fields copy
        // across under the same names.
        that.getView().getModel().setValue("originalinvoicecode", blueInvoice.get("invoicecode"));
        that.getView().getModel().setValue("originalinvoiceno", blueInvoice.get("invoiceno"));
        that.getView().getModel().setValue("originalissuetime", blueInvoice.get("issuetime"));
        that.getView().getModel().setValue("originaldeduction", blueInvoice.get("deduction"));
        that.getView().getModel().setValue("salername", blueInvoice.get("salername"));
        that.getView().getModel().setValue("salertaxno", blueInvoice.get("salertaxno"));
        that.getView().getModel().setValue("buyername", blueInvoice.get("buyername"));
        that.getView().getModel().setValue("buyertaxno", blueInvoice.get("buyertaxno"));
    }

    /**
     * 红字信息表申请流水号：设备编号 + 申请时间（yyMMddHHmmss）
     */
    public static String generateRedInfoSerialNo(String jqbh) {
        // A null device number gives an empty prefix. The suffix is the current time to the
        // second, so two calls with the same device in the same second return the same value.
        return StringUtils.defaultString(jqbh) + new SimpleDateFormat("yyMMddHHmmss").format(new Date());
    }

    /**
     * 单据可引用的红字信息表：同组织、同销方、同购方、同申请方
     */
    public static QFilter getRedInfoFromFilter(Object applicant, Object buyerTaxNo, long orgId, Object salesTaxNo) {
        // Org and seller tax number always filter. Buyer tax number and applicant are added only
        // when they are non-null and not blank after toString, so leaving them out widens the
        // match.
        QFilter filter = new QFilter("org", "=", orgId).and("salertaxno", "=", salesTaxNo);
        if (buyerTaxNo != null && StringUtils.isNotBlank(buyerTaxNo.toString())) {
            filter.and("buyertaxno", "=", buyerTaxNo);
        }
        if (applicant != null && StringUtils.isNotBlank(applicant.toString())) {
            filter.and("applicant", "=", applicant);
        }
        return filter;
    }

    /**
     * 申请税号对应的组织
     */
    public static Long getTaxOrgId(String taxNo) {
        DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        // Returns null, not zero, when no org is found for the tax number, so callers must check
        // before unboxing.
        return org == null ? null : org.getLong("id");
    }

    /**
     * 差额征税的发票开红字信息表时显示差额征税说明
     */
    public static void initDescribe(AbstractFormPlugin that, boolean isDeduction) {
        // Shows the deduction description control for deduction invoices and hides it otherwise.
        that.getView().setVisible(isDeduction, "deductiondescribe");
    }

    /**
     * 红字信息表生成待开红票
     */
    public static DynamicObject redInfoToInvoice(DynamicObject redInfo) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // Copies every field of the info record into the new invoice. The id is then reset to 0 so
        // the invoice does not carry the info record's primary key.
        DynamicObjectUtil.copyDynamicObject(redInfo, invoice);
        invoice.set("id", 0L);
        // The info record's org reference is turned into a long for the invoice's orgid field.
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org")));
        // Marks the invoice as a red issue. The info code and original-invoice fields are then set
        // explicitly instead of relying on the copy.
        invoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        invoice.set("infocode", redInfo.getString("infocode"));
        invoice.set("originalinvoicecode", redInfo.getString("originalinvoicecode"));
        invoice.set("originalinvoiceno", redInfo.getString("originalinvoiceno"));
        invoice.set("originalissuetime", redInfo.get("originalissuetime"));
        return invoice;
    }
}
