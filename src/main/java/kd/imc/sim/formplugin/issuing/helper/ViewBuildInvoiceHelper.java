/*
 * Builds an unsaved invoice DynamicObject from an issuing form and its page cache, checking the
 * data along the way. buildInvoiceByView copies header fields from the view model, turns the item
 * JSON rows into the "items" entry while adding up amount and tax, and then fills the special
 * entry collections. Deductions, freights, travelers and vehicle or vessel tax rows come from JSON
 * strings in the page cache, and estate sales and co-buyers come from model entries. It then sets
 * totals and header defaults, runs the check services, and writes per-item tax adjustments back to
 * linked original bills and relation rows. The deal* helpers read specialtype and taxedtype from
 * the invoice as copied from the view, before buildInvoiceMainData applies its own specialtype
 * defaults.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.AllELqInvoiceConstant;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.BeanUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 从页面构造DynamicObject
 */
public class ViewBuildInvoiceHelper {

    /**
     * 处理货运明细
     *
     * @param plugin               页面
     * @param waitInvoiceDynamicObject 单据数据
     */
    public static void dealFreightItems(AbstractFormPlugin plugin,
                                        DynamicObject waitInvoiceDynamicObject) {
        // Freight rows are built only when specialtype is exactly "E04". Any other value returns
        // at once and leaves the existing "freights" entries untouched.
        if (!"E04".equals(waitInvoiceDynamicObject.getString("specialtype"))) {
            return;
        }
        // The rows arrive as a JSON array string under the page cache key "freightItem". The entry
        // is cleared first so that a repeated build replaces rows instead of appending to them. An
        // empty or missing cache value leaves the entry empty.
        String freights = (String) plugin.getPageCache().get("freightItem");
        DynamicObjectCollection freightItems = waitInvoiceDynamicObject.getDynamicObjectCollection("freights");
        freightItems.clear();

        if (StringUtils.isNotEmpty(freights)) {
            // Each array element is cast to JSONObject, and its five fields are copied as they
            // are, with no presence or format checks.
            JSONArray dedcArray = JSONObject.parseArray(freights);
            int rowIndex = 1;
            for (Object o : dedcArray) {
                JSONObject row = (JSONObject) o;
                DynamicObject item = freightItems.addNew();
                item.set("startplace", row.get("startplace"));
                item.set("endplace", row.get("endplace"));
                item.set("transporttype", row.get("transporttype"));
                item.set("licenseplate", row.get("licenseplate"));
                item.set("transportgoods", row.get("transportgoods"));
                rowIndex++;
            }
        }
    }

