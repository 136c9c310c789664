/*
 * Splits a bill that carries a deduction amount into several invoices, so that each invoice except
 * the last holds the limit's share of the bill. The share is the limit divided by the bill's
 * invoice amount. It is applied to every bill item's untaxed remaining amount and to the bill's
 * deduction. The last invoice takes whatever is left, so the parts add back to the bill's totals
 * exactly. The deduction is written to each invoice header, along with a rewritten remark, only
 * while the first bill item is processed. Per-item totals then go to adjustmentTaxDiff, and header
 * amounts are computed once all items are placed.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.sim.common.utils.TaxCalcUtil;

public class DeductionSplitServiceImpl extends AbstractSplitQuantityService {

    @Override
    public boolean support(SplitRequestDTO splitRequest) {
        // Selected only when the request's rule code is imc_deduction_split.
        return "imc_deduction_split".equals(splitRequest.getRuleCode());
    }

    @Override
    public SplitResponseDTO split(SplitRequestDTO splitRequestDTO) {
        List<DynamicObject> invoices = new ArrayList<>(1);
        DynamicObject bill = splitRequestDTO.getBill();
        BigDecimal limitAmount = checkLimit(splitRequestDTO.getLimitAmounts(), bill);
        // A bill at or under the limit needs no split, so the whole request is handed to
        // NoSplitServiceImpl.
        if (bill.getBigDecimal("invoiceamount").compareTo(limitAmount) <= 0) {
            return new NoSplitServiceImpl().split(splitRequestDTO);
        }
        // 计算拆分后的张数
        int quantity = bill.getBigDecimal("invoiceamount").divide(limitAmount, 0, BigDecimal.ROUND_UP).intValue();
        // The count is the amount divided by the limit, rounded up; an amount of 250 with a limit
        // of 100 gives 3. The request is marked as fixed-number before invoices are created from
        // it.
        splitRequestDTO.setNum(quantity);
        splitRequestDTO.setFixedNumber(true);
        createInvoices(splitRequestDTO, bill, invoices);

        //差额征税需要分摊。金额分摊的比例
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        // Kept to 100 decimals and rounded down, so each share never exceeds the exact ratio; 100
        // / 250 gives 0.4.
        BigDecimal scale = limitAmount.divide(bill.getBigDecimal("invoiceamount"), 100, BigDecimal.ROUND_DOWN);
        // This is the per-invoice deduction share for all but the last invoice; a deduction of 50
        // times 0.4 gives 20.00.
        BigDecimal deduction = bill.getBigDecimal("deduction").multiply(scale).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal deductionSum = BigDecimal.ZERO;
        //遍历票面明细
        for (int billItemIndex = 0, billItemLen = billItems.size(); billItemIndex < billItemLen; billItemIndex++) {
            DynamicObject billItem = (DynamicObject) billItems.get(billItemIndex);
            //差额征税需要分摊。明细不含税待开票金额（剩余可拆分）
            BigDecimal invoiceItemAmount = billItem.getBigDecimal("remainvalidamount").subtract(billItem.getBigDecimal("remainvalidtax")).multiply(scale).setScale(2, BigDecimal.ROUND_HALF_UP);
            //差额征税需要分摊。每一项票面明细金额汇总（不含税）
            BigDecimal amountSum = BigDecimal.ZERO;
            BigDecimal taxSum = BigDecimal.ZERO;
            //遍历拆分张数
            for (int numIndex = 0; numIndex < quantity; numIndex++) {
                DynamicObject invoice = invoices.get(numIndex);
                // The last invoice gets the untaxed remainder minus the amounts already given out,
                // which absorbs rounding; 250 split as 100 and 100 leaves 50.
                if (numIndex == quantity - 1) {
                    //差额征税需要分摊。最后一张需要剩余的。（不含税）
                    invoiceItemAmount = billItem.getBigDecimal("remainvalidamount").subtract(billItem.getBigDecimal("remainvalidtax")).subtract(amountSum);
                }
                DynamicObjectCollection invoiceItems = invoices.get(numIndex).getDynamicObjectCollection("items");
                DynamicObject invoiceItem = invoiceItems.addNew();
                // The amount that createInvoiceItem fills in is overwritten further down with the
                // share computed here.
                createInvoiceItem(billItem, invoiceItem, scale, splitRequestDTO, true);

                // Each bill item adds exactly one row per invoice, so the first item's pass visits
                // every invoice once, and deductionSum accumulates across invoices.
                if(billItemIndex==0){
                    // 第一张票面明细的发票才做处理
                    if(numIndex==quantity-1){
                        // The last invoice takes the rest of the deduction; 50 - 20 - 20 leaves
                        // 10.
                        deduction=bill.getBigDecimal("deduction").subtract(deductionSum);
                    }
                    invoice.set("deduction", deduction);
                    deductionSum=deductionSum.add(deduction);
                    invoice.set("remark",replaceDeductionRemark(bill,invoice));
                }else{
                    // The discount row's partner is the row added for the previous bill item on
                    // the same invoice, which sits at index billItemIndex - 1.
                    if ("1".equals(invoiceItem.getString("rowtype"))){
                        // 折扣行关联保留
                        DynamicObject discount = invoiceItems.get(billItemIndex-1);
                        discount.set("rowtype","2");
                    }
                }

                invoiceItem.set("amount", invoiceItemAmount);
                //普通差额征税计算公式：(金额-差额扣除额)*单率   ,deductionFirst:false
                //扣除额在前的的差额征税，计算公式： (金额*票税率)-(差额扣除额*扣除率) ，此时需要改成false，表示 扣除额在前不是优惠行
                if ("2".equals(billItem.getString("rowtype"))) {
                    // Only rows whose bill item has row type "2" are taxed against the invoice's
                    // deduction; every other row uses a zero deduction.
                    invoiceItem.set("tax", TaxCalcUtil.calTax(invoiceItemAmount, invoice.getBigDecimal("deduction"), invoiceItem.getString("taxrate"), false));
                } else {
                    invoiceItem.set("tax", TaxCalcUtil.calTax(invoiceItemAmount, BigDecimal.ZERO, invoiceItem.getString("taxrate"), false));
                }
                invoiceItem.set("taxamount", invoiceItem.getBigDecimal("amount").add(invoiceItem.getBigDecimal("tax")));
                //单价节点保留两位,最后一条金额相减
                calcPriceAndFillAmount(invoiceItem);
                // The sums use the amount and tax as they stand after calcPriceAndFillAmount.
                amountSum = amountSum.add(invoiceItem.getBigDecimal("amount"));
                taxSum = taxSum.add(invoiceItem.getBigDecimal("tax"));
            }
            //调整税额差异
            adjustmentTaxDiff(amountSum.add(taxSum), taxSum, billItem, invoices, billItemIndex);
        }
        //票头金额处理
        calcInvoiceHeadAmount(invoices);

        return new SplitResponseDTO(invoices, createBillInvoiceRelation(Integer.valueOf(quantity), bill, invoices));
    }

    /**
     * Builds the deduction text for the bill total and for the invoice share, both at 2 decimals.
     * If the invoice remark already holds the bill's text, that text is replaced, for example
     * 50.00 becoming 20.00. Otherwise the invoice text is put in front of the remark.
     */
    private String replaceDeductionRemark(DynamicObject bill,DynamicObject invoice) {
        //抵扣备注 差额征税：101112.21。
        String  oriDeducRemark = String.format("差额征税：%s。", bill.getBigDecimal("deduction").setScale(2, BigDecimal.ROUND_HALF_UP));
        String  invDeducRemark = String.format("差额征税：%s。", invoice.getBigDecimal("deduction").setScale(2, BigDecimal.ROUND_HALF_UP));
        String invoiceRemark=invoice.getString("remark");
        if(invoiceRemark.contains(oriDeducRemark)){
            return  invoice.getString("remark").replace(oriDeducRemark, invDeducRemark);
        }else {
            return invDeducRemark+invoice.getString("remark");
        }

    }
}
