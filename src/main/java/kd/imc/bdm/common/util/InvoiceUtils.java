/*
 * Classifies invoice type codes against InvoiceType constants, decides red-invoice and list-mark
 * rules, copies special business entries from bills onto invoices, and works out how much
 * quantity, at what unit price, an item can still be reversed. Every type test goes through the
 * private in helper; the config-driven switches query ImcConfigUtil on each call. calculateRedNum
 * and calculateRedPrice both use netAmount, so a discounted row's amount includes a discount row
 * that directly follows it.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * 发票种类判断与发票通用处理
 */
public class InvoiceUtils {

    /** 清单发票的明细行数阈值：超过8行开具清单 */
    private static final int LIST_ROW_LIMIT = 8;

    /** 是否校验折扣行金额不超过被折扣行（配置为0时不校验） */
    private static final String NORMAL_ROW_CHECK = "normal_row_check";

    private InvoiceUtils() {
    }

    /**
     * Equality is called on the constant's code, so a null or unknown invoiceType returns false.
     */
    private static boolean in(String invoiceType, InvoiceType... types) {
        for (InvoiceType type : types) {
            if (type.getTypeCode().equals(invoiceType)) {
                return true;
            }
        }
        return false;
    }

    /** 数电发票（专票、普票、机动车） */
    public static boolean isAllEInvoice(String invoiceType) {
        return in(invoiceType, InvoiceType.ALL_E_SPECIAL, InvoiceType.ALL_E_NORMAL, InvoiceType.ALL_E_VEHICLE_NORMAL);
    }

    public static boolean isAllESpecialInvoice(String invoiceType) {
        return in(invoiceType, InvoiceType.ALL_E_SPECIAL);
    }

    public static boolean isAllEVehicleInv(String invoiceType) {
        return in(invoiceType, InvoiceType.ALL_E_VEHICLE_NORMAL);
    }

    /** 税控专票（纸质、电子） */
    public static boolean isSpecialInvoice(String invoiceType) {
        return in(invoiceType, InvoiceType.PAPER_SPECIAL_INVOICE, InvoiceType.ELECTRICAL_SPECIAL_INVOICE);
    }

    /** 税控普票（纸质、电子、卷票） */
    public static boolean isNormalInvoice(String invoiceType) {
        return in(invoiceType, InvoiceType.PAPER_NOMAL_INVOICE, InvoiceType.ELECTRICAL_NORMAL_INVOICE,
                InvoiceType.PAPER_VOLUME_INVOICE);
    }

    /** 电子发票（税控电子票及数电票） */
    public static boolean isEtcInvoice(String invoiceType) {
        // Electronic tax-control types plus every type isAllEInvoice accepts; the paper types
        // return false.
        return in(invoiceType, InvoiceType.ELECTRICAL_NORMAL_INVOICE, InvoiceType.ELECTRICAL_SPECIAL_INVOICE)
                || isAllEInvoice(invoiceType);
    }

    public static boolean isPaperInvoice(String invoiceType) {
        // Builds a new list on each call; a null type is not in it and returns false.
        return getPaperInvoiceType().contains(invoiceType);
    }

    /** 纸质发票种类 */
    public static List<String> getPaperInvoiceType() {
        // Arrays.asList gives a fixed-size list: callers may replace elements but not add or
        // remove them.
        return Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode(), InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
    }

