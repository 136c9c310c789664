/*
 * Builds invoice remark text: fixed templates that refer a red invoice to its original blue
 * invoice, a deduction note for deduction-based taxation, and a generator that puts whichever
 * notes apply in front of an existing remark. The DynamicObject overload reads entity fields and
 * passes them to the parameter overload. The templates and the generator share getDeductionRemark,
 * so the deduction text is identical wherever it is produced.
 */
package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票备注模板：红字发票须注明对应的正数发票，差额征税须注明扣除额
 */
public class RemarkTemplateHelper {

    /** 开票类型：红票 */
    private static final String ISSUE_TYPE_RED = "1";
    /** 征税方式：差额征税 */
    private static final int TAXED_TYPE_DEDUCTION = 2;

    /**
     * 税控红票备注：对应正数发票代码:XXX号码:YYY
     */
    public static String getRedInvoiceRemarkTemplate(String invoiceCode, String invoiceNo) {
        // A null code or number prints as an empty string rather than "null".
        return String.format("对应正数发票代码:%s号码:%s", StringUtils.defaultString(invoiceCode),
                StringUtils.defaultString(invoiceNo));
    }

    /**
     * 差额征税红票备注：差额征税：扣除额。对应正数发票代码:XXX号码:YYY
     */
    public static String getRedInvoiceWithDeductionRemarkTemplate(BigDecimal deduction, String invoiceCode, String invoiceNo) {
        // The deduction note comes first, and its trailing full stop is the only separator. The
        // deduction must not be null.
        return getDeductionRemark(deduction) + getRedInvoiceRemarkTemplate(invoiceCode, invoiceNo);
    }

    /**
     * 数电红票备注
     */
    public static String generateRedAllEleRemark(String redConfirmBillNo, String blueInvoiceNo) {
        // The blue invoice number is printed first, even though the confirmation bill number is
        // the first parameter.
        return String.format("被红冲蓝字数电发票号码：%s 红字发票信息确认单编号：%s",
                StringUtils.defaultString(blueInvoiceNo), StringUtils.defaultString(redConfirmBillNo));
    }

    /**
     * 按发票内容生成备注
     */
    public static String generateRemark(DynamicObject invoice) {
        String taxedType = invoice.getString("taxedtype");
        // A missing or non-numeric taxedtype becomes 0, which never matches the deduction type 2.
        int taxedTypeValue = StringUtils.isNumeric(taxedType) ? Integer.parseInt(taxedType) : 0;
        return generateRemark(invoice.getString("remark"), invoice.getString("issuetype"), taxedTypeValue,
                invoice.getBigDecimal("invoiceamount"), invoice.getBigDecimal("deduction"),
                invoice.getString("originalinvoicecode"), invoice.getString("originalinvoiceno"));
    }

    /**
     * 生成备注：差额征税时加扣除额说明，红票（开票类型为红票或金额为负）时加对应正数发票说明，
     * 已有的备注接在其后（已包含的说明不重复添加）
     *
     * @param remark              原备注
     * @param issueType           开票类型 0蓝票 1红票
     * @param taxedType           征税方式
     * @param amount              金额
     * @param deduction           扣除额
     * @param originalInvoiceCode 原蓝票代码
     * @param originalInvoiceNo   原蓝票号码
     */
    public static String generateRemark(String remark, String issueType, int taxedType, BigDecimal amount,
                                        BigDecimal deduction, String originalInvoiceCode, String originalInvoiceNo) {
        String oldRemark = StringUtils.defaultString(remark);
        StringBuilder result = new StringBuilder();
        // A null or zero deduction adds no note, even under deduction taxation.
        if (taxedType == TAXED_TYPE_DEDUCTION && deduction != null && deduction.compareTo(BigDecimal.ZERO) != 0) {
            String deductionRemark = getDeductionRemark(deduction);
            // The contains check stops the note from doubling when a remark that already carries
            // it is generated again.
            if (!oldRemark.contains(deductionRemark)) {
                result.append(deductionRemark);
            }
        }
        // An invoice counts as red if its issue type says so or its amount is negative, so issue
        // type 0 with amount -100 still gets the red note.
        boolean isRed = ISSUE_TYPE_RED.equals(issueType) || (amount != null && amount.compareTo(BigDecimal.ZERO) < 0);
        // Both the original code and the original number must be non-blank; otherwise no reference
        // is added.
        if (isRed && StringUtils.isNotBlank(originalInvoiceCode) && StringUtils.isNotBlank(originalInvoiceNo)) {
            String redRemark = getRedInvoiceRemarkTemplate(originalInvoiceCode, originalInvoiceNo);
            if (!oldRemark.contains(redRemark)) {
                result.append(redRemark);
            }
        }
        // Output order is deduction note, red note, then the old remark. For example, deduction
        // 12.5, original 144/0001 and old remark "X" give "差额征税：12.50。对应正数发票代码:144号码:0001X".
        return result.append(oldRemark).toString();
    }

    private static String getDeductionRemark(BigDecimal deduction) {
        // abs() prints a negative red-invoice deduction as positive. Scale 2 half-up turns 12.345
        // into 12.35, and toPlainString avoids exponent notation.
        return String.format("差额征税：%s。", deduction.abs().setScale(2, RoundingMode.HALF_UP).toPlainString());
    }
}
