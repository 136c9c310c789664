/*
 * Builds the request for the rule-based split engine. The Builder takes a split request (bill,
 * split rule, device limits), the single bill subject and the reduced-tax and oil flags. builder()
 * then wraps the subject in a one-element list and resolves the per-invoice limit for the bill's
 * invoice type. It also copies the rule's remark setting. The limit depends on whether the invoice
 * is an all-electronic type, and otherwise on the rule's split-by-amount switch.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.dto;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.split.dto.BillSubjectDto;
import kd.imc.sim.split.dto.SmsRequestDto;

/**
 * 按拆合规则拆票的请求：拆票引擎的入参及单据的特殊标识
 */
public class SplitAisinoDTO {

    /** 卷票不受限额约束 */
    private static final BigDecimal VOLUME_LIMIT = new BigDecimal("9999999999.99");

    /** 拆票引擎入参 */
    private SmsRequestDto smsRequestDto;
    /** 数电减按征税 */
    private boolean allEReducedTax;
    /** 成品油 */
    private boolean oil;

    public SmsRequestDto getSmsRequestDto() {
        return smsRequestDto;
    }

    /**
     * 由拆分请求(单据、拆合规则、设备限额)构建
     */
    public static class Builder {

        private final SplitRequestDTO request;
        private BillSubjectDto billSubject;
        private boolean allEReducedTax;
        private boolean oil;

        public Builder(SplitRequestDTO request) {
            this.request = request;
        }

        public Builder billSList(BillSubjectDto billSubject) {
            this.billSubject = billSubject;
            return this;
        }

        public Builder isAllEReducedTax(boolean allEReducedTax) {
            this.allEReducedTax = allEReducedTax;
            return this;
        }

        public Builder isOil(boolean oil) {
            this.oil = oil;
            return this;
        }

        /**
         * Reads the rule object and the bill's invoicetype from the request, so both must be
         * present in the SplitRequestDTO passed to the constructor.
         */
        public SplitAisinoDTO builder() {
            DynamicObject rule = request.getRuleObj();
            SmsRequestDto smsRequest = new SmsRequestDto();
            smsRequest.setBillSList(Collections.singletonList(billSubject));
            smsRequest.setLimitAmount(getLimitAmount(rule, request.getBill().getString("invoicetype")));
            smsRequest.setRemarkRule(rule.getInt("invoiceremarkrule"));
            SplitAisinoDTO dto = new SplitAisinoDTO();
            dto.smsRequestDto = smsRequest;
            dto.allEReducedTax = allEReducedTax;
            dto.oil = oil;
            return dto;
        }

        /**
         * 单张发票限额：数电票取规则的数电限额；规则按金额拆分时取规则限额；否则取开票设备限额
         */
        private BigDecimal getLimitAmount(DynamicObject rule, String invoiceType) {
            // All-electronic types are checked first and ignore splitwithamount; the common type
            // uses the common limit and every other all-electronic type falls to the special
            // limit.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                return InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)
                        ? rule.getBigDecimal("allelecommonlimitamount") : rule.getBigDecimal("allelespeciallimitamount");
            }
            if (rule.getBoolean("splitwithamount")) {
                if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
                    return rule.getBigDecimal("papercommonlimitamount");
                } else if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                    return rule.getBigDecimal("paperspeciallimitamount");
                } else if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)) {
                    return rule.getBigDecimal("elecommonlimitamount");
                } else if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                    return rule.getBigDecimal("elespeciallimitamount");
                }
                // Invoice types under split-by-amount that are not one of the four paper or
                // electronic types, such as roll invoices, get this very large cap, so amount
                // alone never splits them.
                return VOLUME_LIMIT;
            }
            // Without split-by-amount, the limit comes from the request's device limit amounts,
            // looked up by invoice type code.
            return AbstractBillSplitServiceImpl.getLimitMap(request.getLimitAmounts()).get(invoiceType);
        }
    }
}
