/*
 * Holds the shared steps for splitting a bill into a fixed number of invoices. createInvoices
 * first makes request.getNum() invoice heads copied from the bill. createInvoiceItem then fills
 * each one with a share of every bill detail, either an even share by count or a share by ratio.
 * adjustmentTaxDiff pushes the rounding remainder onto the last invoice. calcInvoiceHeadAmount
 * totals the heads. createBillInvoiceRelation pairs invoice lines with bill details by position,
 * so items must be added in bill-detail order.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 按张数拆分的公共逻辑：每张发票都含单据的全部明细，明细金额、税额、数量按张数（或比例）分摊，尾差放在最后一张
 */
public abstract class AbstractSplitQuantityService extends AbstractBillSplitServiceImpl {

    /**
     * 按拆分张数生成发票主信息
     */
    protected void createInvoices(SplitRequestDTO request, DynamicObject bill, List<DynamicObject> invoices) {
        // Every invoice from one bill gets the same mapped bill number; splitorder, numbered from
        // 1, tells them apart.
        String invoiceBillNo = request.getBillNoMap().get(bill.getString("billno"));
        String taxationStyle = bill.getString("taxationstyle");
        for (int i = 0; i < request.getNum(); i++) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            DynamicObjectUtil.copyDynamicObjectWithOutItems(bill, invoice);
            invoice.set("id", DBServiceHelper.genGlobalLongId());
            invoice.set("billno", invoiceBillNo);
            invoice.set("splitorder", i + 1);
            invoice.set("batchbelong", getMergeBillNoFirst(bill.getString("billno")));
            invoice.set("remark", bill.getString("invoiceremark"));
            // 征税方式优先取单据的，其次有扣除额为差额征税
            if (StringUtils.isNotBlank(taxationStyle)) {
                invoice.set("taxedtype", taxationStyle);
            } else {
                invoice.set("taxedtype", MathUtils.isNullOrZero(bill.getBigDecimal("deduction"))
                        ? TaxedTypeEnum.normal.getValue() : TaxedTypeEnum.deduction.getValue());
            }
            // The copy excludes items, so the caller must add invoice lines afterwards;
            // buildMainInvoiceData runs after the copy so the bill's values cannot override the
            // reset issue fields.
            InvoiceUtils.setSpecialItemToInvoiceByBill(bill, invoice);
            buildMainInvoiceData(invoice);
            invoices.add(invoice);
        }
    }

    /**
     * 由单据明细生成一张发票上的明细
     *
     * @param splitValue 是比例时（isScale）金额、税额、数量乘以它，否则是拆分张数，金额、税额、数量除以它
     */
    protected void createInvoiceItem(DynamicObject billItem, DynamicObject invoiceItem, BigDecimal splitValue,
                                     SplitRequestDTO request, boolean isScale) {
        DynamicObjectUtil.copyDynamicObject(billItem, invoiceItem);
        invoiceItem.set("id", DBServiceHelper.genGlobalLongId());
        invoiceItem.set("simplegoodsname", billItem.getString("goodssimplename"));
        invoiceItem.set("taxpremark", billItem.getString("policylogo"));
        invoiceItem.set("zzstsgl", billItem.getString("policycontants"));
        // 被折扣行由其后的折扣行重新标记
        if ("2".equals(billItem.getString("rowtype"))) {
            invoiceItem.set("rowtype", "0");
        }
        BigDecimal tax = billItem.getBigDecimal("remainvalidtax");
        // remainvalidamount includes tax, so subtracting tax gives the net amount. For example,
        // 113.00 with tax 13.00 split into 3 gives amount 33.33 and tax 4.33 per invoice.
        BigDecimal amount = billItem.getBigDecimal("remainvalidamount").subtract(tax);
        BigDecimal num;
        if (isScale) {
            invoiceItem.set("amount", amount.multiply(splitValue).setScale(2, RoundingMode.HALF_UP));
            invoiceItem.set("tax", tax.multiply(splitValue).setScale(2, RoundingMode.HALF_UP));
            num = billItem.getBigDecimal("remainvalidnum").multiply(splitValue).setScale(10, RoundingMode.HALF_UP);
        } else {
            invoiceItem.set("amount", amount.divide(splitValue, 2, RoundingMode.HALF_UP));
            invoiceItem.set("tax", tax.divide(splitValue, 2, RoundingMode.HALF_UP));
            // Quantity is divided by the request's invoice count here, not by splitValue, at 10
            // decimals.
            num = getSplitNum(billItem, request);
        }
        // A zero result of any scale, such as 0E-10, is stored as plain zero.
        invoiceItem.set("num", num.signum() == 0 ? BigDecimal.ZERO : num);
        calcPriceAndFillAmount(invoiceItem);
        SimpleGoodsNameUtil.handlerSimpleGoodsName(invoiceItem);
        ZeroTaxMarkUtil.handlerZeroTaxMark(invoiceItem);
    }

    /**
     * 每张发票上的明细数量：剩余可开数量按张数平分
     */
    protected BigDecimal getSplitNum(DynamicObject billItem, SplitRequestDTO request) {
        return billItem.getBigDecimal("remainvalidnum").divide(new BigDecimal(request.getNum()), 10, RoundingMode.HALF_UP);
    }

    /**
     * 价税合计 = 金额 + 税额，单价与金额不符时按金额、数量重算
     */
    protected void calcPriceAndFillAmount(DynamicObject invoiceItem) {
        // Price is recalculated only after the tax-inclusive total is set, because calcPrice works
        // from the item's amounts.
        invoiceItem.set("taxamount", invoiceItem.getBigDecimal("amount").add(invoiceItem.getBigDecimal("tax")));
        SplitByRuleServiceImpl.calcPrice(invoiceItem);
    }

    /**
     * 各张发票上同一单据明细的价税合计、税额之和与单据剩余可开不一致时，差额放到最后一张发票的该明细上
     */
    protected void adjustmentTaxDiff(BigDecimal taxAmountSum, BigDecimal taxSum, DynamicObject billItem,
                                     List<DynamicObject> invoices, int billItemIndex) {
        // Continuing the 113.00 example, three lines of 37.66 sum to 112.98 and three taxes of
        // 4.33 sum to 12.99. The last invoice's line therefore gets tax 4.34, total 37.68 and
        // amount 33.34, so the amounts add back to 100.00.
        BigDecimal taxAmountDiff = billItem.getBigDecimal("remainvalidamount").subtract(taxAmountSum);
        BigDecimal taxDiff = billItem.getBigDecimal("remainvalidtax").subtract(taxSum);
        if (taxAmountDiff.signum() == 0 && taxDiff.signum() == 0) {
            return;
        }
        // billItemIndex must be the detail's position in the last invoice's items, which holds
        // because every invoice carries all details in bill order.
        DynamicObject item = invoices.get(invoices.size() - 1).getDynamicObjectCollection("items").get(billItemIndex);
        item.set("tax", item.getBigDecimal("tax").add(taxDiff));
        item.set("taxamount", item.getBigDecimal("taxamount").add(taxAmountDiff));
        // Amount is derived from the adjusted total minus the adjusted tax so that the line stays
        // consistent after both corrections.
        item.set("amount", item.getBigDecimal("taxamount").subtract(item.getBigDecimal("tax")));
        SplitByRuleServiceImpl.calcPrice(item);
    }

    /**
     * 发票票头金额 = 明细合计；明细超过8行为清单发票
     */
    protected void calcInvoiceHeadAmount(List<DynamicObject> invoices) {
        for (DynamicObject invoice : invoices) {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                amount = amount.add(item.getBigDecimal("amount"));
                tax = tax.add(item.getBigDecimal("tax"));
            }
            invoice.set("invoiceamount", amount);
            invoice.set("totaltax", tax);
            invoice.set("totalamount", amount.add(tax));
            // A list-invoice mark already set to "1" is kept; otherwise nine or more lines turn it
            // on and eight or fewer turn it off.
            if (!"1".equals(invoice.getString("inventorymark"))) {
                invoice.set("inventorymark", items.size() > 8 ? "1" : "0");
            }
        }
    }

    /**
     * 单据明细与各张发票明细的关系（发票明细与单据明细按行号一一对应）
     */
    protected List<BillRelationDTO> createBillInvoiceRelation(int num, DynamicObject bill, List<DynamicObject> invoices) {
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        List<BillRelationDTO> relations = new ArrayList<>(num * billItems.size());
        for (int i = 0; i < num; i++) {
            DynamicObject invoice = invoices.get(i);
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            // Invoice line j is linked to bill detail j, so each of the first num invoices must
            // hold its lines in the bill's detail order.
            for (int j = 0; j < items.size(); j++) {
                DynamicObject item = items.get(j);
                relations.add(new BillRelationDTO(bill.getLong("id"), "", billItems.get(j).getLong("id"),
                        invoice.getLong("id"), invoice.getString("billno"), item.getLong("id"),
                        item.getBigDecimal("amount"), item.getBigDecimal("tax"), item.getBigDecimal("num"),
                        item.getBigDecimal("unitprice"), "sim_vatinvoice", "1",
                        DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"))));
            }
        }
        return relations;
    }
}