    /**
     * 处理车船税明细
     *
     * @param plugin           页面
     * @param invoiceDynamicObject 单据数据
     */
    public static void dealVesselShipItems(AbstractFormPlugin plugin,
                                           DynamicObject invoiceDynamicObject) {
        // Runs only for specialtype "E07". The item rows are checked first: any row whose rowtype
        // is "2" or "0" must have a unit of exactly "辆". Rows of other types are skipped, and the
        // first failing row throws with the bill number.
        if ("E07".equals(invoiceDynamicObject.getString("specialtype"))) {
            String billNo = invoiceDynamicObject.getString("billno");
            // 校验商品明细单位必须为辆
            DynamicObjectCollection itemObjectCollection = invoiceDynamicObject.getDynamicObjectCollection("items");
            for (DynamicObject itemObject : itemObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                if ("2".equals(rowtype) || "0".equals(rowtype)) {
                    if (!"辆".equals(unit)) {
                        String errorMsg = String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo);
                        throw new MsgException(errorMsg);
                    }
                }
            }
            // The vehicle and vessel rows come from the page cache key "vesselShipItem" as a JSON
            // array string. Existing entries are cleared so the cached rows fully replace them.
            String vesselShipList = (String) plugin.getPageCache().get("vesselShipItem");
            DynamicObjectCollection vesselShipCollection = invoiceDynamicObject.getDynamicObjectCollection("vehichevesselships");
            if (!vesselShipCollection.isEmpty()) {
                vesselShipCollection.clear();
            }
            // A blank string or the literal "[]" is rejected before parsing, so an E07 invoice
            // cannot be built without at least one row.
            if (StringUtils.isBlank(vesselShipList) || "[]".equals(vesselShipList)) {
                String errorMsg = String.format(ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!", "BillValidaterHelper_134", "imc-sim-service", new Object[0]), billNo);
                throw new MsgException(errorMsg);
            }
            if (StringUtils.isNotEmpty(vesselShipList)) {
                JSONArray jsonArray = JSONObject.parseArray(vesselShipList);
                // checkVesselShipIsAllNull also validates every row's three amounts and may throw
                // itself. A true result means every row was fully blank, which is rejected in the
                // same way as an empty list.
                boolean flag = checkVesselShipIsAllNull(jsonArray);
                if (flag) {
                    String errorMsg = String.format(ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!", "BillValidaterHelper_134", "imc-sim-service", new Object[0]), billNo);
                    throw new MsgException(errorMsg);
                }
                for (Object object : jsonArray) {
                    JSONObject jsonObject = (JSONObject) object;
                    String policyNo = jsonObject.getString("policyno");
                    String vehiclecode = jsonObject.getString("vehiclecode");
                    String shipsNo = jsonObject.getString("shipsno");
                    String perioddate = jsonObject.getString("perioddate");
                    BigDecimal vehiclevesselamount = jsonObject.getBigDecimal("vehiclevesselamount");
                    BigDecimal vehiclelateamount = jsonObject.getBigDecimal("vehiclelateamount");
                    BigDecimal vehicletotalamount = jsonObject.getBigDecimal("vehicletotalamount");

                    // All seven values are tested with StringUtils.isBlank, and one blank value
                    // aborts the whole build. A partly filled row is therefore never stored; the
                    // amounts here are already BigDecimal from getBigDecimal.
                    Object[] array = new Object[]{policyNo, vehiclecode, shipsNo, perioddate, vehiclevesselamount, vehiclelateamount, vehicletotalamount};
                    for (Object element : array) {
                        if (StringUtils.isBlank(element)) {
                            String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，保险单号、车牌号/船舶登记号、金额等特定信息必填!", "BillValidaterHelper_135", "imc-sim-service", new Object[0]);
                            throw new MsgException(errorMsg);
                        }
                    }
                    DynamicObject vesselShipItem = vesselShipCollection.addNew();
                    // set值
                    vesselShipItem.set("policyno", policyNo);
                    vesselShipItem.set("vehiclecode", vehiclecode);
                    // 税款所属期，格式为"起始月 结束月"
                    vesselShipItem.set("perioddate", perioddate);
                    // The tax period is stored as one string, "start end", split on a single
                    // space. "yyyy-MM yyyy-MM" splits into two parts. A value with no space leaves
                    // the end null, and two spaces make the second part empty; both cases throw
                    // below.
                    String[] periodDateArray = perioddate.split(" ");
                    String periodStartDate = periodDateArray[0];
                    String periodEndDate = periodDateArray.length > 1 ? periodDateArray[1] : null;
                    if (StringUtils.isBlank(periodStartDate) || StringUtils.isBlank(periodEndDate)) {
                        String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，税款所属期字段必填!", "BillValidaterHelper_137", "imc-sim-service", new Object[0]);
                        throw new MsgException(errorMsg);
                    }
                    // Each half is parsed with the "yyyy-MM" pattern, so each must be a year and
                    // month only.
                    vesselShipItem.set("periodstartdate", DateUtils.stringToDate(periodStartDate, "yyyy-MM"));
                    vesselShipItem.set("periodenddate", DateUtils.stringToDate(periodEndDate, "yyyy-MM"));
                    vesselShipItem.set("shipsno", shipsNo);
                    vesselShipItem.set("vehiclevesselamount", vehiclevesselamount);
                    vesselShipItem.set("vehiclelateamount", vehiclelateamount);
                    vesselShipItem.set("vehicletotalamount", vehicletotalamount);
                }
            }
        }
    }

    /**
     * 处理旅客运输明细
     *
     * @param plugin           页面
     * @param invoiceDynamicObject 单据数据
     */
    public static void dealTravelrItems(AbstractFormPlugin plugin,
                                        DynamicObject invoiceDynamicObject) {
        // Runs only for specialtype "E09". Item rows whose rowtype is "0" or "2" are counted, and
        // more than one such row is rejected.
        if ("E09".equals(invoiceDynamicObject.getString("specialtype"))) {
            // 校验商品明细不能多于1行
            DynamicObjectCollection itemObjectCollection = invoiceDynamicObject.getDynamicObjectCollection("items");
            int count = countItemNumMethod(itemObjectCollection);

            if (count > 1) {
                String errorMsg = ResManager.loadKDString("旅客运输只支持一行商品明细", "BillValidaterHelper_129", "imc-sim-service", new Object[0]);
                throw new MsgException(errorMsg);
            }
            // Traveler rows come from the page cache key "travelerItem". Existing entries are
            // cleared before the rows are rebuilt.
            String travelerList = (String) plugin.getPageCache().get("travelerItem");
            DynamicObjectCollection travelerCollection = invoiceDynamicObject.getDynamicObjectCollection("travelers");
            if (!travelerCollection.isEmpty()) {
                travelerCollection.clear();
            }
            // Unlike the vehicle and vessel rows, a missing, empty or fully blank traveler list is
            // accepted, and the method leaves the travelers entry empty.
            if (StringUtils.isNotEmpty(travelerList)) {
                JSONArray jsonArray = JSONObject.parseArray(travelerList);
                boolean flag = checkTravelerIsAllNull(jsonArray);
                if (flag) {
                    return;
                }
                // No field is required here; each value is copied as read. traveldate is parsed
                // with DateUtils.stringToDate using its default pattern.
                for (Object object : jsonArray) {
                    JSONObject jsonObject = (JSONObject) object;
                    String traveler = jsonObject.getString("traveler");
                    String startPlace = jsonObject.getString("travelerstartplace");
                    String endPlace = jsonObject.getString("travelerendplace");
                    String transportType = jsonObject.getString("travelertransporttype");
                    String cardNo = jsonObject.getString("travelercardno");
                    String cardType = jsonObject.getString("travelercardtype");
                    String seatClass = jsonObject.getString("travelerseatclass");
                    String travelDate = jsonObject.getString("traveldate");
                    DynamicObject travelerItem = travelerCollection.addNew();
                    // set值
                    travelerItem.set("traveler", traveler);
                    travelerItem.set("travelerstartplace", startPlace);
                    travelerItem.set("travelerendplace", endPlace);
                    travelerItem.set("travelertransporttype", transportType);
                    travelerItem.set("travelercardno", cardNo);
                    travelerItem.set("travelercardtype", cardType);
                    travelerItem.set("travelerseatclass", seatClass);
                    travelerItem.set("traveldate", DateUtils.stringToDate(travelDate));
                }
            }
        }
    }

    /**
     * Counts item rows whose rowtype is "0" or "2", and a null or empty collection gives 0. For
     * example, rowtypes "0", "1", "2" give a count of 2.
     */
    private static int countItemNumMethod(DynamicObjectCollection itemObjectCollection) {
        int count = 0;
        if (itemObjectCollection == null || itemObjectCollection.isEmpty()) {
            return count;
        }
        for (DynamicObject dynamicObject : itemObjectCollection) {
            String rowtype = dynamicObject.getString("rowtype");
            if ("0".equals(rowtype) || "2".equals(rowtype)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Does two jobs in one pass. For each row it requires the three amount fields to be present,
     * non-empty and parseable, and throws on the first failure. It then counts the rows whose
     * seven values are all blank. Because the amount checks run first, a row with empty amounts
     * throws before it can be counted as blank.
     */
    private static boolean checkVesselShipIsAllNull(JSONArray jsonArray) {
        int num = 0;
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            String policyNo = jsonObject.getString("policyno");
            String vehiclecode = jsonObject.getString("vehiclecode");
            String shipsNo = jsonObject.getString("shipsno");
            String perioddate = jsonObject.getString("perioddate");
            if ("".equals(jsonObject.get("vehiclevesselamount")) || jsonObject.get("vehiclevesselamount") == null) {
                String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，保险单号、车牌号/船舶登记号、金额等特定信息必填!", "BillValidaterHelper_135", "imc-sim-service", new Object[0]);
                throw new MsgException(errorMsg);
            }
            if ("".equals(jsonObject.get("vehiclelateamount")) || jsonObject.get("vehiclelateamount") == null) {
                String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，保险单号、车牌号/船舶登记号、金额等特定信息必填!", "BillValidaterHelper_135", "imc-sim-service", new Object[0]);
                throw new MsgException(errorMsg);
            }
            if ("".equals(jsonObject.get("vehicletotalamount")) || jsonObject.get("vehicletotalamount") == null) {
                String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，保险单号、车牌号/船舶登记号、金额等特定信息必填!", "BillValidaterHelper_135", "imc-sim-service", new Object[0]);
                throw new MsgException(errorMsg);
            }
            if (!checkAmountRule(jsonObject.get("vehiclevesselamount"))) {
                throw new MsgException(ResManager.loadKDString("特殊票种类型为：代收车船税时，金额相关字段必须是数字", "BillValidaterHelper_136", "imc-sim-service", new Object[0]));
            }
            if (!checkAmountRule(jsonObject.get("vehiclelateamount"))) {
                throw new MsgException(ResManager.loadKDString("特殊票种类型为：代收车船税时，金额相关字段必须是数字", "BillValidaterHelper_136", "imc-sim-service", new Object[0]));
            }
            if (!checkAmountRule(jsonObject.get("vehicletotalamount"))) {
                throw new MsgException(ResManager.loadKDString("特殊票种类型为：代收车船税时，金额相关字段必须是数字", "BillValidaterHelper_136", "imc-sim-service", new Object[0]));
            }
            BigDecimal vehiclevesselamount = jsonObject.getBigDecimal("vehiclevesselamount");
            BigDecimal vehiclelateamount = jsonObject.getBigDecimal("vehiclelateamount");
            BigDecimal vehicletotalamount = jsonObject.getBigDecimal("vehicletotalamount");
            // The amounts in this array are the BigDecimal values parsed just above, and the four
            // string fields are the raw JSON strings.
            Object[] array = new Object[]{policyNo, vehiclecode, shipsNo, perioddate, vehiclevesselamount, vehiclelateamount, vehicletotalamount};
            int count = 0;
            for (Object element : array) {
                if (StringUtils.isBlank(element)) {
                    count += 1;
                }
            }
            if (array.length == count) {
                num += 1;
            }
        }
        // Returns true only when the array has at least one row and every row is fully blank. An
        // empty array gives false.
        return num > 0 && num == jsonArray.size() ? true : false;
    }


    /**
     * Accepts any value whose toString parses with Double.parseDouble and rejects null or any
     * parse failure. For example, "12.50" and "1e3" pass, while "abc" and "" fail.
     */
    private static boolean checkAmountRule(Object amountObject) {
        if (amountObject == null) {
            return false;
        }
        try {
            Double.parseDouble(amountObject.toString());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 旅客运输明细所有信息均未录入时，认为用户没有输入旅客运输明细，不进行校验
     *
     * @param jsonArray 旅客运输明细
     * @return 是否全部为空
     */
    private static boolean checkTravelerIsAllNull(JSONArray jsonArray) {
        // Counts the rows in which all eight traveler fields are blank. The method returns true
        // only for a non-empty array whose rows are all blank, so "[]" gives false; that empty
        // array then simply adds no rows.
        int num = 0;
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            String traveler = jsonObject.getString("traveler");
            String startPlace = jsonObject.getString("travelerstartplace");
            String endPlace = jsonObject.getString("travelerendplace");
            String transportType = jsonObject.getString("travelertransporttype");
            String cardNo = jsonObject.getString("travelercardno");
            String cardType = jsonObject.getString("travelercardtype");
            String seatClass = jsonObject.getString("travelerseatclass");
            String travelDate = jsonObject.getString("traveldate");
            String[] array = new String[]{traveler, cardType, cardNo, travelDate, startPlace, endPlace, transportType, seatClass};
            int count = 0;
            for (String element : array) {
                if (StringUtils.isBlank(element)) {
                    count += 1;
                }
            }
            if (array.length == count) {
                num += 1;
            }
        }
        // 所有数据均为空，则returnTrue，认为数据不存在
        return num > 0 && num == jsonArray.size();
    }

    /**
     * 从页面构建发票数据凭证
     *
     * @param plugin      页面插件
     * @param view        页面
     * @param itemJsonArray 发票明细行集合jsonString
     * @param entityName  单据实体名称
     * @return 发票
     */
    public DynamicObject buildInvoiceByView(AbstractFormPlugin plugin, IFormView view, String itemJsonArray, String entityName) {
        // A null or empty item string is rejected before anything is created. "[]" passes this
        // check and yields an invoice with no item rows.
        if (StringUtils.isEmpty(itemJsonArray)) {
            throw new MsgException(ResManager.loadKDString("请填写明细行信息", "ViewBuildInvoiceHelper_0", "imc-sim-service", new Object[0]));
        }
        // Creates a fresh entity of the given type; every value below is filled from the view, the
        // page cache or the item JSON.
        DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        IDataEntityType entityType = invoiceDynamicObject.getDataEntityType();
        /*
         * 租赁功能相关
         */
        try {
            // Lease dates are copied inside a try block, and any exception is swallowed. Forms
            // without these fields still build, with the dates left unset.
            invoiceDynamicObject.set("endleasedate", plugin.getView().getModel().getValue("endleasedate"));
            invoiceDynamicObject.set("startleasedate", plugin.getView().getModel().getValue("startleasedate"));
        } catch (Exception exception) {

        }
        // A header property is copied only when the form has a control with the same name and the
        // property is not an entry. Entries are built separately from the JSON rows and the page
        // cache.
        DataEntityPropertyCollection collect = entityType.getProperties();
        // 为发票设值
        for (IDataEntityProperty property : collect) {
            String field = property.getName();
            Control control = plugin.getControl(field);
            if (control != null && !(property instanceof EntryProp)) {
                invoiceDynamicObject.set(field, view.getModel().getValue(field));
            }
        }

        // When the page cache holds "invoiceBatchFid", it is parsed as a long and becomes the
        // invoice id. That id is later used to find relation rows, and the same flag turns device
        // checking off through isCheckDevice.
        if (!StringUtils.isEmpty((String) plugin.getPageCache().get("invoiceBatchFid"))) {
            invoiceDynamicObject.set("id", Long.parseLong((String) plugin.getPageCache().get("invoiceBatchFid")));
        }
        // The four red-invoice reference fields are copied together, and only when the original
        // invoice code on the view is non-empty.
        if (!StringUtils.isEmpty(view.getModel().getValue("originalinvoicecode").toString())) {
            invoiceDynamicObject.set("originalinvoicecode", view.getModel().getValue("originalinvoicecode"));
            invoiceDynamicObject.set("originalinvoiceno", view.getModel().getValue("originalinvoiceno"));
            invoiceDynamicObject.set("originalinvoicetype", view.getModel().getValue("originalinvoicetype"));
            invoiceDynamicObject.set("redreason", view.getModel().getValue("redreason"));
        }
        // iselepaper is always copied from the model, whether or not a control for it was matched
        // above.
        invoiceDynamicObject.set("iselepaper", view.getModel().getValue("iselepaper"));
        //自行开票逻辑调整 卖货方 设置为当前归属方信息
        IssueInvoiceService.reverseBuyerSellerByPurchase(invoiceDynamicObject);
        // 对发票基本信息进行校验
        boolean isCheckDevice = StringUtils.isEmpty((String) plugin.getPageCache().get("invoiceBatchFid"));
        // orgid is set before checkBaseParams so that the base check runs against it. Any
        // non-empty message from the check aborts the build.
        invoiceDynamicObject.set("orgid", view.getModel().getValue("orgid"));
        String errorMsg = InvoiceCheckService.checkBaseParams(invoiceDynamicObject, isCheckDevice);
        if (!StringUtils.isEmpty(errorMsg)) {
            throw new MsgException(errorMsg);
        }
        // 发票明细行jsonArray
        JSONArray itemJSONArray = JSON.parseArray(itemJsonArray);
        // The running totals are summed from each row's xmje and se. Later they give
        // invoiceamount, totaltax and totalamount on the header.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        // key明细行id，valu调整的税额
        Map<Long, BigDecimal> itemIdMap = new HashMap();

        // The id is read after the optional batch id was applied. It is passed to
        // taxAdjustAndEditOriginal to find relation rows.
        Long invoiceId = invoiceDynamicObject.getLong("id");
        DynamicObjectCollection invoiceItemList = invoiceDynamicObject.getDynamicObjectCollection("items");
        // Both values go through String.valueOf, so a null model value becomes the text "null"
        // rather than null.
        String specialType = String.valueOf(view.getModel().getValue("specialtype"));

        String invoiceType = String.valueOf(view.getModel().getValue("invoicetype"));
        // 循环为明细行赋值
        for (int i = 0; i < itemJSONArray.size(); i++) {

            // The entry row is added before the row is validated. A failing row throws out of the
            // whole method, so the half-built invoice is discarded.
            DynamicObject invoiceItemDynamicObject = invoiceItemList.addNew();
            JSONObject itemJson = itemJSONArray.getJSONObject(i);
            String xmje = itemJson.getString("xmje");
            String se = itemJson.getString("se");
            String num = itemJson.getString("xmsl");
            String price = itemJson.getString("xmdj");
            String unit = itemJson.getString("xmdw");
            String rowType = itemJson.getString("xmlx");
            // 机动车明细校验
            try {
                // Any exception from the vehicle item check is rethrown as a MsgException that
                // keeps only the message.
                InvoiceCheckService.checkVehicleItem(specialType, invoiceType, rowType, i, num, price, unit);
            } catch (Exception e) {
                throw new MsgException(e.getMessage());
            }
            // Unit price and quantity must both be filled or both be blank. Row numbers in these
            // messages are i + 1, so they count from one.
            if (StringUtils.isBlank(num) && (StringUtils.isNotBlank(price))) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细单价不为空，数量为空", "ViewBuildInvoiceHelper_1", "imc-sim-service", new Object[0]), i + 1));
            }
            if (StringUtils.isBlank(price) && (StringUtils.isNotBlank(num))) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细单价为空，数量不为空", "ViewBuildInvoiceHelper_2", "imc-sim-service", new Object[0]), i + 1));
            }
            // Amount and tax must be non-empty strings. They are later parsed with new BigDecimal,
            // so non-numeric text fails there with a NumberFormatException.
            if (StringUtils.isEmpty(xmje)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细金额不能为0", "ViewBuildInvoiceHelper_3", "imc-sim-service", new Object[0]), i + 1));
            }
            if (StringUtils.isEmpty(se)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细税额不能为空", "ViewBuildInvoiceHelper_4", "imc-sim-service", new Object[0]), i + 1));
            }
            // 减按征税时，优惠政策必须为按5%简易征收减按1.5%计征
            if (!AllEPrivilegeTypeEnum.T_10.getName().equals(itemJson.getString("zzstsgl")) && TaxedTypeEnum.all_e_reduced_tax.getValue().equals(view.getModel().getValue("taxedtype"))) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), "减按征税，优惠政策必须是按5%简易征收减按1.5%计征");
            }

            // For example, rows with xmje 100.00 / se 13.00 and xmje 50.00 / se 6.50 give
            // totalAmount 150.00 and totalTax 19.50. The header totalamount is then 169.50.
            BigDecimal xmjeBigDecimal = new BigDecimal(xmje);
            BigDecimal seBigDecimal = new BigDecimal(se);

            totalAmount = totalAmount.add(xmjeBigDecimal);
            totalTax = totalTax.add(seBigDecimal);

            // buildItemData receives the zero-based loop index, which becomes the row's seq.
            buildItemData(i, invoiceItemDynamicObject, itemJson);
            // 记录明细行的税额调整数据
            if (itemJson.get("id") != null && itemJson.get("adjustedData") != null) {
                itemIdMap.put(itemJson.getLong("id"), itemJson.getBigDecimal("adjustedData"));
            }
        }
        // 处理差额抵减
        dealCEZSItems(plugin, invoiceDynamicObject);
        // 处理货运明细
        dealFreightItems(plugin, invoiceDynamicObject);
        // 生成旅客运输发票
        dealTravelrItems(plugin, invoiceDynamicObject);
        // 生成代收车船税发票
        dealVesselShipItems(plugin, invoiceDynamicObject);

