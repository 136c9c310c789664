/*
 * Builds red (negated) invoice data from blue invoices and their detail rows, and turns detail
 * collections into JSON arrays with fixed keys. blueInvoiceConvertToRed copies a blue invoice
 * header into a new sim_vatinvoice object, or returns an existing red one it finds, and gets its
 * rows from convertItemsBlueToRed. That method negates numeric fields through handleData. A fully
 * offset product and discount pair is dropped, and other discount pairs become one merged row
 * through handleItemWithZK and mergeData. For sim_original_bill, a discount row is folded into the
 * row generated just before it by handleOriginBillItemZK. convertRedDynamicObjectItemsToJsonArray
 * works out one negated deduction and passes it to buildNormalRedJson, which writes one JSON
 * object per detail row.
 */
package kd.imc.sim.formplugin.issuing.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * @Description: 红票工具类
 */
public class RedInvoiceUtil {

    private static final Log LOG = LogFactory.getLog(RedInvoiceUtil.class);

    /**
     * @return com.alibaba.fastjson.JSONArray
     * @Description 红字单动态对象发票明细集合转json数组
     * @params: [红票单动态对象, 蓝字单发票明细集合]
     */
    public static JSONArray convertRedDynamicObjectItemsToJsonArray(final DynamicObject blueInvoiceDynamicObject, final DynamicObjectCollection items) {
        //是否红字信息表，红字信息表不填充原发票明细信息
        boolean isRedInfo = false;
        // When the source entity is sim_red_info, isRedInfo keeps buildNormalRedJson from writing
        // the originalinvoiceitemid and itemremainredamount keys.
        if ("sim_red_info".equals(blueInvoiceDynamicObject.getDynamicObjectType().getName())) {
            isRedInfo = true;
        }
        JSONArray jsonArray = new JSONArray();
        //扣除额
        BigDecimal deduction;
        //（1）红字信息表扣除额为0
        if (blueInvoiceDynamicObject.getDataEntityType().getName().equals("sim_red_info")) {
            deduction = BigDecimal.ZERO;
        } else {
            //（2）其他取单据上的扣除额
            deduction = blueInvoiceDynamicObject.getBigDecimal("deduction");
        }
        // Example: a deduction of 12.50 is stripped to 12.5, negated to -12.5 and rescaled to
        // -12.50. This one value is written as kce on every row.
        BigDecimal bigDecimal = deduction.stripTrailingZeros();
        //扣除额取反
        final BigDecimal negate = bigDecimal.negate().setScale(2, RoundingMode.HALF_UP);

        //构建正常的明细json
        buildNormalRedJson(items, jsonArray, negate, isRedInfo);
        return jsonArray;
    }