    /** 专票种类 */
    public static List<String> getSpecialInvoiceType() {
        return Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ALL_E_SPECIAL.getTypeCode());
    }

    /**
     * 可开红票的发票种类：名称 -> 种类代码
     */
    public static Map<String, String> getRedInvoiceType() {
        Map<String, String> typeMap = new LinkedHashMap<>();
        // Insertion order is kept for display; since keys are descriptions, two types sharing one
        // description would leave a single entry.
        for (InvoiceType type : new InvoiceType[]{InvoiceType.ELECTRICAL_NORMAL_INVOICE, InvoiceType.ELECTRICAL_SPECIAL_INVOICE,
            InvoiceType.PAPER_NOMAL_INVOICE, InvoiceType.PAPER_SPECIAL_INVOICE, InvoiceType.PAPER_VOLUME_INVOICE}) {
            typeMap.put(type.getDescription(), type.getTypeCode());
        }
        return typeMap;
    }

    /** 数电特定业务类型 */
    public static boolean isAllESpecialType(String specialType) {
        // A plain "E" prefix test; null is false.
        return specialType != null && specialType.startsWith("E");
    }

    public static boolean isRed(String issueType) {
        return IssueType.RED_INVOICE.getTypeCode().equals(issueType);
    }

    /**
     * 负数税控专票需要红字信息表
     */
    public static boolean isRedInfo(BigDecimal invoiceAmount, String invoiceType) {
        // Needs both a negative amount and a tax-control special type; the fully digital special
        // type is not in isSpecialInvoice, so it returns false here.
        return BigDecimalUtil.lessZero(invoiceAmount) && isSpecialInvoice(invoiceType);
    }

    /**
     * 红字税控专票（凭红字信息表开具）
     */
    public static boolean isRedInfo(DynamicObject invoice) {
        // Same rule as the amount overload but read from a saved invoice: the issue type marks it
        // red instead of the amount's sign.
        return isRed(invoice.getString("issuetype")) && isSpecialInvoice(invoice.getString("invoicetype"));
    }

    /**
     * 卷票且已配置卷票生成版式文件
     */
    public static boolean isVolumeInvCreatePdf(DynamicObject invoice) {
        // The type test comes first, so the config query runs only for volume invoices; only the
        // value "1" turns the feature on.
        return InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoice.getString("invoicetype"))
                && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF));
    }

    /**
     * 是否校验折扣行金额不超过被折扣行金额，未配置时校验
     */
    public static boolean normalRowCheck() {
        // Config type and key are both "normal_row_check"; an unset value (null) or anything but
        // "0" means the check runs.
        return !"0".equals(ImcConfigUtil.getValue(NORMAL_ROW_CHECK, NORMAL_ROW_CHECK));
    }

    /**
     * 按发票号码（及代码）查发票
     */
    public static QFilter getInvoiceFilter(String invoiceCode, String invoiceNo) {
        // The invoice number is always part of the filter, even when null.
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // The code is added only if it is non-blank after trimming; the untrimmed value goes into
        // the filter.
        if (invoiceCode != null && !invoiceCode.trim().isEmpty()) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }

    /**
     * 设置发票的清单标志：税控发票明细超过8行开具清单，数电票无清单
     *
     * @param listMarkMap 记录各发票（流水号）的清单标志
     */
    public static void dealInvoicesListMark(Map<String, String> listMarkMap, List<DynamicObject> invoices) {
        // Rules in order: fully digital types always get "0"; otherwise more than 8 item rows
        // forces "1"; otherwise an existing "1" is kept. E.g. a tax-control invoice with 9 rows
        // gets "1", one with 8 rows and no mark gets "0".
        for (DynamicObject invoice : invoices) {
            String mark;
            if (isAllEInvoice(invoice.getString("invoicetype"))) {
                mark = "0";
            } else if (invoice.getDynamicObjectCollection("items").size() > LIST_ROW_LIMIT) {
                mark = "1";
            } else {
                mark = "1".equals(invoice.getString("inventorymark")) ? "1" : "0";
            }
            // The mark is written back onto the invoice and recorded under its orderno; a repeated
            // orderno keeps the later invoice's mark.
            invoice.set("inventorymark", mark);
            listMarkMap.put(invoice.getString("orderno"), mark);
        }
    }

    /**
     * 把单据上的特定业务信息（与发票同名的其他分录，如不动产、运输、旅客、车船税等）带到发票
     */
    public static void setSpecialItemToInvoiceByBill(DynamicObject bill, DynamicObject invoice) {
        DataEntityPropertyCollection billProperties = bill.getDataEntityType().getProperties();
        for (IDataEntityProperty property : invoice.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Only entries that are entries on both the invoice and the bill are copied, matched
            // by name; the "items" entry is always skipped.
            if (!(property instanceof EntryProp) || "items".equals(name) || !(billProperties.get(name) instanceof EntryProp)) {
                continue;
            }
            DynamicObjectCollection invoiceEntries = invoice.getDynamicObjectCollection(name);
            // Clearing first makes the copy replace rather than append, so an empty bill entry
            // leaves the invoice entry empty.
            invoiceEntries.clear();
            for (DynamicObject billEntry : bill.getDynamicObjectCollection(name)) {
                DynamicObjectUtil.copyDynamicObject(billEntry, invoiceEntries.addNew());
            }
        }
        // specialtype is copied only when both entity types declare it.
        if (billProperties.get("specialtype") != null && invoice.getDataEntityType().getProperty("specialtype") != null) {
            invoice.set("specialtype", bill.getString("specialtype"));
        }
    }

    /**
     * 剩余可红冲数量：原数量 × 剩余可红冲金额 / 原金额（含折扣行）
     */
    public static String calculateRedNum(DynamicObject item, DynamicObjectCollection items) {
        BigDecimal num = item.getBigDecimal("num");
        // Example, with no value caught by the compareZero checks: num 10, amount 100 followed by
        // a discount row of -20 gives a net amount of 80; a remaining amount of 40 gives 10 × 40 /
        // 80 = 5.
        BigDecimal amount = netAmount(item, items);
        if (BigDecimalUtil.compareZero(num) || BigDecimalUtil.compareZero(amount)) {
            return "0";
        }
        BigDecimal remainAmount = item.getBigDecimal("itemremainredamount");
        if (BigDecimalUtil.compareZero(remainAmount)) {
            // A remaining amount caught by compareZero is replaced by the full net amount, so the
            // result is then the original quantity.
            remainAmount = amount;
        }
        // Scale 8 with HALF_UP, then trailing zeros are stripped and the plain form used, so
        // "5.00000000" is returned as "5" without an exponent.
        return num.multiply(remainAmount).divide(amount, 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * 红冲单价：剩余可红冲金额 / 剩余可红冲数量，数量为0时取原单价
     */
    public static String calculateRedPrice(DynamicObject item, DynamicObjectCollection items) {
        // Parses calculateRedNum's string back into a number; netAmount is worked out again inside
        // it.
        BigDecimal redNum = new BigDecimal(calculateRedNum(item, items));
        if (BigDecimalUtil.compareZero(redNum)) {
            return item.getBigDecimal("unitprice").toPlainString();
        }
        BigDecimal remainAmount = item.getBigDecimal("itemremainredamount");
        if (BigDecimalUtil.compareZero(remainAmount)) {
            remainAmount = netAmount(item, items);
        }
        // Continuing the calculateRedNum example: 40 / 5 gives a unit price of "8".
        return remainAmount.divide(redNum, 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * 明细金额加上紧随其后的折扣行金额（被折扣行 rowtype=2，折扣行 rowtype=1）
     */
    private static BigDecimal netAmount(DynamicObject item, DynamicObjectCollection items) {
        BigDecimal amount = item.getBigDecimal("amount");
        int index = items.indexOf(item);
        // Only a row of rowtype "2" takes a discount, and only from the very next row of rowtype
        // "1"; e.g. amount 100 followed by -20 gives 80, and a discount row placed anywhere else
        // is ignored.
        if ("2".equals(item.getString("rowtype")) && index >= 0 && index + 1 < items.size()) {
            DynamicObject next = items.get(index + 1);
            if ("1".equals(next.getString("rowtype"))) {
                amount = amount.add(next.getBigDecimal("amount"));
            }
        }
        return amount;
    }
}
