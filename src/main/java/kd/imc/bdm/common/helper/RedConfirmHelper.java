/*
 * Works with red confirm bills. It decides whether a bill is issued against one, looks one up by
 * number within what an org can see, maps its red reason code, and overwrites its items, totals
 * and buyer contacts from an invoice. dealRedConfirmBillItem reshapes a preview invoice JSON by
 * folding paired rows together and recalculating amounts and unit prices.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

/**
 * 红字确认单（sim_red_confirm_bill，编号为number）相关
 */
public class RedConfirmHelper {

    private static final String RED_CONFIRM_BILL = "sim_red_confirm_bill";

    /**
     * 单据是否按红字确认单开具：负数的数电票或数电纸票
     */
    public static boolean isRedConfirmBill(DynamicObject bill) {
        boolean isRed = bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0;
        return isRed && (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(bill.getString("iselepaper")));
    }

    /**
     * 按编号查询组织可用的红字确认单的条件
     */
    public static QFilter getFilter(String infoCode, Long orgPk) {
        // The number match is combined with the platform base-data filter for the org, so a bill
        // with the right number that the org cannot see is not returned.
        return new QFilter("number", "=", infoCode)
                .and(BaseDataServiceHelper.getBaseDataFilter(RED_CONFIRM_BILL, orgPk));
    }

    /**
     * 按编号加载组织可用的红字确认单，不存在时返回null
     */
    public static DynamicObject loadConfirmBill(String redConfirmBillNo, Long orgId) {
        return BusinessDataServiceHelper.loadSingle(RED_CONFIRM_BILL,
                PropertieUtil.getAllPropertiesSplitByComma(RED_CONFIRM_BILL, true),
                getFilter(redConfirmBillNo, orgId).toArray());
    }

    /**
     * 红字确认单冲红原因编码转为单据上的冲红原因编码，匹配不到时为null
     */
    public static String matchBillRedReason(Object redReason) {
        if (redReason == null) {
            return null;
        }
        for (RedConfirmBillRedReasonEnum reason : RedConfirmBillRedReasonEnum.values()) {
            // The raw value is compared by its string form, so a numeric or a string code both
            // match; the first enum constant with that code wins.
            if (reason.getCode().equals(redReason.toString())) {
                return reason.getBillCode();
            }
        }
        return null;
    }

    /**
     * 使用增值税发票的明细改写红字确认单的明细及合计金额
     */
    public static void replaceItems(DynamicObject confirmBill, DynamicObject invoice) {
        DynamicObjectCollection confirmItems = confirmBill.getDynamicObjectCollection("items");
        // Existing confirm items are discarded first, so the result holds exactly the invoice's
        // rows and never a mix.
        confirmItems.clear();
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        for (int i = 0; i < invoiceItems.size(); i++) {
            DynamicObject item = confirmItems.addNew();
            DynamicObjectUtil.copyDynamicObject(invoiceItems.get(i), item);
            // Sequence numbers are reset to 1, 2, 3 in invoice order, whatever the copy carried
            // over.
            item.set("seq", i + 1);
        }
        confirmBill.set("invoiceamount", invoice.getBigDecimal("invoiceamount"));
        confirmBill.set("totaltax", invoice.getBigDecimal("totaltax"));
        confirmBill.set("totalamount", invoice.getBigDecimal("totalamount"));
    }

    /**
     * 使用发票中的购方接收信息（邮箱、手机）改写红字确认单
     */
    public static void replaceWaitInvFromBillBuyerReceiveInvInfo(DynamicObject confirmBill, DynamicObject invoice) {
        // Blank invoice values never overwrite, so an existing email or phone on the confirm bill
        // survives when the invoice lacks one.
        if (StringUtils.isNotBlank(invoice.getString("buyeremail"))) {
            confirmBill.set("buyeremail", invoice.getString("buyeremail"));
        }
        if (StringUtils.isNotBlank(invoice.getString("buyerphone"))) {
            confirmBill.set("buyerphone", invoice.getString("buyerphone"));
        }
    }

    /**
     * 按红字确认单开具的数电红票明细不含折扣行：折扣行并入其被折扣行
     *
     * @param invoice 预览的发票json
     */
    public static void dealRedConfirmBillItem(JSONObject invoice) {
        boolean isEle = InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
        JSONArray items = invoice.getJSONArray("items");
        // The JSON is left untouched unless it is an all-e or e-paper invoice, its issue type is
        // the red-invoice code, and it has an items array.
        if (!isEle || !IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype")) || items == null) {
            return;
        }
        JSONArray newItems = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A merge happens only for a type "2" row directly followed by a type "1" row;
            // unpaired rows of either type are kept as they are.
            if ("2".equals(item.getString("rowtype")) && i + 1 < items.size()
                    && "1".equals(items.getJSONObject(i + 1).getString("rowtype"))) {
                JSONObject discount = items.getJSONObject(i + 1);
                // The merged row keeps both source ids joined by a comma, e.g. ids 11 and 12 give
                // "11,12".
                item.put("id", item.get("id") + "," + discount.get("id"));
                // Fields add pairwise: amount 100 with a following row of -10 gives 90, and tax
                // and taxamount are summed the same way.
                item.put("amount", add(item, discount, "amount"));
                item.put("tax", add(item, discount, "tax"));
                item.put("taxamount", add(item, discount, "taxamount"));
                item.put("rowtype", "0");
                BigDecimal num = BigDecimalUtil.getJsonBigDecimalVal(item.get("num"));
                // Unit prices are recomputed from the merged amounts only for a nonzero quantity;
                // otherwise the row keeps its previous unit prices.
                if (num.compareTo(BigDecimal.ZERO) != 0) {
                    item.put("unitprice", UnitPriceHelper.calcPriceOrNum(BigDecimalUtil.getJsonBigDecimalVal(item.get("amount")), num));
                    item.put("taxunitprice", UnitPriceHelper.calcPriceOrNum(BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount")), num));
                }
                // Skips the consumed row so it is not added again on its own.
                i++;
            }
            newItems.add(item);
        }
        invoice.put("items", newItems);
    }

    private static BigDecimal add(JSONObject item, JSONObject discount, String key) {
        return BigDecimalUtil.getJsonBigDecimalVal(item.get(key)).add(BigDecimalUtil.getJsonBigDecimalVal(discount.get(key)));
    }
}