    /**
     * @Description 构建正常的明细json
     * @params: [明细集合, json数组, 取反后的扣除额, 是否红字信息表]
     */
    private static void buildNormalRedJson(DynamicObjectCollection items, JSONArray jsonArray, final BigDecimal negate, boolean isRedInfo) {
        // Each detail row adds one JSON object to jsonArray, in collection order. jsonArray is
        // filled in place rather than returned.
        for (DynamicObject blueInvoiceItem : items) {
            JSONObject jsonObject = new JSONObject();
            // spmc is always an empty string, and the goods name goes under xmmc.
            jsonObject.put("spmc", "");
            jsonObject.put("xmmc", blueInvoiceItem.get("goodsname"));
            jsonObject.put("spbm", blueInvoiceItem.get("goodscode"));
            jsonObject.put("xmlx", blueInvoiceItem.get("rowtype"));
            String taxRate = blueInvoiceItem.getString("taxrate");
            jsonObject.put("sl", taxRate);
            // Only a zero rate gets a marked slText, chosen from the taxpremark and zerotaxmark
            // pair or an 出口 entry in zzstsgl. If no case matches, slText is left out of the
            // object.
            if (TaxRate.ZERO_PERCENT.getRateValue().equals(taxRate)) {
                if ("0".equals(blueInvoiceItem.getString("taxpremark")) && "3".equals(blueInvoiceItem.getString("zerotaxmark"))) {
                    jsonObject.put("slText", "0.00Z3");
                } else if ("1".equals(blueInvoiceItem.getString("taxpremark")) && "1".equals(blueInvoiceItem.getString("zerotaxmark"))) {
                    jsonObject.put("slText", "0.00Z1");
                } else if ("1".equals(blueInvoiceItem.getString("taxpremark")) && "2".equals(blueInvoiceItem.getString("zerotaxmark"))) {
                    jsonObject.put("slText", "0.00Z2");
                } else if (blueInvoiceItem.getString("zzstsgl").contains("出口")) { // 出口零税率标识
                    jsonObject.put("slText", "0.00Z0");
                }
            } else {
                // Any non-zero rate is copied to slText as the same text as sl.
                jsonObject.put("slText", taxRate);
            }
            jsonObject.put("ggxh", blueInvoiceItem.get("specification"));
            jsonObject.put("xmdw", blueInvoiceItem.get("unit"));
            // Every row gets the same negated header deduction, not a share of it.
            jsonObject.put("kce", negate);
            BigDecimal num = blueInvoiceItem.getBigDecimal("num");
            // A zero quantity is written as an empty string rather than 0.
            if (MathUtils.isZero(num)) {
                jsonObject.put("xmsl", "");
            } else {
                jsonObject.put("xmsl", getPriceOrNum(num));
            }
            BigDecimal unitPrice = (BigDecimal) blueInvoiceItem.get("unitprice");
            // A zero unit price blanks both price keys, and taxunitprice is read only when
            // unitprice is non-zero.
            if (MathUtils.isZero(unitPrice)) {
                jsonObject.put("xmdj", "");
                jsonObject.put("xmdjhs", "");
            } else {
                jsonObject.put("xmdj", getPriceOrNum(unitPrice));
                jsonObject.put("xmdjhs", getPriceOrNum(blueInvoiceItem.getBigDecimal("taxunitprice")));
            }

            // Amounts are rounded HALF_UP to two places and stored as strings, so 10.005 becomes
            // "10.01".
            jsonObject.put("xmje", blueInvoiceItem.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).toString());
            jsonObject.put("xmjehs", blueInvoiceItem.getBigDecimal("taxamount").setScale(2, RoundingMode.HALF_UP).toString());
            if (!isRedInfo) {
                // 原发票明细ID
                Object originalInvoiceItemId = blueInvoiceItem.get("originalinvoiceitemid");
                // A null original row id leaves the key out rather than writing null.
                if (originalInvoiceItemId != null) {
                    jsonObject.put("originalinvoiceitemid", originalInvoiceItemId.toString());
                }
                // 红字冲减剩余的上限
                jsonObject.put("itemremainredamount", blueInvoiceItem.getBigDecimal("itemremainredamount"));
            }
            // 开票申请明细id
            jsonObject.put("billsourceid", blueInvoiceItem.get("billsourceid"));
            // Tax uses the same two-place HALF_UP rounding as the amounts.
            jsonObject.put("se", blueInvoiceItem.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP).toString());
            jsonObject.put("unit", blueInvoiceItem.get("unit"));
            jsonArray.add(jsonObject);
        }
    }

    /**
     * Normalises the value through UnitPriceHelper.getValue, then uses toPlainString so the text
     * never has an exponent; 1E+2 prints as "100".
     */
    private static String getPriceOrNum(BigDecimal val) {
        val = UnitPriceHelper.getValue(val);
        return val.toPlainString();
    }

    /**
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     * @Description 蓝字单转红字，只做明细数据取反
     * @params: [蓝字单动态实体, 蓝字单明细集合, 蓝字转红字目标单据标识(sim_original_bill有特殊处理的地方)]
     */
    public static DynamicObjectCollection convertItemsBlueToRed(DynamicObject blueDynamicObject, DynamicObjectCollection detailList, String tableName) {
        // redDynamicObject only serves as the parent of the new collection. The row type comes
        // from the first detail row, so detailList must not be empty.
        DynamicObject redDynamicObject = BusinessDataServiceHelper.newDynamicObject(tableName);
        DynamicObjectCollection newRedItems = new DynamicObjectCollection(detailList.get(0).getDynamicObjectType(), redDynamicObject);
        //已生成的商品行数，用于定位折扣行作用的行
        int zkIndex = 0;
        for (int i = 0; i < detailList.size(); i++) {
            DynamicObject detail = (DynamicObject) detailList.get(i);
            String rowType = detail.getString("rowtype");
            // For sim_original_bill, a discounted row (type 2) is treated as a plain product row,
            // so the discount row after it goes to handleOriginBillItemZK instead of being merged.
            if (tableName.equals("sim_original_bill") && "2".equals(rowType)) {
                rowType = "0";
            }
            // 当前蓝字单明细对应的红字单明细
            DynamicObject newRedItem = null;
            if ("0".equals(rowType)) { //商品行
                // If the next row is a discount row whose taxamount cancels this row's, e.g. 100 +
                // (-100) = 0, i++ and continue skip both rows, and neither yields a red row.
                if (i + 1 < detailList.size()) {
                    DynamicObject nextRow = detailList.get(i + 1); //下一条数据
                    //判断下一条是否为折扣行且与本行价税合计相抵为0
                    final BigDecimal taxAmount = detail.getBigDecimal("taxamount");
                    final BigDecimal nextRowTaxAmount = nextRow.getBigDecimal("taxamount");
                    final BigDecimal addTaxAmount = taxAmount.add(nextRowTaxAmount);
                    //如果金额为0则不生成红字数据
                    if ("1".equals(nextRow.getString("rowtype")) && BigDecimal.ZERO.compareTo(addTaxAmount) == 0) {
                        i++;
                        continue;
                    }
                }
                // handleData copies the row with its amounts negated. Unit prices are kept.
                newRedItem = newRedItems.addNew();
                handleData(newRedItem, detail);
                zkIndex++;
            } else if ("2".equals(rowType)) { //被折扣行
                //判断是否被全部折扣，如果是不生成明细
                final DynamicObject beDiscountRow = detailList.get(i);
                // A type 2 row expects its discount row right after it at i + 1. That discount row
                // then matches no branch on the next pass, so it is not added on its own.
                final DynamicObject discountRow = detailList.get(i + 1);
                final BigDecimal amount = beDiscountRow.getBigDecimal("amount");
                final BigDecimal disAmount = discountRow.getBigDecimal("amount");
                // Equal absolute amounts (100 against -100) mean a full discount and no red row.
                // 100 against -20 gives one merged row.
                if (amount.abs().compareTo(disAmount.abs()) != 0) {
                    newRedItem = newRedItems.addNew();
                    handleItemWithZK(detailList, tableName, i, detail, newRedItem);
                }
            } else if ("1".equals(rowType) && tableName.equals("sim_original_bill")) {
                //折扣行
                handleOriginBillItemZK(blueDynamicObject, newRedItems, detail, zkIndex);
            }
            // 原发票明细ID等信息填充到红字明细
            if (newRedItem != null && tableName.equals("sim_vatinvoice")) {
                // Only sim_vatinvoice rows get the blue row's id and remaining red limits. For a
                // merged row these come from the discounted row.
                newRedItem.set("originalinvoiceitemid", detail.get("id"));
                newRedItem.set("itemremainredamount", detail.getBigDecimal("itemremainredamount"));
                newRedItem.set("itemremainredtax", detail.getBigDecimal("itemremainredtax"));
                // 开票申请明细id
                newRedItem.set("billsourceid", detail.get("billsourceid"));
            }
        }

        return newRedItems;
    }

    /**
     * 原始单据处理折扣行
     *
     * @param blueDynamicObject 蓝字单
     * @param newRedItems       转后的红字单
     * @param zkItem            折扣行
     * @param zkIndex           折扣行所处位置
     */
    public static void handleOriginBillItemZK(DynamicObject blueDynamicObject, DynamicObjectCollection newRedItems, DynamicObject zkItem, int zkIndex) {
        //折扣作用于折扣行的上一行，也就是被折扣的行，转红字后不单独生成折扣行，
        //而是在已生成的被折扣行上扣减折扣相关值。
        DynamicObject bzkItem = newRedItems.get(zkIndex - 1);
        // taxrate must parse as a decimal such as "0.13".
        final BigDecimal billItemTaxRate = new BigDecimal(bzkItem.getString("taxrate"));

        //不含税
        if ("0".equals(blueDynamicObject.get("hsbz"))) {
            //不含税原红字行-不含税折扣项
            BigDecimal newAmount = bzkItem.getBigDecimal("amount").subtract(zkItem.getBigDecimal("amount"));
            bzkItem.set("amount", newAmount);
            //不含税原红字行-税额
            final BigDecimal tax = newAmount.multiply(billItemTaxRate).setScale(2, RoundingMode.HALF_UP);
            bzkItem.set("tax", tax);
            final BigDecimal newHSAmount = tax.add(newAmount);
            //原红字行-含税金额
            bzkItem.set("taxamount", newHSAmount);
            // Quantity is recalculated from the new amount and unit price only when the row
            // already has a non-zero quantity.
            if (!MathUtils.isZero(bzkItem.getBigDecimal("num"))) {
                BigDecimal newNum = UnitPriceHelper.calcPriceOrNum(newAmount, bzkItem.getBigDecimal("unitprice"));
                bzkItem.set("num", newNum);
                bzkItem.set("remainvalidnum", newNum);
            }
            // In this branch remainvalidamount takes the tax-exclusive amount.
            bzkItem.set("remainvalidamount", newAmount);
            bzkItem.set("remainvalidtax", tax);
        } else {
            // 含税
            //原红字行-含税折扣项
            BigDecimal newHSAmount = bzkItem.getBigDecimal("taxamount").subtract(zkItem.getBigDecimal("taxamount"));
            bzkItem.set("taxamount", newHSAmount);
            //不含税金额
            BigDecimal newAmount = newHSAmount.divide(BigDecimal.ONE.add(billItemTaxRate), 2, RoundingMode.HALF_UP);
            bzkItem.set("amount", newAmount);
            //原红字行-税额
            BigDecimal tax = newHSAmount.subtract(newAmount);
            bzkItem.set("tax", tax);
            if (!MathUtils.isZero(bzkItem.getBigDecimal("num"))) {
                BigDecimal newNum = UnitPriceHelper.calcPriceOrNum(newHSAmount, bzkItem.getBigDecimal("taxunitprice"));
                bzkItem.set("num", newNum);
                bzkItem.set("remainvalidnum", newNum);
            }
            // In this branch remainvalidamount takes the tax-inclusive amount.
            bzkItem.set("remainvalidamount", newHSAmount);
            bzkItem.set("remainvalidtax", tax);
        }
        // Issued totals and deviations are reset to zero on the adjusted row in both branches.
        bzkItem.set("issuedamount", BigDecimal.ZERO);
        bzkItem.set("issuedtotaltaxamount", BigDecimal.ZERO);
        bzkItem.set("issuedtax", BigDecimal.ZERO);
        bzkItem.set("taxdeviation", BigDecimal.ZERO);
        bzkItem.set("amountdeviation", BigDecimal.ZERO);
        bzkItem.set("numdeviation", BigDecimal.ZERO);
    }

    /**
     * Works on a temporary entity of tableName whose entry is named after the detail list's own
     * entity type. handleData negates both the discounted row and the discount row there, and
     * mergeData writes one combined row into newRedItem.
     */
    private static void handleItemWithZK(DynamicObjectCollection detailList, String tableName, int i, DynamicObject detail, DynamicObject newRedItem) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(tableName);
        DynamicObjectCollection items = invoice.getDynamicObjectCollection(detailList.getDynamicObjectType().getName());
        //被折扣行
        final DynamicObject bzk = items.addNew();
        handleData(bzk, detail);
        //折扣行
        final DynamicObject zkDetail = detailList.get(i + 1);
        final DynamicObject zk = items.addNew();
        handleData(zk, zkDetail);
        mergeData(bzk, zk, newRedItem);
    }

    /**
     * 默认数据处理：单价保持原值，其余数值取反
     */
    private static void handleData(DynamicObject newObj, DynamicObject detail) {
        // Every property except id is copied. unitprice and taxunitprice keep their sign, any
        // other BigDecimal is negated unless zero, and all other values are copied as they are.
        for (IDataEntityProperty property : detail.getDynamicObjectType().getProperties()) {
            if ("id".equals(property.getName())) {
                continue;
            }
            if ("unitprice".equals(property.getName())) {
                //单价
                final BigDecimal value = detail.getBigDecimal(property.getName());
                newObj.set(property.getName(), value);
            } else if ("taxunitprice".equals(property.getName())) {
                final BigDecimal value = detail.getBigDecimal(property.getName());
                newObj.set(property.getName(), value);
            } else if (detail.get(property.getName()) instanceof BigDecimal) {
                BigDecimal value = detail.getBigDecimal(property.getName());
                if (value.compareTo(BigDecimal.ZERO) != 0) {
                    value = value.negate();
                }
                newObj.set(property.getName(), value);
            } else {
                newObj.set(property.getName(), detail.get(property.getName()));
            }
        }
    }

    /**
     * 合并被折扣行和折扣行，合成一行
     *
     * @param bzk 被折扣行
     * @param zk  折扣行
     * @param newObj 新对象
     */
    public static void mergeData(DynamicObject bzk, DynamicObject zk, DynamicObject newObj) {
        // All discounted-row properties are copied first. Amount, tax, taxamount, prices and
        // rowtype are then overwritten.
        final DataEntityPropertyCollection propertys = bzk.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : propertys) {
            newObj.set(property.getName(), bzk.get(property.getName()));
        }
        //（蓝字x）不含税
        BigDecimal amount1 = bzk.getBigDecimal("amount");

        //（蓝字y）不含税
        BigDecimal amount2 = zk.getBigDecimal("amount");
        //（蓝字x+蓝字y）不含税-->红冲的不含税
        BigDecimal amount3 = amount1.add(amount2);
        newObj.set("amount", amount3);

        //（蓝字x）税额
        BigDecimal tax1 = bzk.getBigDecimal("tax");
        //（蓝字y）税额
        BigDecimal tax2 = zk.getBigDecimal("tax");
        newObj.set("tax", tax1.add(tax2));
        //（蓝字x+蓝字y）含税-->红冲的含税
        BigDecimal taxamount = amount3.add(tax1.add(tax2));
        newObj.set("taxamount", taxamount);

        //合并之后重新计算单价和含税单价
        BigDecimal num = newObj.getBigDecimal("num");
        // With a zero quantity the unit prices copied from the discounted row are kept unchanged.
        if (new BigDecimal(0).compareTo(num) != 0) {
            BigDecimal unitprice = UnitPriceHelper.calcPriceOrNum(amount3, num);
            BigDecimal taxunitprice = UnitPriceHelper.calcPriceOrNum(taxamount, num);
            newObj.set("unitprice", unitprice);
            newObj.set("taxunitprice", taxunitprice);
        }

        //设置合并后的状态为普通行
        newObj.set("rowtype", "0");
    }

    /**
     * 蓝字增票转增票红票
     *
     * @param blueInvoiceObj 蓝字发票
     * @param isNewObj       是否直接新建，不查询已有红票
     * @return 红票动态实体
     */
    public static DynamicObject blueInvoiceConvertToRed(DynamicObject blueInvoiceObj, boolean isNewObj) {
        // isExit marks that a matching red invoice already exists. That invoice is then returned
        // without any changes.
        boolean isExit = false;
        DynamicObject redObject;
        if (isNewObj) {
            redObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        } else {
            // A red invoice counts as existing when it has the same orgid and original code and
            // number as the blue invoice, and an invoicestatus other than "6".
            QFilter qFilter = new QFilter("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(blueInvoiceObj.get("orgid")))
                    .and("originalinvoicecode", "=", blueInvoiceObj.get("invoicecode"))
                    .and("originalinvoiceno", "=", blueInvoiceObj.get("invoiceno"))
                    .and("invoicestatus", "!=", "6");
            // The first load reads only the id. The second load fetches the full object by that
            // primary key.
            redObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", qFilter.toArray());
            if (redObject != null) {
                redObject = BusinessDataServiceHelper.loadSingle(redObject.getPkValue(), "sim_vatinvoice");
                isExit = true;
            } else {
                redObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            }
        }
        if (isExit) {
            //已经存在红字票
            return redObject;
        }
        DataEntityPropertyCollection properties = blueInvoiceObj.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            // id is skipped so the red invoice keeps its own key. invoicingoperator is set
            // separately after the loop.
            if ("id".equals(property.getName()) || "invoicingoperator".equals(property.getName())) {
                continue;
            }
            if ("items".equals(property.getName())) {
                // Items are converted to negated red rows and copied into the red invoice's own
                // items entry.
                DynamicObjectCollection items = convertItemsBlueToRed(blueInvoiceObj, blueInvoiceObj.getDynamicObjectCollection("items"), "sim_vatinvoice");
                DynamicObjectCollection redItems = redObject.getDynamicObjectCollection("items");
                for (DynamicObject item : items) {
                    DynamicObject redItem = redItems.addNew();
                    DynamicObjectUtil.copyDynamicObject(item, redItem, false, true, true);
                }
            } else if (property instanceof EntryProp) {
                // Entry properties other than items are not copied.
                continue;
            } else if ("totalamount".equals(property.getName())) {
                // Totals are rounded HALF_UP to two places before negation, so 1130.005 becomes
                // -1130.01.
                BigDecimal value = blueInvoiceObj.getBigDecimal(property.getName()).setScale(2, RoundingMode.HALF_UP);
                redObject.set(property.getName(), value.negate());
            } else if ("invoiceamount".equals(property.getName())) {
                BigDecimal value = blueInvoiceObj.getBigDecimal(property.getName()).setScale(2, RoundingMode.HALF_UP);
                redObject.set(property.getName(), value.negate());
            } else if ("totaltax".equals(property.getName())) {
                BigDecimal value = blueInvoiceObj.getBigDecimal(property.getName()).setScale(2, RoundingMode.HALF_UP);
                redObject.set(property.getName(), value.negate());
            } else {
                redObject.set(property.getName(), blueInvoiceObj.get(property.getName()));
            }
        }
        // These assignments run after the copy loop, so they replace the values copied from the
        // blue invoice.
        redObject.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        redObject.set("originalinvoicecode", blueInvoiceObj.get("invoicecode"));
        redObject.set("originalinvoiceno", blueInvoiceObj.get("invoiceno"));
        redObject.set("originalissuetime", blueInvoiceObj.get("issuetime"));
        redObject.set("originalinvoicetype", blueInvoiceObj.get("invoicetype"));
        redObject.set("createtime", new Date());
        redObject.set("invoicecode", "");
        redObject.set("invoiceno", "");
        redObject.set("checkcode", "");
        redObject.set("skm", "");
        redObject.set("issuetime", null);
        // The deduction is negated without the rounding used for the totals.
        redObject.set("deduction", blueInvoiceObj.getBigDecimal("deduction").negate());
        redObject.set("taxedtype", blueInvoiceObj.get("taxedtype"));
        redObject.set("invoicestatus", null);
        redObject.set("remark", "");
        redObject.set("issuewritebackstatus", "0");
        redObject.set("issuewritebackreason", "");
        redObject.set("abolishwritebackstatus", "2");
        redObject.set("orderno", UUID.next());
        // thirdserialno is read back from the orderno just set, so the two always match.
        redObject.set("thirdserialno", redObject.getString("orderno"));
        redObject.set("issuestatus", IssueStatusEnum.none.getCode());
        redObject.set("invoicestatus", null);
        // 销方信息
        SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(Long.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoiceObj.get("orgid"))));
        redObject.set("salername", saleInfoByOrg.getSaleName());
        redObject.set("salertaxno", saleInfoByOrg.getSaleTaxNo());
        // 初始化可红冲上限和剩余可红冲上限
        redObject.set("remainredamount", BigDecimal.ZERO);
        redObject.set("canredtaxamount", BigDecimal.ZERO);
        try {
            // The operator is set as a basedata object of the property's base entity whose id is
            // the current user. If that fails for any reason, the raw user id is set instead.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(((BasedataProp) properties.get("invoicingoperator")).getBaseEntityId());
            object.set("id", Long.parseLong(RequestContext.get().getUserId()));
            redObject.set("invoicingoperator", object);
        } catch (Exception e) {
            redObject.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        }

        // billno keeps the value copied from the blue invoice. A generated number is assigned only
        // when it is blank.
        if (StringUtils.isBlank(redObject.getString("billno"))) {
            redObject.set("billno", "200_" + UUID.getBatchNumber() + "_0001");
        }
        return redObject;
    }

    /**
     * Defaults isNewObj to false, so an existing red invoice is looked up first.
     */
    public static DynamicObject blueInvoiceConvertToRed(DynamicObject blueInvoiceObj) {
        return blueInvoiceConvertToRed(blueInvoiceObj, false);
    }
}
