/*
 * Splits a bill into the number of invoices the request asks for. checkBill first rejects a
 * missing bill, and rejects any split whose average untaxed amount per invoice, rounded up to a
 * whole number, exceeds the limit. For each bill item, one row is then added to every invoice
 * through createInvoiceItem, using the count as the divisor. When the count is not fixed, the last
 * invoice's quantity is recomputed as a remainder. Discount rows keep their pairing with the row
 * before them. Per-item totals go to adjustmentTaxDiff, and header amounts are computed at the
 * end.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;

public class SplitByInvoiceQuantityServiceImpl extends AbstractSplitQuantityService {

    @Override
    public boolean support(SplitRequestDTO splitReques) {
        return "imc_split_by_invoice_quantity".equals(splitReques.getRuleCode());
    }


    @Override
    public SplitResponseDTO split(SplitRequestDTO configDto) {
        // 检查单据是否允许拆分
        checkBill(configDto);
        DynamicObject bill = configDto.getBill();
        // The requested count must be positive; a count of zero makes the division in checkBill
        // throw ArithmeticException.
        List<DynamicObject> invoices = new ArrayList<>(configDto.getNum());
        createInvoices(configDto, bill, invoices);
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        //拆分张数
        BigDecimal bigNum = new BigDecimal(configDto.getNum());
        for (int billItemIndex = 0, len = billItems.size(); billItemIndex < len; billItemIndex++) {
            DynamicObject billItem = (DynamicObject) billItems.get(billItemIndex);
            BigDecimal taxAmountSum = BigDecimal.ZERO;
            BigDecimal taxSum = BigDecimal.ZERO;
            for (int numIndex = 0; numIndex < configDto.getNum(); numIndex++) {
                DynamicObjectCollection invoiceItems = invoices.get(numIndex).getDynamicObjectCollection("items");
                DynamicObject invoiceItem = invoiceItems.addNew();
                createInvoiceItem(billItem, invoiceItem, bigNum, configDto, false);
                // 可变张数时，最后一张需要根据 前面的金额数量进行计算
                if(!configDto.getFixedNumber() && numIndex == configDto.getNum()-1){
                    BigDecimal splitNum = getSplitNum(billItem, configDto);
                    invoiceItem.set("num",billItem.getBigDecimal("remainvalidnum").subtract(splitNum.multiply(new BigDecimal(configDto.getNum() - 1))));
                    SplitByRuleServiceImpl.calcPrice(invoiceItem);
                }

                //非第一行明细且为折扣行时，需要将前一行明细设为被折扣行
                if (billItemIndex != 0 && "1".equals(invoiceItem.getString("rowtype"))) {
                    // 折扣行关联保留
                    DynamicObject discount = invoiceItems.get(billItemIndex - 1);
                    discount.set("rowtype", "2");
                }

                // These sums run across all invoices for the current bill item only and are reset
                // for the next item.
                taxAmountSum = taxAmountSum.add(invoiceItem.getBigDecimal("taxamount"));
                taxSum = taxSum.add(invoiceItem.getBigDecimal("tax"));
            }
            //调整税额差异
            adjustmentTaxDiff(taxAmountSum, taxSum, billItem, invoices, billItemIndex);
        }
        calcInvoiceHeadAmount(invoices);

        return new SplitResponseDTO(invoices, createBillInvoiceRelation(configDto.getNum(), bill, invoices));
    }

    private void checkBill(SplitRequestDTO configDto) {
        DynamicObject bill = configDto.getBill();

        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("单据数据不能为空！", "SplitByInvoiceQuantityServiceImpl_0", "imc-sim-service"));
        }
        DynamicObjectCollection items = configDto.getBill().getDynamicObjectCollection("sim_original_bill_item");
        // An hsbz of "1" marks tax-inclusive amounts, so the tax is subtracted to compare untaxed
        // totals against the limit.
        boolean isTax = "1".equals(configDto.getBill().getString("hsbz"));
        BigDecimal amountSum = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            BigDecimal amount = item.getBigDecimal("remainvalidamount");
            // 含税时需要减去税额
            if (isTax) {
                amount = amount.subtract(item.getBigDecimal("remainvalidtax"));
            }
            amountSum = amountSum.add(amount);
        }

        BigDecimal limitAmount = checkLimit(configDto.getLimitAmounts(),bill);
        // 判断是否大于限额
        if (amountSum.divide(new BigDecimal(configDto.getNum()), 0, BigDecimal.ROUND_CEILING).compareTo(limitAmount) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("拆分发票的金额不能大于限额%1$s", "SplitByInvoiceQuantityServiceImpl_2", "imc-sim-service"), limitAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));
        }
    }
}