        // 处理不动产等信息
        dealEstateSalesItemsAndCobuyerItems(plugin, invoiceDynamicObject, invoiceType, specialType);

        // 清单控制
        String inventoryMark = null;
        // inventorymark is read inside a try block, and any exception is swallowed, leaving the
        // value null.
        try {
            inventoryMark  = (String) view.getModel().getValue("inventorymark");
        } catch (Exception exception) {

        }
        // More than 8 item rows always force "1". With 8 or fewer rows, a null view value becomes
        // "0" and any other value is kept. A page cache "qdhp" of "1" forces "1" regardless. For
        // example, 9 rows give "1", 5 rows with null give "0", and 5 rows with "1" keep "1".
        if (null == inventoryMark && invoiceItemList.size() <= 8) {
            inventoryMark = "0";
        }
        if (invoiceItemList.size() > 8) {
            inventoryMark = "1";
        }
        invoiceDynamicObject.set("inventorymark", inventoryMark);
        if ("1".equals(view.getPageCache().get("qdhp"))) {
            invoiceDynamicObject.set("inventorymark", "1");
        }
        // 主单
        invoiceDynamicObject.set("totalamount", totalAmount.add(totalTax));
        // totalamount, set just above, is amount plus tax, while invoiceamount and totaltax hold
        // the two separate sums.
        invoiceDynamicObject.set("invoiceamount", totalAmount);
        invoiceDynamicObject.set("totaltax", totalTax);
        // Runs after the deal* helpers, so the "11" or "00" specialtype defaults it applies are
        // not seen by them.
        buildInvoiceMainData(view, invoiceDynamicObject);
        // 校验发票参数
        errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, isCheckDevice);
        // The full parameter check runs on the finished object, including its items and special
        // entries, and any message aborts the build.
        if (!StringUtils.isEmpty(errorMsg)) {
            throw new MsgException(errorMsg);
        }
        // 全电发票特定字段校验
        checkAllEleSpecialFields(invoiceDynamicObject);
        // 处理原发票税额调整
        taxAdjustAndEditOriginal(invoiceId, itemIdMap);
        // This method never saves the invoice itself. Only the original bills and relation rows
        // are updated, inside taxAdjustAndEditOriginal.
        return invoiceDynamicObject;
    }

    private void dealEstateSalesItemsAndCobuyerItems(AbstractFormPlugin plugin, DynamicObject invoiceDynamicObject, String invoiceType, String specialType) {
        // Estate and co-buyer rows are built only for all-electronic invoice types whose
        // specialtype is "E05".
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "E05".equals(specialType)) {
            // 不动产项目信息
            DynamicObjectCollection estatesales = invoiceDynamicObject.getDynamicObjectCollection("estatesales");
            estatesales.clear();
            // The row count comes from the view's "estatesales" entry. Each field listed in
            // ESTATESALESTRING is read from the model by name and row index, and seq is
            // zero-based.
            DynamicObjectCollection salesEntity = plugin.getView().getModel().getEntryEntity("estatesales");
            for (int i = 0; i < salesEntity.size(); i++) {
                DynamicObject estatesale = estatesales.addNew();
                estatesale.set("seq", i);
                for (String s : AllELqInvoiceConstant.ESTATESALESTRING) {
                    estatesale.set(s, plugin.getView().getModel().getValue(s, i));
                }
            }
            // Co-buyer rows are copied the same way, using COBUYERSTRING, but only when
            // cobuyerflag is "1". Otherwise the cobuyers entry is left as it was.
            if ("1".equals(plugin.getView().getModel().getValue("cobuyerflag"))) {
                // 共同购买方信息
                DynamicObjectCollection cobuyers = invoiceDynamicObject.getDynamicObjectCollection("cobuyers");
                cobuyers.clear();
                DynamicObjectCollection cobuyerEntity = plugin.getView().getModel().getEntryEntity("cobuyers");
                for (int i = 0; i < cobuyerEntity.size(); i++) {
                    DynamicObject cobuyer = cobuyers.addNew();
                    cobuyer.set("seq", i);
                    for (String s : AllELqInvoiceConstant.COBUYERSTRING) {
                        cobuyer.set(s, plugin.getView().getModel().getValue(s, i));
                    }
                }
            }

        }
    }

    /**
     * 处理差额抵减
     *
     * @param plugin 页面
     * @param waitInvoiceDynamicObject 单据数据
     */
    public static void dealCEZSItems(AbstractFormPlugin plugin,
                                      DynamicObject waitInvoiceDynamicObject) {
        // Deduction rows are handled only when the invoice taxedtype equals the all_e_deduction
        // value. Otherwise the deductions entry and the header deduction stay untouched.
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(waitInvoiceDynamicObject.getString("taxedtype"))) {
            return;
        }
        // The rows come from the page cache key "issueDeducItem". The entry is cleared and the
        // total starts at zero, so an empty cache yields a header deduction of 0.
        String deducItems = (String) plugin.getPageCache().get("issueDeducItem");
        DynamicObjectCollection dedcItems = waitInvoiceDynamicObject.getDynamicObjectCollection("deductions");
        dedcItems.clear();
        BigDecimal totalDeducAmount = BigDecimal.ZERO;
        if (StringUtils.isNotEmpty(deducItems)) {
            JSONArray dedcArray = JSONObject.parseArray(deducItems);
            int rowIndex = 1;
            for (Object o : dedcArray) {
                JSONObject row = (JSONObject) o;
                DynamicObject item = dedcItems.addNew();
                item.set("evidencetype", row.get("evidencetype"));
                item.set("etaxinvoiceno", row.get("etaxinvoiceno"));
                item.set("deductioninvoicecode", row.get("deductioninvoicecode"));
                item.set("deductioninvoiceno", row.get("deductioninvoiceno"));
                item.set("evidenceno", row.get("evidenceno"));
                // invoicedate is optional and is parsed with the "yyyy-MM-dd" pattern. A parse
                // failure throws with the one-based row number.
                if (StringUtils.isNotBlank(row.getString("invoicedate"))) {
                    try {
                        Date date = DateUtils.stringToDate(row.getString("invoicedate"), "yyyy-MM-dd");
                        item.set("invoicedate", date);
                    } catch (Exception e) {
                        throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行日期格式有误,格式为yyyy-MM-dd", "ViewBuildInvoiceHelper_5", "imc-sim-service", new Object[0]), rowIndex));
                    }
                }
                // Each amount is set inside a try block so that a conversion failure during set
                // becomes a row-specific message instead of a generic error.
                try {
                    item.set("evidenceamount", row.get("evidenceamount"));
                } catch (Exception e) {
                    throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行凭证合计金额格式有误", "ViewBuildInvoiceHelper_6", "imc-sim-service", new Object[0]), rowIndex));
                }
                try {
                    item.set("deductionamount", row.get("deductionamount"));
                } catch (Exception e) {
                    throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行本次扣除金额格式有误", "ViewBuildInvoiceHelper_7", "imc-sim-service", new Object[0]), rowIndex));
                }
                item.set("deductionremark", row.get("deductionremark"));
                item.set("orievidenceamount", row.get("orievidenceamount"));

                // The total is summed from the deductionamount values read back from the entry
                // rows. For example, rows of 30.00 and 20.00 give a deduction of 50.00.
                totalDeducAmount = totalDeducAmount.add(item.getBigDecimal("deductionamount"));
                rowIndex++;
            }


        }
        waitInvoiceDynamicObject.set("deduction", totalDeducAmount);
    }

    /**
     * 校验特殊业务下全电发票的特定字段
     *
     * @param dynamicObject 发票
     */
    private void checkAllEleSpecialFields(DynamicObject dynamicObject) {
        // Converts the invoice to a BaseInvoice bean and attaches its entries as value-object
        // lists, which the check services then inspect.
        BaseInvoice baseInvoice = (BaseInvoice) DynamicObjectUtil.dynamicObject2Bean(BaseInvoice.class, dynamicObject);
        String invoiceType = dynamicObject.getString("invoicetype");
        String specialType = dynamicObject.getString("specialtype");
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        // For specialtype "E12", only the all-electronic normal invoice type is allowed. Every
        // item must also have zzstsgl "免税" and a tax rate equal to zero.
        if ("E12".equals(specialType)) {
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new MsgException("当前发票类型不支持开具自产农产品销售发票");
            }
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = (DynamicObject) items.get(i);
                String taxRate = item.getString("taxrate");
                String zzstsgl = item.getString("zzstsgl");
                String goodscode = item.getString("goodscode");
                // A rate that fails to parse keeps the default of TEN, which is non-zero, so the
                // row fails. For example, "0.00" passes and "abc" fails.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception ignored) {
                }
                if (!"免税".equals(zzstsgl) || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                    throw new MsgException(String.format("第%s行明细明细税率必须为：0,优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）", new Object[]{i + 1}));
                }
            }
        }
        // The item list is attached only when there are items; an empty entry leaves the bean's
        // list as the converter set it.
        if (!items.isEmpty()) {
            List<BaseInvoiceItem> itemList = new ArrayList(items.size());
            items.forEach((item) -> {
                itemList.add(BeanUtil.dynamicObject2SimpleBean(item, BaseInvoiceItem.class));
            });
            baseInvoice.setInvoiceItemList(itemList);
        }
        // Deduction rows are mapped field by field, and invoicedate is formatted back to a
        // "yyyy-MM-dd" string for the value object.
        DynamicObjectCollection deducItems = dynamicObject.getDynamicObjectCollection("deductions");
        if (!deducItems.isEmpty()) {
            ArrayList<BillDeductionItemVo> deducList = new ArrayList();

            for (DynamicObject deducItem : deducItems) {
                BillDeductionItemVo vo = new BillDeductionItemVo();
                vo.setDeduction(deducItem.getBigDecimal("deductionamount"));
                vo.setEtaxInvoiceNo(deducItem.getString("etaxinvoiceno"));
                vo.setInvoiceCode(deducItem.getString("deductioninvoicecode"));
                vo.setInvoiceNo(deducItem.getString("deductioninvoiceno"));
                vo.setInvoiceDate(DateUtils.format(deducItem.getDate("invoicedate"), "yyyy-MM-dd"));
                vo.setRemark(deducItem.getString("deductionremark"));
                vo.setEvidenceType(deducItem.getString("evidencetype"));
                vo.setEvidenceNo(deducItem.getString("evidenceno"));
                vo.setEvidenceAmount(deducItem.getBigDecimal("evidenceamount"));
                vo.setOriEvidenceAmount(deducItem.getBigDecimal("orievidenceamount"));
                deducList.add(vo);
            }

            baseInvoice.setDeductionItems(deducList);
        }
        // Freight rows are mapped into BillFreightItemVo objects, one for each entry row.
        DynamicObjectCollection freightsItems = dynamicObject.getDynamicObjectCollection("freights");
        if (!freightsItems.isEmpty()) {
            ArrayList<BillFreightItemVo> deducList = new ArrayList();

            for (DynamicObject freightItem : freightsItems) {
                BillFreightItemVo vo = new BillFreightItemVo();
                vo.setStartPlace(freightItem.getString("startplace"));
                vo.setEndPlace(freightItem.getString("endplace"));
                vo.setTransportType(freightItem.getString("transporttype"));
                vo.setLicensePlate(freightItem.getString("licenseplate"));
                vo.setTransportGoods(freightItem.getString("transportgoods"));
                deducList.add(vo);
            }

            baseInvoice.setFreightItems(deducList);
        }
        // The deduction check runs for every invoice, before the type filters below.
        InvoiceCheckService.checkEleDeduction(baseInvoice, true);
        // The remaining checks apply only to all-electronic invoices or electronic-paper ones, and
        // then only to special types that allEleSpecialType accepts.
        if (!InvoiceUtils.isAllEInvoice(baseInvoice.getInvoicetype()) && !AllEleAuthHelper.isElePaper(baseInvoice.getIselepaper())) {
            return;
        }

        if (!InvoiceSpecialType.allEleSpecialType(baseInvoice.getSpecialtype())) {
            return;
        }

        // simpleaddress is a referenced object, and only its name is passed on.
        DynamicObject simpleAddress = dynamicObject.getDynamicObject("simpleaddress");
        if (simpleAddress != null) {
            baseInvoice.setSimpleaddress(simpleAddress.getString("name"));
        }

        // Estate rows are mapped into value objects, renaming fields; for example, saleestatecode
        // becomes estateCode.
        DynamicObjectCollection estateSaleItems = dynamicObject.getDynamicObjectCollection("estatesales");
        if (!estateSaleItems.isEmpty()) {
            ArrayList<BillEstateSaleItemVo> salesList = new ArrayList();

            for (DynamicObject estateSaleItem : estateSaleItems) {
                BillEstateSaleItemVo vo = new BillEstateSaleItemVo();
                vo.setEstateCode(estateSaleItem.getString("saleestatecode"));
                vo.setOnLineContracteNo(estateSaleItem.getString("onlinecontracteno"));
                vo.setProvinceAdress(estateSaleItem.getString("saleprincename"));
                vo.setCityAdreess(estateSaleItem.getString("salecityname"));
                vo.setDetailAddress(estateSaleItem.getString("saledetailaddress"));
                vo.setLandTaxNo(estateSaleItem.getString("salelandtaxno"));
                vo.setCrossCitySign(estateSaleItem.getString("salecrosscitysign"));
                vo.setApprovedPrice(estateSaleItem.getBigDecimal("assessmenttaxamount"));
                vo.setActualTurnover(estateSaleItem.getBigDecimal("actualtotalamount"));
                vo.setEstateId(estateSaleItem.getString("saleestateid"));
                vo.setAreaunit(estateSaleItem.getString("saleunit"));
                salesList.add(vo);
            }

            baseInvoice.setEstateSaleItems(salesList);
        }

        // Co-buyer rows are mapped with their name, card type and card number.
        DynamicObjectCollection coBuyerItems = dynamicObject.getDynamicObjectCollection("cobuyers");
        if (!coBuyerItems.isEmpty()) {
            ArrayList<BillCoBuyerItemVo> coBuyerList = new ArrayList();

            for (DynamicObject coBuyerItem : coBuyerItems) {
                BillCoBuyerItemVo vo = new BillCoBuyerItemVo();
                vo.setCoBuyer(coBuyerItem.getString("cobuyer"));
                vo.setCardType(coBuyerItem.getString("cobuyercardtype"));
                vo.setCardNo(coBuyerItem.getString("cobuyercardno"));
                coBuyerList.add(vo);
            }

            baseInvoice.setCoBuyerItems(coBuyerList);
        }

        // The final special-type check sees every list attached above.
        InvoiceCheckService.checkEleSpecialType(baseInvoice);
    }

    private void taxAdjustAndEditOriginal(Long tbillid, Map<Long, BigDecimal> itemIdMap) {
        // Nothing happens when the invoice id is 0 or no item carried adjustedData.
        if (tbillid != 0 && !itemIdMap.isEmpty()) {

            // 查询发票与原始单据的关系表
            QFilter qFilter = new QFilter("tbillid", "=", tbillid)
                .and("ttable", "=", "sim_vatinvoice")
                .and("isdelete", "!=", "Y");
            // Loads the relation rows for this invoice in table "sim_vatinvoice" whose isdelete is
            // not "Y". With no rows, the method returns without changing anything.
            DynamicObject[] billInvRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"), qFilter.toArray());
            if (billInvRelations.length == 0)
                return;
            // 查询关联的原始单据
            Object[] sbillIds = Stream.of(billInvRelations).map(relation -> relation.getLong("sbillid")).distinct().toArray();
            // Collects the distinct source bill ids from the relations and loads those bills in
            // full.
            DynamicObject[] originalBills = BusinessDataServiceHelper.load(sbillIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));

            //key原始单据明细表id，value为"确认状态#&@含税标志#&@主单id"与明细行
            Map<Long, Pair<String, DynamicObject>> itemsMap = new HashMap<>();
            // Maps each source item id to a pair of a key string and the item. The key joins
            // confirmstate, hsbz and the bill id with "#&@". For example, "2", "0" and "123" give
            // "2#&@0#&@123".
            for (DynamicObject originalBill : originalBills) {
                String confirmState = originalBill.getString("confirmstate");
                String hsbz = originalBill.getString("hsbz");
                String mainId = originalBill.getString("id");
                DynamicObjectCollection oriItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject oriItem : oriItems) {
                    itemsMap.put(oriItem.getLong("id"), Pair.of(confirmState + "#&@"
                        + hsbz + "#&@" + mainId, oriItem));

                }
            }
            // 按发票明细id分组关系表
            Map<Long, List<DynamicObject>> tDetialIdGroup = Stream.of(billInvRelations).collect(Collectors.groupingBy(relation -> relation.getLong("tdetailid")));

            //key发票明细行id，value调整的税额
            itemIdMap.forEach((tDetialId, adjustedData) -> {
                // Looks up the relation rows for each adjusted invoice item, using the grouping by
                // tdetailid.
                List<DynamicObject> invRelationList = tDetialIdGroup.get(tDetialId);

                //（用于过滤）
                List<Pair<String, DynamicObject>> oriItemsList = Lists.newArrayListWithCapacity(itemsMap.size());
                // Turns those relation rows into source item pairs through sdetailid.
                for (DynamicObject relation : invRelationList) {
                    oriItemsList.add(itemsMap.get(relation.getLong("sdetailid")));
                }
                //（用于计算）
                List<DynamicObject> tempOriList = Lists.newArrayListWithCapacity(itemsMap.size());
                for (Pair<String, DynamicObject> pair : oriItemsList) {
                    tempOriList.add(pair.getRight());
                }

                //获取多张原始单据中税额最高的明细行
                DynamicObject detail = tempOriList.stream().max(Comparator.comparing(itemTax -> itemTax.getBigDecimal("tax"))).get();
                // After the split, element 0 is the confirm state, element 1 is hsbz and the last
                // element is the source bill id.
                String confirmState = itemsMap.get(detail.getLong("id")).getLeft();
                String[] confirmAndHsbz = confirmState.split("#&@");
                // With confirm state "2", taxdeviation drops by the adjustment and amountdeviation
                // rises by it. For example, an adjustment of 0.01 turns 0.05 and 0.00 into 0.04
                // and 0.01. In any other state, remainvalidtax drops, and remainvalidamount rises
                // only when hsbz is "0".
                if (confirmAndHsbz[0].equals("2")) {
                    detail.set("taxdeviation", detail.getBigDecimal("taxdeviation").subtract(adjustedData));
                    detail.set("amountdeviation", detail.getBigDecimal("amountdeviation").add(adjustedData));
                } else {
                    if (confirmAndHsbz[1].equals("0")) {
                        detail.set("remainvalidamount", detail.getBigDecimal("remainvalidamount").add(adjustedData));
                    }
                    detail.set("remainvalidtax", detail.getBigDecimal("remainvalidtax").subtract(adjustedData));

                }
                // 修改原始单据确认金额
                if (confirmAndHsbz[1].equals("0")) {
                    Arrays.stream(originalBills).forEach(o -> {
                        if (o.getString("id").equals(confirmAndHsbz[confirmAndHsbz.length - 1])) {
                            o.set("confirmamount", o.getBigDecimal("confirmamount").subtract(adjustedData));
                        }
                    });

                }
                //调整关系表
                DynamicObject billRelationDTO = invRelationList.stream().filter(relation -> detail.getLong("id") == relation.getLong("sdetailid")).findFirst().orElse(null);
                if (billRelationDTO != null) {
                    //关系表的税额加，金额减
                    billRelationDTO.set("tax", billRelationDTO.getBigDecimal("tax").add(adjustedData));
                    billRelationDTO.set("amount", billRelationDTO.getBigDecimal("amount").subtract(adjustedData));
                }
            });

            // 汇总明细不可抵扣税额到主单
            for (DynamicObject originalBill : originalBills) {
                // Each bill's maintaxdeviation is recomputed as the sum of its items' taxdeviation
                // after all adjustments.
                BigDecimal mainTaxDeviation = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal tax = BigDecimal.ZERO;
                DynamicObjectCollection originalBillItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject originalBillItem : originalBillItems) {
                    mainTaxDeviation = mainTaxDeviation.add(originalBillItem.getBigDecimal("taxdeviation"));
                    amount = amount.add(originalBillItem.getBigDecimal("remainvalidamount"));
                    tax = tax.add(originalBillItem.getBigDecimal("remainvalidtax"));
                }
                originalBill.set("maintaxdeviation", mainTaxDeviation);
            }


            //保存调整后的信息
            ImcSaveServiceHelper.update(originalBills);
            // The bills are saved first and the relation rows second, in two separate update
            // calls.
            ImcSaveServiceHelper.update(billInvRelations);

        }
    }

    /**
     * 设置发票主单基本信息
     *
     * @param view             页面
     * @param invoiceDynamicObject 单据
     */
    private void buildInvoiceMainData(final IFormView view, DynamicObject invoiceDynamicObject) {
        // createtime is set to the current time, and issuetype is copied from the model.
        invoiceDynamicObject.set("createtime", new Date());
        invoiceDynamicObject.set("issuetype", view.getModel().getValue("issuetype"));
        String value = (String) view.getModel().getValue("issuetype");
        // Red invoices also take originalinvoicetype and originalissuetime from the model.
        if (String.valueOf(IssueTypeEnum.red.getValue()).equals(value)) {
            invoiceDynamicObject.set("originalinvoicetype", view.getModel().getValue("originalinvoicetype"));
            invoiceDynamicObject.set("originalissuetime", view.getModel().getValue("originalissuetime"));
        }
        invoiceDynamicObject.set("wxid", view.getModel().getValue("wxid"));
        invoiceDynamicObject.set("systemsource", view.getModel().getValue("systemsource"));
        // A checkboxtobacco value of "11" forces specialtype "11". Otherwise, a null view
        // specialtype becomes "00", and any other value copied earlier is kept.
        if ("11".equals(String.valueOf(view.getModel().getValue("checkboxtobacco")))) {
            invoiceDynamicObject.set("specialtype", "11");
        } else if (view.getModel().getValue("specialtype") == null) {
            invoiceDynamicObject.set("specialtype", "00");
        }
        // deduction is cast straight from the model value and may be null.
        BigDecimal deduction = (BigDecimal) view.getModel().getValue("deduction");

        // 非全电发票处理差额征税
        if (!InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))) {
            // Applies to non-all-electronic invoices only. A non-zero deduction or a deduction
            // taxedtype sets the deduction type and rounds to two places HALF_UP, so 12.345
            // becomes 12.35. Otherwise deduction is cleared and taxedtype is set to normal.
            if (!MathUtils.isZero(deduction) || TaxedTypeEnum.deduction.getValue().equals(view.getModel().getValue("taxedtype"))) {
                invoiceDynamicObject.set("taxedtype", TaxedTypeEnum.deduction.getValue());
                invoiceDynamicObject.set("deduction", deduction.setScale(2, RoundingMode.HALF_UP));
            } else {
                invoiceDynamicObject.set("deduction", null);
                invoiceDynamicObject.set("taxedtype", TaxedTypeEnum.normal.getValue());
            }
        }
        // Every invoice built here starts with uploadmark "0".
        invoiceDynamicObject.set("uploadmark", "0");
    }

    /**
     * 设置明细行明细数据
     *
     * @param index              明细行号
     * @param itemDynamicObject  明细行
     * @param itemJSONObject 页面传来json格式明细数据
     */
    public static void buildItemData(int index, DynamicObject itemDynamicObject, JSONObject itemJSONObject) {
        // 商品名称
        itemDynamicObject.set("seq", index);
        // Maps the short JSON keys onto item fields: xmmc to goodsname, spbm to goodscode, ggxh to
        // specification and xmdw to unit.
        itemDynamicObject.set("goodsname", itemJSONObject.getString("xmmc"));
        itemDynamicObject.set("goodscode", itemJSONObject.getString("spbm"));
        itemDynamicObject.set("specification", itemJSONObject.getString("ggxh"));
        itemDynamicObject.set("unit", itemJSONObject.getString("xmdw"));
        itemDynamicObject.set("num", itemJSONObject.getBigDecimal("xmsl"));
        itemDynamicObject.set("unitprice", itemJSONObject.getBigDecimal("xmdj"));
        itemDynamicObject.set("taxunitprice", itemJSONObject.getBigDecimal("xmdjhs"));
        // amount and tax are set from strings, while num and the prices are read as BigDecimal;
        // conversion of the strings is left to set.
        itemDynamicObject.set("amount", itemJSONObject.getString("xmje"));
        itemDynamicObject.set("taxamount", itemJSONObject.getBigDecimal("xmjehs"));
        itemDynamicObject.set("tax", itemJSONObject.getString("se"));
        itemDynamicObject.set("taxrate", itemJSONObject.getString("sl"));
        // The four slText codes "0.00Z1", "0.00Z2", "0.00Z0" and "0.00Z3" set zerotaxmark to 1, 2,
        // 0 and 3, and all force taxrate "0" over sl. The first three also set taxpremark 1 with a
        // fixed zzstsgl, while "0.00Z3" sets taxpremark 0 and an empty zzstsgl. Otherwise a
        // non-empty zzstsgl is copied with taxpremark 1, or left empty with 0, and zerotaxmark is
        // not set in these last two cases.
        if ("0.00Z1".equals(itemJSONObject.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zerotaxmark", 1);
            itemDynamicObject.set("zzstsgl", "免税");
            itemDynamicObject.set("taxrate", "0");
        } else if ("0.00Z2".equals(itemJSONObject.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zerotaxmark", 2);
            itemDynamicObject.set("zzstsgl", "不征税");
            itemDynamicObject.set("taxrate", "0");
        } else if ("0.00Z0".equals(itemJSONObject.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zerotaxmark", 0);
            itemDynamicObject.set("zzstsgl", "出口退税");
            itemDynamicObject.set("taxrate", "0");
        } else if ("0.00Z3".equals(itemJSONObject.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 0); // 单价含税标志 0:不含税 1:含税
            itemDynamicObject.set("zerotaxmark", 3);
            itemDynamicObject.set("zzstsgl", "");
            itemDynamicObject.set("taxrate", "0");
        } else if (!StringUtils.isEmpty(itemJSONObject.getString("zzstsgl"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zzstsgl", itemJSONObject.getString("zzstsgl"));
        } else {
            itemDynamicObject.set("zzstsgl", "");
            itemDynamicObject.set("taxpremark", 0);
        }
        itemDynamicObject.set("taxflag", "0"); // 传值为0：正常扣税
        itemDynamicObject.set("rowtype", itemJSONObject.getString("xmlx"));
        itemDynamicObject.set("simplegoodsname", itemJSONObject.getString("spmc"));
        // itemremainredamount and billsourceid are passed through as raw JSON values. getLongValue
        // yields 0 when originalinvoiceitemid is absent.
        itemDynamicObject.set("itemremainredamount", itemJSONObject.get("itemremainredamount"));
        itemDynamicObject.set("originalinvoiceitemid", itemJSONObject.getLongValue("originalinvoiceitemid"));
        itemDynamicObject.set("billsourceid", itemJSONObject.get("billsourceid"));

    }

}
