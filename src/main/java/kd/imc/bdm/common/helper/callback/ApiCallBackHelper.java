/*
 * Builds the callback payload sent to business systems for an invoice and finds the
 * invoice-request relations behind an invoice. The converter copies header fields, file links and
 * each line's amount and tax into an InvoiceVo. The relation lookup tries the invoice itself, then
 * the red info sheet, then the red confirm bill sharing its infocode. It returns null rather than
 * an empty array when nothing is found.
 */
package kd.imc.bdm.common.helper.callback;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceVo;

/**
 * 开放接口回调：发票转换为回调给业务系统的发票信息、查找发票关联的开票申请单
 */
public class ApiCallBackHelper {

    private static final String RELATION = "sim_bill_inv_relation";

    /**
     * Only the source and target bill and line keys and the target table are loaded on each
     * relation.
     */
    private static final String RELATION_FIELDS = "sbillid,sbillno,sdetailid,tbillid,tdetailid,ttable";

    private ApiCallBackHelper() {
    }

    /**
     * 发票转为回调的发票信息
     *
     * @param invoice       发票（sim_vatinvoice）
     * @param interfaceCode 回调业务编码（OpenApiCallbackInterfaceCodeEnum）：开票结果回调带开票失败原因
     */
    public static InvoiceVo invoiceDynamicConvert2InvoiceVo(DynamicObject invoice, String interfaceCode) {
        InvoiceVo vo = new InvoiceVo();
        // 发票的订单编号
        vo.setBillNo(invoice.getString("billno"));
        // The bill number also fills the batch field, so both carry the same value.
        vo.setBatch(invoice.getString("billno"));
        vo.setSystemSource(invoice.getString("systemsource"));
        vo.setInvoiceType(invoice.getString("invoicetype"));
        // 1 marks a red invoice by issue type; every other issue type maps to 0.
        vo.setInvoiceProperty(IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype")) ? 1 : 0);
        vo.setInvoiceCode(invoice.getString("invoicecode"));
        vo.setInvoiceNum(invoice.getString("invoiceno"));
        vo.setInvoiceDate(invoice.getDate("issuetime"));
        vo.setCheckCode(invoice.getString("checkcode"));
        vo.setInvoiceStatus(invoice.getString("invoicestatus"));
        // The issue error text is added only for the invoice-open callback and only when the issue
        // status is failed; otherwise it stays unset.
        if (OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode().equals(interfaceCode)
                && IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))) {
            vo.setIssueErrorMessage(invoice.getString("result"));
        }
        vo.setSellerTaxpayerId(invoice.getString("salertaxno"));
        vo.setBuyerName(invoice.getString("buyername"));
        vo.setBuyerTaxpayerId(invoice.getString("buyertaxno"));
        String buyerProperty = invoice.getString("buyerproperty");
        // A blank buyer property maps to 0; a non-numeric value makes parseInt throw
        // NumberFormatException.
        vo.setBuyerProperty(StringUtils.isBlank(buyerProperty) ? 0 : Integer.parseInt(buyerProperty));
        vo.setBuyerAddressAndTel(invoice.getString("buyeraddr"));
        vo.setBuyerBankAndAccount(invoice.getString("buyerbank"));
        vo.setBuyerRecipientMail(invoice.getString("buyeremail"));
        vo.setBuyerRecipientPhone(invoice.getString("buyerphone"));
        // The invoice's invoiceamount goes to total amount, totaltax to tax, and totalamount to
        // the tax-inclusive field.
        vo.setTotalAmount(invoice.getBigDecimal("invoiceamount"));
        vo.setTotalTaxAmount(invoice.getBigDecimal("totaltax"));
        vo.setIncludeTaxAmount(invoice.getBigDecimal("totalamount"));
        vo.setOriginalInvoiceCode(invoice.getString("originalinvoicecode"));
        vo.setOriginalInvoiceNumber(invoice.getString("originalinvoiceno"));
        vo.setRedReason(invoice.getString("redreason"));
        vo.setInvoiceFileUrl(invoice.getString("fileurl"));
        vo.setInvoicePdfFileUrl(invoice.getString("pdffileurl"));
        vo.setInvoiceXmlFileUrl(invoice.getString("xmlfileurl"));
        vo.setInvoiceImageUrl(invoice.getString("snapshoturl"));
        List<InvoiceDetailVo> details = new ArrayList<>();
        // Each line carries only amount and tax; other item fields are not sent.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            InvoiceDetailVo detail = new InvoiceDetailVo();
            detail.setAmount(item.getBigDecimal("amount"));
            detail.setTaxAmount(item.getBigDecimal("tax"));
            details.add(detail);
        }
        vo.setInvoiceDetail(details);
        return vo;
    }

    /**
     * 发票关联的开票申请单关系（sim_bill_inv_relation）：先按发票找；
     * 由红字信息表/红字确认单开出的红票，按其红字信息表编号找红字信息表/红字确认单的关系
     *
     * @return 关联关系，没有关联时返回 null
     */
    public static DynamicObject[] getOriBillRelation(DynamicObject invoice) {
        DynamicObject[] relations = loadRelations(invoice.getPkValue(), "sim_vatinvoice");
        String infoCode = invoice.getString("infocode");
        // The red-document fallback runs only when the invoice has no relation of its own and
        // carries an infocode.
        if (relations.length == 0 && StringUtils.isNotBlank(infoCode)) {
            DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info", "id",
                    new QFilter("infocode", "=", infoCode).toArray());
            if (redInfo != null) {
                relations = loadRelations(redInfo.get("id"), "sim_red_info");
            }
            // The confirm bill is tried when no red info row exists or that row has no relations;
            // the same infocode is matched against the bill's number.
            if (relations.length == 0) {
                DynamicObject redConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", "id",
                        new QFilter("number", "=", infoCode).toArray());
                if (redConfirm != null) {
                    relations = loadRelations(redConfirm.get("id"), "sim_red_confirm_bill");
                }
            }
        }
        return relations.length == 0 ? null : relations;
    }

    private static DynamicObject[] loadRelations(Object tBillId, String tTable) {
        // Relation rows flagged deleted with Y are skipped, and the target table keeps ids from
        // different entities apart.
        QFilter filter = new QFilter("tbillid", "=", tBillId).and("ttable", "=", tTable).and("isdelete", "!=", "Y");
        return BusinessDataServiceHelper.load(RELATION, RELATION_FIELDS, filter.toArray());
    }
}
