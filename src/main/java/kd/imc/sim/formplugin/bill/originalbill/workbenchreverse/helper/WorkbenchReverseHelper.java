/*
 * Builds reverse original bills ("sim_original_bill") from issued invoices and builds re-issue
 * bills from JSON. createReverseBill clones the source bill and drops its items. It then either
 * red-flushes or copies the invoice, which means converting a blue invoice to red and trimming
 * part-red rows with handlePartRedInvoice. The invoice becomes bill header and items through
 * convertInvoice2OriginalBill, and setBillDefaultValue then resets the issuance fields. The
 * billsourcetype value is set before setBillDefaultValue runs, because that method reads it to
 * choose how surplus amounts are filled. It is "B" for red flush, "C" for copy and "D" for
 * re-issue. The remaining helpers negate bill amounts and turn JSON into new or existing dynamic
 * objects, matching rows by id.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

public class WorkbenchReverseHelper {
    public static DynamicObject createReverseBill(DynamicObject bill, DynamicObject invoice, String operateKey) {
        // The deep clone keeps header values that the invoice copy does not overwrite. Its items
        // are cleared so that only rows derived from the invoice remain.
        DynamicObject reverseBill = (DynamicObject) OrmUtils.clone(bill, bill.getDataEntityType(), true, true);
        reverseBill.getDynamicObjectCollection("sim_original_bill_item").clear();

        // Any operate key containing "bill_red" takes the red-flush path. Every other key copies
        // the invoice as it is.
        if (operateKey.contains("bill_red")) {
            DynamicObject redInvoice = RedInvoiceUtil.blueInvoiceConvertToRed(invoice, true);
            // Trimming runs before the copy so the bill takes only the rows and totals still open
            // for red-flushing.
            handlePartRedInvoice(redInvoice);
            DynamicObjectUtil.copyDynamicObject(convertInvoice2OriginalBill(redInvoice), reverseBill, true, false, true);
            reverseBill.set("billsourcetype", "B");

            // With billsourcetype "B" already set, the defaults give the full invoiceamount and
            // totaltax as surplus.
            WorkbenchReverseHelper.setBillDefaultValue(reverseBill);
            BigDecimal deduction = reverseBill.getBigDecimal("deduction");
            // When there is a deduction, the deduction text in the blue remark is swapped for the
            // red value (see genDeductionRemark). Otherwise the remark is kept as it is.
            if (!MathUtils.isZero(deduction) && StringUtils.isNotBlank(invoice.get("remark"))) {
                reverseBill.set("invoiceremark", genDeductionRemark(invoice.getString("remark"), deduction));
            } else {
                reverseBill.set("invoiceremark", invoice.getString("remark"));
            }
            String invoiceCode = invoice.getString("invoicecode");
            String invoiceNo = invoice.getString("invoiceno");
            // The blue invoice's identity is stored in the "blue" fields, because
            // setBillDefaultValue has just cleared invoicecode, invoiceno and issuetime.
            reverseBill.set("blueinvoicecode", invoiceCode);
            reverseBill.set("blueinvoiceno", invoiceNo);
            reverseBill.set("originalissuetime", invoice.get("issuetime"));
            reverseBill.set("blueinvoicetype", invoice.get("invoicetype"));
            if (BillHelper.isRedInfo(reverseBill)){
                setRedInfo(reverseBill);
        }
        reverseBill.set("redreason", "1");
    } else{
        // The copy path keeps the invoice's own amounts and signs.
        DynamicObjectUtil.copyDynamicObject(WorkbenchReverseHelper.convertInvoice2OriginalBill(invoice), reverseBill, true, false, true);
        reverseBill.set("billsourcetype", "C");

        // 设置默认值
        WorkbenchReverseHelper.setBillDefaultValue(reverseBill);
        // These fields are set after setBillDefaultValue because that method nulls or zeroes them.
        // Setting them earlier would lose the invoice data.
        reverseBill.set("invoicecode", invoice.get("invoicecode"));
        reverseBill.set("invoiceno", invoice.get("invoiceno"));
        reverseBill.set("issuetime", invoice.get("issuetime"));
        reverseBill.set("invoicestatus", invoice.get("invoicestatus"));
        reverseBill.set("invoicedamount", invoice.get("invoiceamount"));
        reverseBill.set("invoicedtax", invoice.get("totaltax"));
        reverseBill.set("invoicedtotalamount", invoice.get("totalamount"));

    }
		// 更换购销方
		if ("02".equals(invoice.getString("specialtype"))) {
        reverseBill.set("buyername", invoice.getString("salername"));
        reverseBill.set("buyertaxno", invoice.getString("salertaxno"));
        String sellerBank = invoice.getString("salerbank");
        reverseBill.set("buyerbank", sellerBank);
        reverseBill.set("oribuyerbank", sellerBank);
        String sellerAddr = invoice.getString("saleraddr");
        reverseBill.set("buyeraddr", sellerAddr);
        reverseBill.set("oribuyeraddr", sellerAddr);

        reverseBill.set("salername", invoice.getString("buyername"));
        reverseBill.set("salertaxno", invoice.getString("buyertaxno"));
        reverseBill.set("saleraddr", invoice.getString("buyeraddr"));
        reverseBill.set("salerbank", invoice.getString("buyerbank"));
    }

		// A new id is given last, so the returned bill never keeps the cloned source bill's id.
		reverseBill.set("id",DBServiceHelper.genGlobalLongId());
    return reverseBill;
}

    /**
     * The applicant always defaults to seller. If the blue code or number is blank, nothing more
     * is looked up.
     */
    private static void setRedInfo(DynamicObject bill) {
        String invoiceCode = bill.getString("blueinvoicecode");
        String invoiceno = bill.getString("blueinvoiceno");
        bill.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        if (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceno)) {
            return;
        }
        // The lookup matches red info by org, original invoice code and number, status "3", and
        // infosource other than "5".
        QFilter qFilter = new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"))).and("originalinvoicecode", "=", invoiceCode)
                    .and("originalinvoiceno", "=", invoiceno).and("status", "=", "3")
                    .and("infosource", "!=", "5");
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info",String.join(",", "infocode", "applicant", "infosource"),qFilter.toArray());
        // A record with infosource "6" is ignored, just like a missing one, and the applicant then
        // stays seller.
        if (redInfo == null || "6".equals(redInfo.getString("infosource"))) {
            return;
        }
        bill.set("infocode", redInfo.getString("infocode"));
        String applicant = redInfo.getString("applicant");
        // Any non-blank applicant on the red info other than seller becomes BUYERNODEDUCTED on the
        // bill.
        if (StringUtils.isNotBlank(applicant) && !RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            bill.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
        }
    }

    public static DynamicObject convertInvoice2OriginalBill(DynamicObject invoice) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // Only the header is copied here. Items are rebuilt one by one below, each with a new id.
        DynamicObjectUtil.copyDynamicObjectWithOutItems(invoice, bill);
        bill.set("id",DBServiceHelper.genGlobalLongId());

        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        for (DynamicObject invoiceItem : invoiceItems) {
            DynamicObject billItem = billItems.addNew();
            DynamicObjectUtil.copyDynamicObject(invoiceItem, billItem);
            billItem.set("id",DBServiceHelper.genGlobalLongId());
            DynamicObject  taxCode  = TaxClassCodeCheckHelper.geTaxCode(billItem.getString("goodscode"));
            billItem.set("taxratecodeid", taxCode);
            String goodsName = billItem.getString("goodsname");
            // A name such as "*Food*Apple" splits into ["", "Food", "Apple"], giving goodsname
            // "Apple" and goodssimplename "Food". Names with any other number of parts are left
            // unchanged.
            if (goodsName.contains("*")) {
                String[] array = goodsName.split("\\*");
                if (array.length == 3) {
                    billItem.set("goodsname", array[2]);
                    billItem.set("goodssimplename", array[1]);
                }
            }

            String invoiceRowType = invoiceItem.getString("rowtype");
            // Invoice row types "0" and "2" both map to bill row type "2". Other row types keep
            // the copied value.
            boolean isNormal = "0".equals(invoiceRowType) || "2".equals(invoiceRowType);
            if (isNormal) {
                billItem.set("rowtype", "2");
            }

            String zzstsgl = invoiceItem.getString("zzstsgl");
            billItem.set("policycontants", zzstsgl);
            String taxPremark = invoiceItem.getString("taxpremark");
            billItem.set("policylogo", taxPremark);

            // A zero rate with taxpremark "0" and no zzstsgl gets a fixed ordinary zero-rate
            // policy text.
            if (TaxRate.ZERO_PERCENT.getRateValue().equalsIgnoreCase(invoiceItem.getString("taxrate"))
                    && ("0".equalsIgnoreCase(taxPremark)
                    && StringUtils.isBlank(zzstsgl))) {
                billItem.set("policycontants", "普通零税率");
            }

            // The link to the blue invoice row comes from originalinvoiceitemid.
            // handlePartRedInvoice nulls this when the invoice is fully red-flushed.
            billItem.set("blueinvoiceitemid", invoiceItem.get("originalinvoiceitemid"));
        }
        bill.set("taxationstyle", invoice.get("taxedtype"));
        // The sequence has the form "100_" plus a new batch number plus "_0001".
        bill.set("originbillseq", "100_" + UUID.getBatchNumber() + "_0001");
        bill.set("invoiceremark", invoice.get("remark"));

        bill.set("taxationstyle", invoice.get("taxedtype"));
        return bill;
    }

    /**
     * 对单据及明细的金额、数量取反
     */
    public static void reverseBillAmount(DynamicObject bill) {
        // Each listed header amount and each item amount is negated in place, so calling this
        // twice restores the original signs.
        reverse(bill, "totalamount");
        reverse(bill, "invoiceamount");
        reverse(bill, "totaltax");
        reverse(bill, "oldtotalamount");
        reverse(bill, "surplusamount");
        reverse(bill, "surplustax");
        reverse(bill, "deduction");
        reverseItem(bill);

    }

    private static void reverse(DynamicObject obj, String keyName) {
        obj.set(keyName, obj.getBigDecimal(keyName).negate());
    }

    private static void reverseItem(DynamicObject bill) {
        // Nine amount, quantity and remaining-value fields are negated on every item.
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            reverse(item, "taxamount");
            reverse(item, "tax");
            reverse(item, "amount");
            reverse(item, "num");
            reverse(item, "remainvalidamount");
            reverse(item, "remainvalidtax");
            reverse(item, "remainvalidnum");
            reverse(item, "orinum");
            reverse(item, "oritaxamount");
        }
    }

    /**
     * 获取动态数据对象
     */
    public static DynamicObject[] getDynamicObjectListFromJSONArray(JSONArray jsonArray, String entityName) {
        // The result has the same length and order as the JSON array. Each element is a new entity
        // filled from the JSON, items included.
        DynamicObject[] arr = new DynamicObject[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
            DynamicObjectUtil.json2DynamicObjectContainItems(jsonObject, obj, true);
            arr[i] = obj;
        }
        return arr;
    }

    /**
     * 覆盖json到动态属性中, 不覆盖单据体
     */
    public static void overrideJsonArray2Dynamic(JSONArray billRequestArr, DynamicObject[] reverseBillList) {
        // Only header fields are overwritten. Entry collections are left untouched.
        overrideJsonArray2Dynamic(billRequestArr, reverseBillList, false);
    }

    /**
     * 覆盖json到动态属性中
     *
     * @param overrideEntry   是否覆盖json单据体值
     */
    public static void overrideJsonArray2Dynamic(JSONArray billRequestArr, DynamicObject[] reverseBillList, boolean overrideEntry) {
        // The property list is taken from the first bill, so the array must be non-empty and every
        // bill must share that entity type.
        DataEntityPropertyCollection properties = reverseBillList[0].getDataEntityType().getProperties();
        List<IDataEntityProperty> entryList = properties.stream().filter(property -> property instanceof EntryProp).collect(Collectors.toList());

        // Bills are indexed by id. Two bills with the same id make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> reverseBillMap = Stream.of(reverseBillList).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (int i = 0; i < billRequestArr.size(); i++) {
            JSONObject reverseBillJson = billRequestArr.getJSONObject(i);
            DynamicObject reverseBill = reverseBillMap.get(reverseBillJson.getLong("id"));
            // A JSON bill whose id matches no given bill is skipped.
            if (reverseBill == null) {
                continue;
            }
            // nullOverride is true, so null or blank JSON values clear the matching fields.
            overrideJson2Dynamic(reverseBillJson, reverseBill, true);

            // 覆盖单据体
            if (overrideEntry) {
                // Rows are matched by item id inside each entry. JSON rows with no match are
                // skipped, so no rows are ever added or removed here.
                for (IDataEntityProperty property : entryList) {
                    JSONArray jsonArray = reverseBillJson.getJSONArray(property.getName());
                    if (jsonArray == null) {
                        continue;
                    }
                    DynamicObjectCollection items = reverseBill.getDynamicObjectCollection(property.getName());
                    Map<Long, DynamicObject> itemMap = items.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                    for (int j = 0; j < jsonArray.size(); j++) {
                        JSONObject itemJson = jsonArray.getJSONObject(j);
                        DynamicObject item = itemMap.get(itemJson.getLong("id"));
                        if (item == null) {
                            continue;
                        }
                        overrideJson2Dynamic(itemJson, item, true);
                    }
                }
            }
        }
    }

    /**
     * 覆盖json单据头
     *
     * @param nullOverride json中属性值为空时是否仍覆盖, true: 覆盖为空值, false: 保留原值
     */
    public static void overrideJson2Dynamic(JSONObject reverseBillJson, DynamicObject reverseBill, boolean nullOverride) {
        DataEntityPropertyCollection properties = reverseBill.getDataEntityType().getProperties();
        Set<Map.Entry<String, Object>> entries = reverseBillJson.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            // JSON keys that are not properties of the entity are ignored. Entry properties are
            // also skipped, since entries are handled by the caller.
            IDataEntityProperty property = properties.get(entry.getKey());
            if (property == null) {
                continue;
            }

            // 单据体不在此处覆盖
            if (property instanceof EntryProp) {
                continue;
            }
            Object value = entry.getValue();
            // With nullOverride false, null or blank values leave the current value in place.
            if ((value == null || StringUtils.isBlank(value)) && !nullOverride) {
                continue;
            }
            reverseBill.set(entry.getKey().toLowerCase(), entry.getValue());
        }
    }

    /**
     * @return 返回差额征税备注信息
     */
    public static String genDeductionRemark(String remark, BigDecimal deduction) {
        // The numbers are formatted with BigDecimal.toString, so scale must match. For deduction
        // -100, "差额征税：100。" in the remark becomes "差额征税：-100。", but "差额征税：100.00。" would not be
        // found. If the text is not found, the remark is returned unchanged.
        String blueDeducRemark = String.format("差额征税：%s。", deduction.negate());
        String deducRemark = String.format("差额征税：%s。", deduction);
        return remark.replace(blueDeducRemark, deducRemark);
    }

    /**
     * 通览冲红类型, 设置默认值
     */
    public static void setBillDefaultValue(DynamicObject bill) {
        // The bill number is blanked, the invoice identity is cleared and every issued amount is
        // zeroed. The bill starts again in status "6" with today's dates and the current user as
        // creator.
        bill.set("billno", "");
        // 清理正数发票信息
        bill.set("invoicecode", null);
        bill.set("invoiceno", null);
        bill.set("issuetime", null);
        bill.set("invoicestatus", null);

        // 已开发票信息
        bill.set("invoicedtotalamount", BigDecimal.ZERO);
        bill.set("invoicedtax", BigDecimal.ZERO);
        bill.set("invoicedamount", BigDecimal.ZERO);
        // 主档已开发票余额、已开发票税额、剩余可开发票金额
        bill.set("mainissuedamount", BigDecimal.ZERO);
        bill.set("mainissuedtax", BigDecimal.ZERO);
        bill.set("maintaxdeviation", BigDecimal.ZERO);
        // 待确认金额
        bill.set("confirmamount", BigDecimal.ZERO);

        bill.set("billstatus", BillHelper.getBillStatusByTableName("sim_original_bill", "6"));
        bill.set("billdate", new Date());
        bill.set("createdate", new Date());
        bill.set("creator", RequestContext.get().getUserId());
        bill.set("confirmstate", "0");
        bill.set("validstate", "0");
        bill.set("split", "1");
        bill.set("priority", "0");
        bill.set("billsource", "6");
        // oldtotalamount takes the totalamount the bill has at this moment, so any sign change
        // must be made before this call.
        bill.set("oldtotalamount", bill.get("totalamount"));

        // Copied bills ("C") have nothing left to issue. Every other source keeps the full amount
        // and tax as surplus.
        if ("C".equals(bill.getString("billsourcetype"))) {
            bill.set("surplusamount", BigDecimal.ZERO);
            bill.set("surplustax", BigDecimal.ZERO);
        } else {
            // 剩余可开金额为全额
            bill.set("surplusamount", bill.get("invoiceamount"));
            bill.set("surplustax", bill.get("totaltax"));
        }
        // A zero or positive total gives "1" and a negative one gives "-1". For example, -113
        // gives "-1".
        bill.set("billproperties", bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1");

        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // When hsbz is "1", the remaining amount is tracked against taxamount, otherwise against
        // amount.
        boolean isTax = "1".equals(bill.getString("hsbz"));
        for (DynamicObject item : items) {
            item.set("remainvalidnum", item.get("num"));
            item.set("remainvalidtax", item.get("tax"));
            item.set("remainvalidamount", item.get(isTax ? "taxamount" : "amount"));
            item.set("orinum", item.get("num"));
            item.set("oritaxamount", item.get("taxamount"));

            // The ori fields record each row's price, unit, name and specification as they stand
            // now.
            item.set("oriunitprice", item.get("unitprice"));
            item.set("oriunit", item.get("unit"));
            item.set("origoodsname", item.get("goodsname"));
            item.set("orispecification", item.get("specification"));
        }
    }

    /**
     * 处理部分红冲发票重新开红票处理
     */
    public static void handlePartRedInvoice(DynamicObject redInvoice) {
        DynamicObjectCollection items = redInvoice.getDynamicObjectCollection("items");
        // 全部都红冲完成
        if (items.stream().allMatch(item -> item.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) == 0)) {
            for (DynamicObject item : items) {
                item.set("originalinvoiceitemid", null);
            }
            return;
        }
        boolean isTax = "1".equals(redInvoice.getString("hsbz"));
        // 正数发票变为负数发票, 金额是负数
        Iterator<DynamicObject> iterator = items.iterator();
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            // The remaining amounts are positive on the blue row and are negated to match the red
            // invoice's negative amounts.
            BigDecimal itemRemainRedAmount = item.getBigDecimal("itemremainredamount").negate();
            BigDecimal tax = item.getBigDecimal("itemremainredtax").negate();
            // 找到剩余金额 0, 的发票行, 移出, 不重新开负票
            if (itemRemainRedAmount.compareTo(BigDecimal.ZERO) == 0) {
                // Rows with nothing left to red-flush are removed from the invoice.
                iterator.remove();
            } else {
                // Example: a row with amount -100, remaining amount 40 and remaining tax 5.2
                // becomes amount -40, tax -5.2 and taxamount -45.2. Its quantity is then
                // recomputed from the tax-inclusive or tax-exclusive price depending on hsbz.
                if (itemRemainRedAmount.compareTo(item.getBigDecimal("amount")) != 0) {
                    item.set("amount", itemRemainRedAmount);
                    item.set("tax", tax);
                    item.set("taxamount", itemRemainRedAmount.add(tax));
                    if (isTax) {
                        calcNum(item, item.getBigDecimal("taxamount"), item.getBigDecimal("taxunitprice"));
                    } else {
                        calcNum(item, item.getBigDecimal("amount"), item.getBigDecimal("unitprice"));
                    }
                }
                // Totals are summed only over kept rows. For example, the row above alone gives
                // invoiceamount -40, totaltax -5.2 and totalamount -45.2.
                totalAmount = totalAmount.add(item.getBigDecimal("amount"));
                totalTax = totalTax.add(item.getBigDecimal("tax"));
            }
        }
        redInvoice.set("invoiceamount", totalAmount);
        redInvoice.set("totaltax", totalTax);
        redInvoice.set("totalamount", totalAmount.add(totalTax));

    }

    private static void calcNum(DynamicObject item, BigDecimal amount, BigDecimal price) {
        // A null or zero price leaves the quantity as it is.
        if (MathUtils.isNullOrZero(price)) {
            return;
        }
        item.set("num", UnitPriceHelper.calcPriceOrNum(amount, price));
    }

    public static DynamicObject createReIssueBill(JSONObject redBillJson, boolean isRedFlush) {
        DynamicObject reIssueBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // json 覆盖单据与单据体
        DynamicObjectUtil.json2DynamicObjectContainItems(redBillJson, reIssueBill);
        // The bill and each of its items get new ids, so nothing from the JSON identity is reused.
        reIssueBill.set("id", DBServiceHelper.genGlobalLongId());
        reIssueBill.set("originbillseq", "100_" + UUID.getBatchNumber() + "_0001");
        reIssueBill.set("billsourcetype", "D");

        DynamicObjectCollection items = reIssueBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("id", DBServiceHelper.genGlobalLongId());
        }

        if (isRedFlush) {
            // On a red flush the amounts are negated, and then the remark is rewritten with the
            // new deduction. A JSON deduction of -100 becomes 100, and "差额征税：-100。" becomes
            // "差额征税：100。".
            BillHelper.clearRedInvoiceData(reIssueBill);
            // 金额取反
            WorkbenchReverseHelper.reverseBillAmount(reIssueBill);
            BigDecimal deduction = reIssueBill.getBigDecimal("deduction");
            String invoiceRemark = reIssueBill.getString("invoiceremark");
            if (!MathUtils.isZero(deduction) && StringUtils.isNotBlank(invoiceRemark)) {
                reIssueBill.set("invoiceremark", WorkbenchReverseHelper.genDeductionRemark(invoiceRemark, deduction));
            }
        }
        // 设置默认值
        WorkbenchReverseHelper.setBillDefaultValue(reIssueBill);
        reIssueBill.set("billproperties", reIssueBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1");
        return reIssueBill;
    }
}
