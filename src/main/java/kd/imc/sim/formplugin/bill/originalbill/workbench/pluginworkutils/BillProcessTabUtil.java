/*
 * Drives the bill-processing tab of an original-bill invoicing workbench. Form callbacks read
 * working state from the page cache: the issue content, merge relations, bill-number map, chosen
 * blue invoices and chosen info codes. They update that state and push results back to the page's
 * custom control under event keys such as "process/blueinvoice". processnextstep validates the
 * previewed invoices of each merged bill before the next step and caches per-type totals.
 * json2Array turns the submitted page JSON into unsaved sim_vatinvoice and sim_red_info objects
 * and writes tail differences, drawer and blue-invoice data onto the original bills.
 * saveInvoiceData then persists these objects, links red confirmation bills and creates
 * wait-invoice records.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.BillPreviewStatisticsDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.WorkbenchIssueContentDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holder of static helpers only; every method receives the calling AbstractFormPlugin as its
 * handle to the view and page cache, and the unchecked suppression covers the raw Map results of
 * SerializationUtils.fromJsonString(..., Map.class).
 */
@SuppressWarnings("unchecked")
public class BillProcessTabUtil {

    private static final Log LOGGER = LogFactory.getLog(BillProcessTabUtil.class);

    /**
     * 获取默认的拆分规则名称
     */
    public static Map<String, String> getDefaultRuleMap() {
        // Uses the single-argument ImcConfigUtil.getValue overload and returns its result
        // unchanged, typed through the generic return.
        return ImcConfigUtil.getValue("sim_default_rule_map");
    }

    /**
     * Handles the close of a blue-invoice picker. It loads the chosen sim_vatinvoice and copies
     * its code, number, issue time and type into the first invoice of the current merged bill. It
     * then sends the whole bill-to-invoice map back to the page under "process/blueinvoice".
     */
    public static void handleCustomEventBlueCode(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // No return data means the picker was closed without a choice, so the page state is left
        // as it was.
        if (null == event.getReturnData()) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        if (list.size() == 0) {
            return;
        }
        // Only the first selected row is used, even when the list returns several.
        Object objId = list.get(0).getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", objId);
        // Only the fields copied below are loaded; a missing record ends the callback silently.
        DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "id",
                        "invoicecode", "invoiceno", "issuetime", "invoicetype"),
                filter.toArray());
        if (vatObj == null) {
            return;
        }
        // The cached issue content is parsed afresh, and the invoice edited below is a node inside
        // the parsed bill-to-invoice map, so the same map object that is sent to the page already
        // carries these edits.
        WorkbenchIssueContentDTO issueContent = JSONObject.parseObject(
                AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "workbenchIssueContent"),
                WorkbenchIssueContentDTO.class);
        // The blue-invoice cache must be updated before the original code and number are
        // overwritten, because it reads the previously chosen pair from this invoice to release
        // it; if it throws, the invoice stays untouched.
        JSONObject invoice = issueContent.getBillIdInvoiceMap().getJSONArray(issueContent.getMergeBillId()).getJSONObject(0);
        // 设置开票服务中原蓝票已选取缓存，下次再选取蓝票时，要保证和原蓝票与之前选择的蓝票不一样
        setChooseBlueInvoiceCache(vatObj, invoice, that);
        // 回填选取的蓝票信息
        invoice.put("originalinvoicecode",vatObj.getString("invoicecode"));
        // The fixed value "2" is written as the red reason whenever a blue invoice is chosen here.
        invoice.put("originalinvoiceno", vatObj.getString("invoiceno"));
        invoice.put("originalissuetime", vatObj.getString("issuetime"));
        invoice.put("originalinvoicetype", vatObj.getString("invoicetype"));
        invoice.put("redreason", "2");

        // A previously generated reference to a blue invoice is removed from the remark so the old
        // pair does not stay after a new blue invoice is picked.
        String remark = invoice.getString("remark");
        if (StringUtils.isNotBlank(remark)) {
            // The pattern matches a 10- or 12-digit code and an 8-digit number, so
            // "abc对应正数发票代码:1234567890 号码:12345678" becomes "abc"; other text is kept.
            String regex = "对应正数发票代码:(\\d{10}|\\d{12}) 号码:\\d{8}";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(remark);
            // 将匹配的部分替换为空串 ""
            remark = matcher.replaceAll("");
        }
        // A blank or null remark is written back as it was.
        invoice.put("remark", remark);
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("data", issueContent.getBillIdInvoiceMap());
        // Only the "data" entry is sent; the page receives the complete map of every merged bill,
        // not just the edited invoice.
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, customMap, "process/blueinvoice");
    }

    /**
     * Keeps the "hasChooseBlueInvoiceMap" page cache, a JSON object whose keys and values are both
     * "code_no". Across the invoices of this page, each blue invoice may be picked by one invoice
     * only; a second pick throws KDBizException.
     */
    private static void setChooseBlueInvoiceCache(DynamicObject vatObj, JSONObject invoice, AbstractFormPlugin that) {
        String originalInvoiceCode = invoice.getString("originalinvoicecode");
        String originalInvoiceNo = invoice.getString("originalinvoiceno");
        // A blank cache value starts an empty map, so the first pick on a page always succeeds.
        String hasChooseInvoiceStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "hasChooseBlueInvoiceMap");
        JSONObject cacheJson;
        if (StringUtils.isBlank(hasChooseInvoiceStr)) {
            cacheJson = new JSONObject();
        } else {
            cacheJson = JSONObject.parseObject(hasChooseInvoiceStr);
        }
        // 选取的蓝票与原蓝票相同时无需处理
        if (vatObj.getString("invoicecode").equals(originalInvoiceCode)
                && vatObj.getString("invoiceno").equals(originalInvoiceNo)) {
            // Re-picking the blue invoice already on this invoice leaves the cache as it is.
            return;
        }
        Set<Map.Entry<String, Object>> entries = cacheJson.entrySet();
        // Any cached value equal to the picked "code_no" means another invoice on this page holds
        // it, for example a cached "011001_00000001" blocks picking code 011001 with number
        // 00000001 again.
        for (Map.Entry<String, Object> entry : entries) {
            Object codeAndNo = entry.getValue();
            if (codeAndNo.equals(vatObj.getString("invoicecode")+'_'+vatObj.getString("invoiceno"))) {
                throw new KDBizException(ResManager.loadKDString("该蓝票已被其他发票选取,请重新选择", "BillProcessTabUtil_0", "imc-sim-service", new Object[0]));
            }
        }
        // The new pair is registered before the previous one is released.
        cacheJson.put(vatObj.getString("invoicecode") + '_' + vatObj.getString("invoiceno"),
                vatObj.getString("invoicecode") + '_' + vatObj.getString("invoiceno"));
        // Releasing the old pair lets another invoice pick it again; when the invoice had no blue
        // invoice yet, the key is built from nulls as "null_null" and nothing is removed.
        cacheJson.remove(originalInvoiceCode + '_' + originalInvoiceNo);
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "hasChooseBlueInvoiceMap", cacheJson.toJSONString());
    }

    /**
     * Handles the close of a red-info-table picker. The info codes of the chosen rows are resolved
     * and handled the same way as hand-entered codes. The result goes to the page under
     * "process/openredinfolist".
     */
    public static void handleRedInfoCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (null == event.getReturnData()) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        if (list.size() == 0) {
            return;
        }
        // More than ten chosen tables only shows a tip and loads nothing.
        if (list.size() > 10) {
            that.getView().showTipNotification(ResManager.loadKDString("红字信息表编号最多不能超过10个",
                    "BillProcessTabUtil_1", "imc-sim-service", new Object[0]));
            return;
        }
        DynamicObject[] vatObj = BusinessDataServiceHelper.load("sim_red_info",
                "infocode,originalissuetime,originalinvoicecode,originalinvoiceno", new QFilter("id",
                        "in", list.getPrimaryKeyValues()).toArray());
        if (vatObj == null) {
            return;
        }
        // Info codes are joined with commas in load order, for example "A,B", which is the form
        // dealWithInfoCodeByHand and setSelectInfoCodes split on.
        String infocodes = Arrays.stream(vatObj).map(o -> o.getString("infocode")).collect(Collectors.joining(","));
        Map<String, Object> map = dealWithInfoCodeByHand(that, infocodes);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, map, "process/openredinfolist");
    }

    /**
     * Rebuilds the current merged bill from the page cache and splits it again with the no-split
     * rule while carrying the given info codes. The returned map is splitCacheBill's result plus
     * "ruleCode", and the codes are recorded as filled in from the workbench.
     */
    public static Map<String, Object> dealWithInfoCodeByHand(AbstractFormPlugin that, String infoCodes) {
        WorkbenchIssueContentDTO issueContent = JSONObject.parseObject(
                AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "workbenchIssueContent"),
                WorkbenchIssueContentDTO.class);
        // Invoice content falls back in three steps: the issue content's own value, then the
        // "sim_redinfo_deal_bill" config for the cached current seller tax number, then "1" when
        // both are absent.
        String invoiceContent = issueContent.getInvoiceContent();
        if (StringUtils.isBlank(invoiceContent)) {
            invoiceContent = ImcConfigUtil.getValue("sim_redinfo_deal_bill",
                    AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "currentSalerTaxNo"));
        }
        invoiceContent = null == invoiceContent ? "1" : invoiceContent;
        MergeResponseDTO request = new MergeResponseDTO();
        // The bill-number map is passed through from the page cache so the split can reuse the
        // numbers already assigned.
        request.setBillNoMap(SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(
                that,
                "billNoMap"), Map.class));
        request.setInvoiceContent(invoiceContent);
        // Each merged bill's JSON is cached under its own bill id, which is how it is found here.
        Map<String, Object> billMap =
                SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that,
                        issueContent.getMergeBillId()), Map.class);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(billMap, bill);
        // A null tax-free-adjust flag counts as false, so the bill keeps its cached amounts.
        if (issueContent.getTaxFreeAdjust() != null && issueContent.getTaxFreeAdjust()) {
            // 发票金额尾差调整到原始单据
            dealInvoiceTaxAdjust2Bill(issueContent, bill);
        }
        // The fixed "imc_no_split" rule keeps the bill whole, and the full comma-joined info-code
        // string is set on it.
        bill.set("splitrule", "imc_no_split");
        bill.set("infocode", infoCodes);
        request.setBills(Collections.singletonList(bill));
        // The cached merge relations go with the request so the split result stays linked to the
        // original bills.
        request.setRelations(JSONObject.parseArray(
                AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations"),
                BillRelationDTO.class));
        Map<String, Object> map = AbstractBillWorkbenchCustomEvent.splitCacheBill(that, request, issueContent.getJqbh(),
                null);
        map.put("ruleCode", "imc_no_split");
        // true marks these codes as chosen in the workbench, overwriting any earlier flag for the
        // same code.
        setSelectInfoCodes(that, infoCodes, true);
        return map;
    }

    public static void setSelectInfoCodes(AbstractFormPlugin that, String infoCodes, boolean isWorkbenchFillIn) {
        // Merges the given comma-separated codes into the "selectedInfoCodes" cache, a JSON object
        // of code to flag; codes already present take the new flag and others are kept.
        String selectedInfoCodes = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "selectedInfoCodes");
        JSONObject cacheJson;
        if (StringUtils.isBlank(selectedInfoCodes)) {
            cacheJson = new JSONObject();
        } else {
            cacheJson = JSONObject.parseObject(selectedInfoCodes);
        }

        // Codes are split on commas without trimming, so "A, B" stores the key " B" with its
        // leading space.
        String[] infoCodeArr = infoCodes.split(",");
        for (String infoCode : infoCodeArr) {
            cacheJson.put(infoCode, isWorkbenchFillIn);
        }
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "selectedInfoCodes", cacheJson.toJSONString());
    }

    /**
     * 将发票的尾差传递到合并后的原始单据金额上
     */
    private static void dealInvoiceTaxAdjust2Bill(WorkbenchIssueContentDTO issueContent, DynamicObject bill) {
        // Uses the first invoice of the merged bill and that bill's invoice relations as the
        // source of the final amounts.
        JSONObject invoices = issueContent.getBillIdInvoiceMap().getJSONArray(
                issueContent.getMergeBillId()).getJSONObject(0);
        JSONArray items = invoices.getJSONArray("items");
        JSONArray relations = issueContent.getBillInvoiceRelationMap().getJSONArray(issueContent.getMergeBillId());
        // Builds a map from bill detail id (sdetailid) to the set of linked invoice detail ids
        // (tdetailid), both as strings; the TreeMap only fixes key order.
        Map<String, Set<String>> relationMap = relations.stream().collect(Collectors.groupingBy(k -> ((JSONObject) k).getString("sdetailid"),
                TreeMap::new, Collectors.mapping(v -> ((JSONObject) v).getString("tdetailid"), Collectors.toSet())));
        // 合并后的单据明细金额按关联的发票明细金额汇总回写
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        // Each merged bill item takes its amounts from the invoice items it links to, so the tail
        // difference settled on the invoice reaches the bill.
        for (DynamicObject billItem : billItems) {
            // The item id is read as a string so it matches the string keys of the relation map.
            Set<String> tDetailIdSet = relationMap.get(billItem.getString("id"));
            List<JSONObject> tItems = items.stream().map(item -> (JSONObject) item)
                    .filter(item -> tDetailIdSet.contains(item.getString("id")))
                    .collect(Collectors.toList());
            // A bill item with no linked invoice item keeps its own amounts.
            if (CollectionUtils.isEmpty(tItems)) {
                continue;
            }
            // Sums start at zero per bill item; for example linked items with amounts 100.00 and
            // 50.01 and tax 13.00 and 6.50 give amount 150.01 and tax 19.50.
            BigDecimal amountSum = BigDecimal.ZERO;
            BigDecimal taxSum = BigDecimal.ZERO;
            BigDecimal taxAmountSum = BigDecimal.ZERO;
            for (JSONObject tItem : tItems) {
                amountSum = amountSum.add(tItem.getBigDecimal("amount"));
                taxSum = taxSum.add(tItem.getBigDecimal("tax"));
                taxAmountSum = taxAmountSum.add(tItem.getBigDecimal("taxamount"));
            }
            billItem.set("amount", amountSum);
            billItem.set("tax", taxSum);
            billItem.set("taxamount", taxAmountSum);
            // The remaining valid amount is reset to the tax-inclusive sum and the remaining valid
            // tax to the tax sum, so later checks start from the invoiced figures.
            billItem.set("remainvalidamount", taxAmountSum);
            billItem.set("remainvalidtax", taxSum);
        }
    }

    /**
     * Counts one use of each invoice's "splitrule" in the org's sim_split_use records and returns
     * the records to save; nothing is saved here. The splitrule parameter is a JSON array of
     * objects with "ruleCode" and "ruleName".
     */
    public static List<DynamicObject> updateSplitUseCount(String jsonStr, String splitrule, long orgId) {
        List<DynamicObject> result = Lists.newArrayList();
        // Blank invoice JSON or a blank rule list returns an empty list without loading anything.
        if (StringUtils.isBlank(jsonStr) || StringUtils.isBlank(splitrule)) {
            return result;
        }
        JSONArray invoices = JSONArray.parseArray(jsonStr);
        if (invoices.size() == 0) {
            return result;
        }
        // The rule list is only used to find a name for a rule code that has no usage record yet.
        JSONArray splitJson = JSONArray.parseArray(splitrule);
        DynamicObject[] splitRule = BusinessDataServiceHelper.load("sim_split_use",
                PropertieUtil.getAllPropertiesSplitByComma("sim_split_use"),
                new QFilter("orgid", "=", orgId).toArray());
        // Each invoice adds one use, so the same record enters the result once per matching
        // invoice: for rules A, A, B with A stored at 5 and B new, A becomes 7 and appears twice,
        // and B is created with 1.
        for (Object datum : invoices) {
            JSONObject dyData = JSONObject.parseObject(datum.toString());
            String rulecode = dyData.getString("splitrule");
            Boolean flag = Boolean.FALSE;
            for (DynamicObject object : splitRule) {
                // The stored rule code is the receiver of equals, so an invoice without a rule
                // code matches no record.
                if (object.getString("rulecode").equals(rulecode)) {
                    object.set("usecount", object.getInt("usecount") + 1);
                    result.add(object);
                    flag = Boolean.TRUE;
                    break;
                }
            }
            // No stored record matched, so a new one is only made when the rule list names this
            // code.
            if (!flag) {
                String rulename = "";
                for (Object o : splitJson) {
                    JSONObject splityet = (JSONObject) o;
                    if (splityet.get("ruleCode").equals(rulecode)) {
                        rulename = splityet.get("ruleName").toString();
                        break;
                    }
                }
                // Both a code and a name are required; otherwise the invoice is not counted at
                // all.
                if (!StringUtils.isBlank(rulecode) && !StringUtils.isBlank(rulename)) {
                    DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("sim_split_use");
                    newDy.set("usecount", 1);
                    newDy.set("rulecode", rulecode);
                    newDy.set("rulename", rulename);
                    newDy.set("orgid", orgId);
                    result.add(newDy);
                    // The new record is appended to the search array so later invoices with the
                    // same code increment it instead of creating another.
                    splitRule = Stream.concat(Stream.of(splitRule), Stream.of(newDy)).toArray(DynamicObject[]::new);
                }
            }

        }
        return result;
    }

    /**
     * 处理保存数据回调：返回 workout 时关闭页面，否则重新展示预览数据
     */
    public static void handleCustomEventSaveData(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The "workout" return value tells the parent to refresh and closes this page; any other
        // value redisplays the preview.
        if ("workout".equals(event.getReturnData())) {
            that.getView().returnDataToParent("refresh");
            that.getView().close();
            return;
        }
        Map<String, Object> showDataMap = new HashMap<>(8);
        // json2Array reads a flag of the same name from its input and, when it is true, skips
        // rebuilding original-bill relations.
        showDataMap.put("previewDataSave", Boolean.TRUE);
        // "resetJson" and "resetRelation" are the copies json2Array caches after it has rewritten
        // split ids, so the preview shows the same ids that were built for saving.
        showDataMap.put("invoiceList", SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "resetJson"), Map.class));
        showDataMap.put("invoiceRelationMap", SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "resetRelation"), Map.class));
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, showDataMap, "preview/save_data");
    }

    /**
     * 二次确认提示框
     *
     * @param that        当前插件注册对象
     * @param tipMsg      弹窗提示语
     * @param yesMsg      确认按钮名称
     * @param noMsg       取消按钮名称
     * @param callBackId  回调ID
     */
    public static void confrimCheck(AbstractFormPlugin that, String tipMsg, String yesMsg, String noMsg, String callBackId) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, that);
        // Button captions are keyed by the MessageBoxResult values, so the Yes and No buttons show
        // yesMsg and noMsg.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesMsg);
        btnNameMaps.put(MessageBoxResult.No.getValue(), noMsg);
        // The empty second argument leaves the detail text blank; the user's answer returns to the
        // plugin's confirm callback under callBackId.
        that.getView().showConfirm(tipMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * 保存标准发票信息
     *
     * @param arrList 发票、红字信息表及关联关系
     */
    public static void saveInvoiceData(Map<String, List<DynamicObject>> arrList) {
        // All three lists must be present, as json2Array always supplies them, because their sizes
        // are read without null checks.
        List<DynamicObject> invoiceList = arrList.get("invoiceList");
        List<DynamicObject> redInfoList = arrList.get("redInfoList");
        List<DynamicObject> relations = arrList.get("relations");

        // Invoices are completed from their original bills first, then saved, and only then are
        // red confirm bills and original bills updated from them.
        if (invoiceList.size() > 0) {
            // Passing null bills makes fillInvoiceInfoFromBill load the original bills named by
            // the relations' source ids itself.
            fillInvoiceInfoFromBill(null, generateRelations(relations), invoiceList);
            saveRedInfoOrInvoice(invoiceList, relations, "sim_vatinvoice");
            updateRedConfirmBill(invoiceList, relations);
        }
        // Red info tables are saved after the invoices and receive the same relations so their
        // targets can be redirected to stored tables.
        if (redInfoList.size() > 0) {
            saveRedInfoOrInvoice(redInfoList, relations, "sim_red_info");
        }
    }

    /**
     * Copies only the four ids of each relation into the DTO form that fillInvoiceInfoFromBill
     * expects; other relation fields are not carried.
     */
    private static List<BillRelationDTO> generateRelations(List<DynamicObject> relations) {
        ArrayList<BillRelationDTO> relationDtos = new ArrayList<>();
        for (DynamicObject relation : relations) {
            BillRelationDTO dto = new BillRelationDTO();
            dto.setsBillId(relation.getLong("sbillid"));
            dto.setsDetailId(relation.getLong("sdetailid"));
            dto.settBillId(relation.getLong("tbillid"));
            dto.settDetailId(relation.getLong("tdetailid"));
            relationDtos.add(dto);
        }
        return relationDtos;
    }

    /**
     * 根据电子发票更新红字确认单信息
     */
    private static void updateRedConfirmBill(List<DynamicObject> invoiceList, List<DynamicObject> relations) {
        // The first invoice decides for the whole list, so the update runs only when it is a red
        // invoice that is all-electronic or electronic-paper.
        DynamicObject invoice = invoiceList.get(0);
        String issueType = invoice.getString("issuetype");
        String elePaper = invoice.getString("iselepaper");
        String invoiceType = invoice.getString("invoicetype");
        boolean isElePaper = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(elePaper);
        if (!IssueType.RED_INVOICE.getTypeCode().equals(issueType) || !isElePaper) {
            return;
        }
        // For each invoice, the confirm bill matching its info code and org receives the invoice's
        // bill number and source "5"; only the first match found is changed.
        ArrayList<DynamicObject> updateRedConfirms = new ArrayList<>();
        for (DynamicObject oneInvoice : invoiceList) {
            String infoCode = oneInvoice.getString("infocode");
            Object org1 = oneInvoice.get("orgid");
            Long orgPk = getOrgPk(oneInvoice, org1);
            // getOrgPk accepts the several forms the org field can take on these objects.
            QFilter redConfirmFilter = RedConfirmHelper.getFilter(infoCode, orgPk);
            DynamicObject[] array = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"),
                    redConfirmFilter.toArray());
            if (array.length > 0) {
                array[0].set("billno", oneInvoice.get("billno"));
                array[0].set("source", "5");
                updateRedConfirms.add(array[0]);
            }
        }
        // All changed confirm bills are saved in one call.
        if (updateRedConfirms.size() > 0) {
            SaveServiceHelper.save(updateRedConfirms.toArray(new DynamicObject[0]));
        }
        // In a second pass, original bills that were the source of a relation receive blue-invoice
        // data from the confirm bill the relation targets.
        HashSet<Long> sbillIds = new HashSet<>();
        HashSet<Long> tbillIds = new HashSet<>();
        HashMap<Long, Long> billRedConfrimMap = new HashMap<>();
        HashMap<Object, DynamicObject> redConfirmMap = new HashMap<>();
        for (DynamicObject relation : relations) {
            sbillIds.add(relation.getLong("sbillid"));
            tbillIds.add(relation.getLong("tbillid"));
            // When a source bill has several relations, the target of the last one wins in the
            // map.
            billRedConfrimMap.put(relation.getLong("sbillid"), relation.getLong("tbillid"));
        }
        // Target ids of every kind are used as the filter, but only those that are confirm-bill
        // ids load a record.
        QFilter redConfirmFilter = new QFilter("id", "in", tbillIds.toArray(new Long[0]));
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"),
                redConfirmFilter.toArray());
        for (DynamicObject redConfirm : redConfirms) {
            redConfirmMap.put(redConfirm.getPkValue(), redConfirm);
        }
        DynamicObject[] oriBills =
                BusinessDataServiceHelper.load("sim_original_bill", "id,infocode,originaletaxinvoiceno," +
                                "blueinvoicecode,blueinvoiceno,blueinvoicetype,originalissuetime,redreason",
                        new QFilter("id", "in", sbillIds.toArray(new Long[0])).toArray());
        HashSet<DynamicObject> updateBill = new HashSet<>();
        for (DynamicObject oriBill : oriBills) {
            // Bills that already carry an info code are skipped, so an existing code is never
            // overwritten here.
            if (StringUtils.isNotBlank(oriBill.getString("infocode"))) {
                continue;
            }
            // A bill whose mapped target did not load as a confirm bill is left unchanged.
            Long redConfirmPk = billRedConfrimMap.get(oriBill.getLong("id"));
            DynamicObject redConfirm = redConfirmMap.get(redConfirmPk);
            if (null != redConfirm) {
                oriBill.set("originaletaxinvoiceno", redConfirm.get("originalEtaxInvoiceNo"));
                oriBill.set("blueinvoicecode", redConfirm.get("originalinvoicecode"));
                oriBill.set("blueinvoiceno", redConfirm.get("originalinvoiceno"));
                oriBill.set("blueinvoicetype", redConfirm.get("originalinvoicetype"));
                oriBill.set("originalissuetime", redConfirm.get("originalissuetime"));
                oriBill.set("infocode", redConfirm.get("number"));
                Object redReason = redConfirm.get("redreason");
                // The confirm bill's red reason is translated by RedConfirmHelper into the
                // original bill's red-reason code before it is set.
                String billRedReason = RedConfirmHelper.matchBillRedReason(redReason);
                oriBill.set("redreason", billRedReason);
                updateBill.add(oriBill);
            }
        }
        // Bills are updated as existing records, and only when at least one changed.
        if (updateBill.size() > 0) {
            SaveServiceHelper.update(updateBill.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Turns the org field into a key. A String is parsed, so "100" gives 100. A DynamicObject
     * gives its primary key, read again from the invoice's "orgid" field, so callers pass that
     * same field's value. A Long is used as is. Any other value, null included, gives 0.
     */
    private static Long getOrgPk(DynamicObject oneInvoice, Object org) {
        Long orgPk = 0L;
        if (org instanceof String) {
            orgPk = Long.parseLong((String) org);
        }
        if (org instanceof DynamicObject) {
            orgPk = (Long) oneInvoice.getDynamicObject("orgid").getPkValue();
        }
        if (org instanceof Long) {
            orgPk = (Long) org;
        }
        return orgPk;
    }


    /**
     * 保存红字信息表或发票表
     *
     * @param objs       发票列表
     * @param relations  票据关联关系列表
     * @param tableName  要保存的表格的实体名称
     */
    private static void saveRedInfoOrInvoice(List<DynamicObject> objs, List<DynamicObject> relations, String tableName) {
        // updateList collects records that already exist, saveList new ones, and
        // updateRelationList relations whose target is moved onto a stored red info table.
        List<DynamicObject> updateList = new ArrayList<>(objs.size());
        List<DynamicObject> saveList = new ArrayList<>(objs.size());
        List<DynamicObject> updateRelationList = new ArrayList<>(objs.size());
        // Invoice marks are applied to the whole list, with an empty map, before the per-record
        // branches read any field.
        InvoiceUtils.dealInvoicesListMark(new HashMap<>(), objs);
        for (DynamicObject obj : objs) {
            // 发票：数据库已存在则更新，否则新增
            if (tableName.equals("sim_vatinvoice")) {
                // Each invoice's bill status is cleared and its issue bill status set to the
                // no-approval code before saving.
                obj.set("billstatus", "");
                obj.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
                // More than eight item lines sets the inventory mark "1"; for example nine lines
                // set it and eight leave it as it was.
                if (obj.getDynamicObjectCollection("items").size() > 8) {
                    obj.set("inventorymark", "1");
                }
                // Whether an invoice is updated or inserted depends only on whether its id already
                // exists in sim_vatinvoice.
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(tableName, "id", new QFilter("id", "=",
                        obj.get("id")).toArray());
                if (null != invoice) {
                    updateList.add(obj);
                } else {
                    saveList.add(obj);
                }
                String issueType = obj.getString("issuetype");
                String elePaper = obj.getString("iselepaper");
                String invoiceType = obj.getString("invoicetype");
                boolean isElePaper = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(elePaper);
                // For an electronic red invoice with an info code, blue-invoice fields come from
                // the matching confirm bill, but only when the page left the original code blank,
                // so values typed on the page win.
                if (isElePaper && IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
                    String infoCode = obj.getString("infocode");
                    if (StringUtils.isNotBlank(infoCode)) {
                        QFilter redConfirmFilter = RedConfirmHelper.getFilter(infoCode, getOrgPk(obj, obj.get("orgid")));
                        DynamicObject[] array = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"),
                                redConfirmFilter.toArray());
                        if (array.length > 0 && StringUtils.isBlank(obj.getString("originalinvoicecode"))) {
                            obj.set("originalinvoicecode", array[0].get("originalinvoicecode"));
                            obj.set("originalinvoiceno", array[0].get("originalinvoiceno"));
                            obj.set("originalinvoicetype", array[0].get("originalinvoicetype"));
                            obj.set("originalissuetime", array[0].get("originalissuetime"));
                            obj.set("originalEtaxInvoiceNo", array[0].get("originalEtaxInvoiceNo"));
                        }
                    }
                }
                // Called for every invoice; it returns at once unless the invoice is an electronic
                // red one.
                warpRedAllEInvoiceData(relations, obj);
            } else {
                // Red info branch: an existing table is found by info code and org, otherwise by
                // id when a blue code or number is present; with neither, the table is treated as
                // new.
                DynamicObject redInfo = null;
                if (StringUtils.isNotBlank(obj.getString("infocode"))) {
                    redInfo =
                            BusinessDataServiceHelper.loadSingle(tableName,
                                    String.join(",", "originalinvoicecode", "originalinvoiceno",
                                            "originalissuetime"),
                                    new QFilter("infocode", "=", obj.get("infocode"))
                                            .and("org", "=",
                                                    DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")))
                                            .toArray());
                } else if (StringUtils.isNotBlank(obj.getString("originalinvoicecode")) || StringUtils.isNotBlank(obj.getString("originalinvoiceno"))) {
                    redInfo =
                            BusinessDataServiceHelper.loadSingle(tableName,
                                    String.join(",", "originalinvoicecode", "originalinvoiceno",
                                            "originalissuetime"),
                                    new QFilter("id", "=", obj.get("id"))
                                            .toArray());
                }
                if (redInfo != null) {
                    // When the stored table has another id than the page object, relations that
                    // pointed at the page id are moved to the stored id so they stay valid after
                    // saving.
                    if (!Objects.equals(obj.get("id"), redInfo.getPkValue())) {
                        List<DynamicObject> redInfoRelation =
                                relations.stream().filter(relation -> Objects.equals(relation.get("tbillid"),
                                        obj.get("id"))).collect(Collectors.toList());
                        for (DynamicObject object : redInfoRelation) {
                            object.set("tbillid", redInfo.getPkValue());
                            updateRelationList.add(object);
                        }
                    }
                    // Blue-invoice fields are taken from the stored table, replacing whatever the
                    // page sent.
                    obj.set("originalinvoicecode", redInfo.get("originalinvoicecode"));
                    obj.set("originalinvoiceno", redInfo.get("originalinvoiceno"));
                    obj.set("originalissuetime", redInfo.get("originalissuetime"));
                    updateList.add(obj);
                } else {
                    saveList.add(obj);
                }
            }
        }
        // Updates are written before inserts. Every updated red info table gets a wait-invoice
        // record, but an inserted one gets it only when it has an info code.
        if (CollectionUtils.isNotEmpty(updateList)) {
            ImcSaveServiceHelper.update(updateList);
            for (DynamicObject redInfo : updateList) {
                // The entity name is checked on each object because the list can hold invoices as
                // well.
                if ("sim_red_info".equals(redInfo.getDataEntityType().getName())) {
                    // 生成待开发票记录
                    DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo);
                    ImcSaveServiceHelper.save(waitInvoice);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(saveList)) {
            // New red info tables go through the entity's save operation, and a failed result
            // stops the whole save with its message; new invoices use the direct save helper.
            if ("sim_red_info".equals(tableName)) {
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", tableName,
                        saveList.toArray(new DynamicObject[0]), OperateOption.create());
                if (!operationResult.isSuccess()) {
                    throw new KDBizException(operationResult.getMessage());
                }
            } else {
                ImcSaveServiceHelper.save(saveList);
            }
            for (DynamicObject redInfo : saveList) {
                if ("sim_red_info".equals(redInfo.getDataEntityType().getName()) && !StringUtils.isEmpty(redInfo.getString("infocode"))) {
                    // 生成待开发票记录
                    DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo);
                    ImcSaveServiceHelper.save(waitInvoice);
                }
            }
        }
        // Redirected relations are written last, after their target tables exist.
        if (CollectionUtils.isNotEmpty(updateRelationList)) {
            ImcSaveServiceHelper.update(updateRelationList);
        }
    }

    /**
     * For an electronic red invoice, finds or builds its red confirm bill and copies non-blank
     * contact data onto it. It then links the bill and the original bill to the relations of this
     * invoice's batch and updates them. It returns the confirm bill, or null when the invoice is
     * not an electronic red one or its blue invoice cannot be found.
     */
    public static DynamicObject warpRedAllEInvoiceData(List<DynamicObject> relations, DynamicObject redInvoiceDO) {
        boolean isEle = InvoiceUtils.isAllEInvoice(redInvoiceDO.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(redInvoiceDO.getString("iselepaper"));
        // Both the invoice type and the electronic-paper flag can make an invoice electronic, but
        // it must also be red.
        boolean isRedEle = isEle && InvoiceUtils.isRed(redInvoiceDO.getString("issuetype"));
        if (!isRedEle) {
            return null;
        }
        DynamicObject redConfirmBillObj;
        // Without an info code, the confirm bill is built from the blue invoice found by original
        // code and number.
        if (StringUtils.isEmpty(redInvoiceDO.getString("infocode"))) {
            QFilter blueFilter = InvoiceQueryUtil.getInvoiceByCodeAndNo(redInvoiceDO.getString("originalinvoicecode"),
                    redInvoiceDO.getString("originalinvoiceno"));
            DynamicObject blueInvoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoiceamount",
                    blueFilter.toArray());
            // A blue invoice that cannot be found ends the method before any relation is touched.
            if (null == blueInvoiceObj) {
                return null;
            }
            redConfirmBillObj = createRedConfirmByBlue(redInvoiceDO, blueInvoiceObj);
        } else {
            // With an info code, the existing confirm bill whose number equals that code is loaded
            // with all its properties.
            QFilter qFilter = new QFilter("number", "=", redInvoiceDO.get("infocode"));
            redConfirmBillObj = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), qFilter.toArray());
        }

        if (redConfirmBillObj != null) {
            // 发票上有值时覆盖到确认单上
            fillInNullValue(redInvoiceDO, redConfirmBillObj, "drawer");
            fillInNullValue(redInvoiceDO, redConfirmBillObj, "remark");
            // Email and phone are copied as a pair, so a blank value on the invoice still replaces
            // the confirm bill's value when the other one is set.
            fillInNullValue(redInvoiceDO, redConfirmBillObj, "buyeremail", "buyerphone");
        }

        DynamicObject billDO = null;
        // A relation belongs to this invoice when its source bill number equals the invoice's
        // "batchbelong" and its target table is the confirm bill.
        for (DynamicObject relation : relations) {
            if (StringUtils.equals(relation.getString("sbillno"), redInvoiceDO.getString("batchbelong")) &&
                    "sim_red_confirm_bill".equals(relation.getString("ttable"))) {
                relation.set("tbillno", redInvoiceDO.getString("billno"));
                // The original bill is loaded again for each matching relation and updated at
                // once, so several matches each write it.
                billDO = BusinessDataServiceHelper.loadSingle(relation.get("sbillid"), "sim_original_bill");
                // The confirm bill takes the invoice's bill number, source "5" and the original
                // bill's system source, and is updated once per matching relation.
                if (redConfirmBillObj != null) {
                    relation.set("tbillid", redConfirmBillObj.getPkValue());
                    redConfirmBillObj.set("billno", redInvoiceDO.getString("billno"));
                    redConfirmBillObj.set("source", "5");
                    redConfirmBillObj.set("systemsource", billDO.get("systemsource"));
                    ImcSaveServiceHelper.update(redConfirmBillObj);
                }
                // The original bill receives the invoice's info code, blue-invoice number, type
                // and date, its red reason, and salerorbuyer "0".
                billDO.set("infocode", redInvoiceDO.get("infocode"));
                billDO.set("salerorbuyer", "0");
                billDO.set("blueinvoiceno", redInvoiceDO.get("originalinvoiceno"));
                billDO.set("originalissuetime", redInvoiceDO.get("originalissuetime"));
                billDO.set("originaletaxinvoiceno", redInvoiceDO.get("originalEtaxInvoiceNo"));
                billDO.set("blueinvoicetype", redInvoiceDO.get("originalinvoicetype"));
                billDO.set("redreason", redInvoiceDO.get("redreason"));
                ImcSaveServiceHelper.update(billDO);
            }
        }
        // The whole relation list is updated even when no relation matched.
        ImcSaveServiceHelper.update(relations);
        return redConfirmBillObj;
    }

    /**
     * Copies the given keys from the invoice to the confirm bill only when at least one of them is
     * non-blank on the invoice. Then every key is copied, blank ones included: email "a@b" with an
     * empty phone replaces both values on the confirm bill.
     */
    private static void fillInNullValue(DynamicObject matchBill, DynamicObject redConfirm, String... keys) {
        boolean isNotNull = false;
        for (String key : keys) {
            // Blankness is judged with the kd.bos StringUtils, on the invoice values only.
            isNotNull = isNotNull || kd.bos.dataentity.utils.StringUtils.isNotBlank(matchBill.getString(key));
        }
        if (!isNotNull) {
            // 都空的，不需要覆盖
            return;
        }
        // 存在非空，需要覆盖
        for (String key : keys) {
            redConfirm.set(key, matchBill.get(key));
        }
    }

    /**
     * Builds a red confirm bill from the red invoice and its blue invoice. The red total is
     * compared by absolute value with the blue invoice amount: red -60 against blue 100 is a
     * partial reversal that carries the item lines, while -100 against 100 is a full one built
     * from header amounts.
     */
    private static DynamicObject createRedConfirmByBlue(DynamicObject redInvoiceDO, DynamicObject blueInvoiceObj) {
        Boolean isPartRed = Boolean.FALSE;
        // The bean is filled from the red invoice's fields, then given the blue code and number.
        BillVo billVo = (BillVo) DynamicObjectUtil.dynamicObject2Bean(BillVo.class, redInvoiceDO);
        billVo.setBlueinvoiceCode(redInvoiceDO.getString("originalinvoicecode"));
        billVo.setBlueinvoiceNo(redInvoiceDO.getString("originalinvoiceno"));
        // 红票金额小于蓝票金额，做部分红冲
        if (billVo.getTotalAmount().abs().compareTo(blueInvoiceObj.getBigDecimal("invoiceamount")) < 0) {
            // In the partial case the bean is built again from the red invoice and gets detail
            // lines.
            billVo = (BillVo) DynamicObjectUtil.dynamicObject2Bean(BillVo.class, redInvoiceDO);
            isPartRed = Boolean.TRUE;
            DynamicObjectCollection items = redInvoiceDO.getDynamicObjectCollection("items");
            List<BillDetailVo> billDetail = new ArrayList<>(items.size());
            for (DynamicObject item : items) {
                BillDetailVo billDetailVo = (BillDetailVo) DynamicObjectUtil.dynamicObject2Bean(BillDetailVo.class,
                        item);
                // Each detail keeps its original line number so it can be matched to the blue
                // invoice line.
                billDetailVo.setOriginalSeq(item.getInt("originseq"));
                // 部分红冲时带出优惠政策标识及内容
                String privilegeFlag = item.getString("taxpremark");
                String privilegeContent = item.getString("zzstsgl");
                // The privilege flag and its content are carried only when the item's taxpremark
                // is "1".
                if (StringUtils.isNotEmpty(privilegeFlag) && "1".equals(privilegeFlag)) {
                    billDetailVo.setPrivilegeFlag(1);
                    billDetailVo.setPrivilegeContent(privilegeContent);
                }
                billDetail.add(billDetailVo);
            }
            billVo.setBillDetail(billDetail);
        } else {
            // In the full case the header takes the invoice's bill number, red reason, account and
            // amounts.
            billVo.setBillNo(redInvoiceDO.getString("billno"));
            billVo.setRedReason(redInvoiceDO.getString("redreason"));
            billVo.setAccount(redInvoiceDO.getString("account"));
            billVo.setTotalAmount(redInvoiceDO.getBigDecimal("invoiceamount"));
            billVo.setTotalTaxAmount(redInvoiceDO.getBigDecimal("totaltax"));
            // The tax-inclusive amount is invoice amount plus total tax, for example -100 and -13
            // give -113.
            billVo.setIncludeTaxAmount(redInvoiceDO.getBigDecimal("invoiceamount").add(redInvoiceDO.getBigDecimal(
                    "totaltax")));
        }
        // The blue invoice is reloaded in full, because only its amount was loaded for the
        // comparison.
        blueInvoiceObj = BusinessDataServiceHelper.loadSingle(blueInvoiceObj.getPkValue(), "sim_vatinvoice");
        DynamicObject redConfirmBillObj = RedConfirmBillHelper.createRedConfirmByBlue(billVo, redInvoiceDO.getString("orderno"),
                blueInvoiceObj, isPartRed);
        // The confirm bill's items are replaced from the red invoice by RedConfirmHelper.
        RedConfirmHelper.replaceItems(redConfirmBillObj, redInvoiceDO);
        return redConfirmBillObj;
    }

    /**
     * Converts the submitted page JSON into unsaved invoices and red info tables. "invoices" and
     * "invRealtion" are both keyed by merged bill id; the input also carries machine, terminal and
     * account values, "billNoMap", "invBill", "treatmentShowBillList" and "previewDataSave". The
     * result map has the "invoiceList", "redInfoList" and "relations" keys that saveInvoiceData
     * reads.
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin that, JSONObject jsonArs) {
        // invoices、invRealtion 均按合并单据id分组
        JSONObject invoices = jsonArs.getJSONObject("invoices");
        JSONObject invRelations = jsonArs.getJSONObject("invRealtion");
        // 发票集合
        List<DynamicObject> invoiceList = Lists.newArrayListWithCapacity(8);
        List<DynamicObject> redInfoList = Lists.newArrayListWithCapacity(8);
        // The cached current org must be a numeric string, or parsing fails before anything is
        // built.
        long currentOrgId = Long.parseLong(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that,
                "currentOrg"));
        // 从页面构建发票
        for (String mergeBillId : invoices.keySet()) {
            // Invoices and relations of one merged bill are read together, because splitting
            // rewrites ids in both.
            JSONArray invoiceOrRedInfos = invoices.getJSONArray(mergeBillId);
            JSONArray invRelationArr = invRelations.getJSONArray(mergeBillId);
            // 同一票据拆分还需要重新构造拆分关系信息，拆分之后的分录需要更新票据ID
            int splitOrder = 1;
            // splitOrder starts at 1 for each merged bill and rises for every invoice, split or
            // not. With ids "123", "items_a" and "items_b", the two split invoices get orders 2
            // and 3.
            for (Object inoviceOrRedInfo : invoiceOrRedInfos) {
                JSONObject invoiceOrRedInfoJson = (JSONObject) inoviceOrRedInfo;
                // 为货运明细生成新id
                setFreightsItemId(invoiceOrRedInfoJson);
                // 设置机器编号
                invoiceOrRedInfoJson.put("jqbh", jsonArs.getString("jqbh"));
                // 设置终端编号
                invoiceOrRedInfoJson.put("terminalno", jsonArs.getString("terminalNo"));
                // 设置开票账号
                invoiceOrRedInfoJson.put("account", jsonArs.getString("currentAccount"));
                // 需要根据拆分信息做拆分
                handleSplitByDetail(invoiceOrRedInfoJson,
                        invRelationArr,
                        jsonArs.getJSONObject("billNoMap"),
                        splitOrder);
                // Split handling has already run at this point, so the object built below carries
                // the new id, bill number and detail ids.
                splitOrder++;
                // An electronic-paper invoice is always built as an invoice, never as a red info
                // table.
                Object elePaperInvoice = invoiceOrRedInfoJson.getString("iselepaper");
                boolean isElePaperInvoice = AllEleAuthHelper.isElePaper(elePaperInvoice);
                // 需要红字信息表且非电子纸票时生成红字信息表，否则生成发票
                DynamicObject invoiceOrRedInfoDynamicObject;
                // Amounts and types that need a red info table, on non-electronic paper, become
                // sim_red_info; everything else becomes sim_vatinvoice.
                if (InvoiceUtils.isRedInfo(invoiceOrRedInfoJson.getBigDecimal("invoiceamount"),
                        invoiceOrRedInfoJson.getString("invoicetype")) && !isElePaperInvoice) {
                    // A hand-entered info code that is not yet stored for the current org gets
                    // status "3", info source "6" and a cleared invoice code and number. When it
                    // is already stored, the JSON is kept as sent.
                    if (StringUtils.isNotBlank(invoiceOrRedInfoJson.getString("infocode"))) {
                        // 判断是否已存在
                        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "id",
                                new QFilter("infocode", "=",
                                        invoiceOrRedInfoJson.getString("infocode")).and("org", "=",
                                        currentOrgId).toArray());

                        if (redInfo == null) {
                            invoiceOrRedInfoJson.put("status", "3");
                            invoiceOrRedInfoJson.put("infosource", "6");

                            // 清空发票代码号码后保存
                            invoiceOrRedInfoJson.put("invoicecode", "");
                            invoiceOrRedInfoJson.put("invoiceno", "");
                        }
                    } else {
                        // Without an info code the table gets info source "5" and is saved with a
                        // cleared invoice code and number.
                        invoiceOrRedInfoJson.put("infosource", "5");
                        // 清空发票代码号码后保存
                        invoiceOrRedInfoJson.put("invoicecode", "");
                        invoiceOrRedInfoJson.put("invoiceno", "");
                    }
                    invoiceOrRedInfoDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
                    redInfoList.add(invoiceOrRedInfoDynamicObject);
                } else {
                    // 发票
                    invoiceOrRedInfoDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                    invoiceList.add(invoiceOrRedInfoDynamicObject);
                }
                // Zero-tax marks are handled per item after conversion, because they read the
                // converted item fields.
                convertJsonToInvoiceOrRedInfo(invoiceOrRedInfoJson, invoiceOrRedInfoDynamicObject);
                //处理零税率标识
                invoiceOrRedInfoDynamicObject.getDynamicObjectCollection("items")
                        .forEach(ZeroTaxMarkUtil::handlerZeroTaxMark);
            }
        }
        // Both caches are written after all ids are rewritten, so a later preview refresh shows
        // the same ids that were saved.
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetJson", invoices.toJSONString());
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetRelation", invRelations.toJSONString());

        // 需要同步更新原始单据和票据的关系
        JSONArray originalbillArr = jsonArs.getJSONArray("invBill");
        // The original bills are loaded with full metadata by the ids listed in "invBill".
        DynamicObject[] originalBills = BusinessDataServiceHelper.load(originalbillArr.stream().map(billJson -> ((JSONObject) billJson).getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        List<DynamicObject> originalBillList = Stream.of(originalBills).collect(Collectors.toList());
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(2);
        // The flag must be present in the input; a preview save builds objects only and returns an
        // empty relations list.
        if (!jsonArs.getBoolean("previewDataSave")) {
            // 原始单据与合并单据的关系
            String mergeRelationStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations");
            // Merge relations link original bill details to merged bill details; the invoice
            // relations gathered next link merged bill details to invoice details across all
            // merged bills.
            List<BillRelationDTO> mergeRelations = JSONArray.parseArray(mergeRelationStr, BillRelationDTO.class);
            // 工作台展示的合并单据
            JSONArray mergeBillArr = jsonArs.getJSONArray("treatmentShowBillList");
            List<BillRelationDTO> invRelationDTOS = Lists.newArrayList();
            for (String mergeBillId : invRelations.keySet()) {
                JSONArray invRelation = invRelations.getJSONArray(mergeBillId);
                invRelationDTOS.addAll(JSONArray.parseArray(invRelation.toJSONString(), BillRelationDTO.class));
            }
            // 调整原始单据中发票金额出现的尾差
            doOriginalTaxDeviation(originalBillList, mergeBillArr, invoices, mergeRelations, invRelationDTOS);

            // 调整原始单据的开票账号和开票人
            setDrawerAndAccount(originalBillList, jsonArs.getString("currentAccount"));
            // 合并关系
            List<BillRelationDTO> finalRelationDTOS = BillInvoiceRelationHelper.mergeRelation(mergeRelations,
                    invRelationDTOS);
            // Tail differences are adjusted first because they change the tax and amount on the
            // merge relations that mergeRelation then combines. Red info tables are handled before
            // invoices, so invoices can add further blue data.
            if (redInfoList.size() > 0) {
                doBlueInfoToOriginal(redInfoList, finalRelationDTOS, originalBillList);
            }
            if (invoiceList.size() > 0) {
                doBlueInfoToOriginal(invoiceList, finalRelationDTOS, originalBillList);
            }
            // 更新原始单据中发票号码等信息
            IssueInvoiceControlHelper.setOriginalBillByInvRelation(originalBillList, finalRelationDTOS);
            // 更新业务关系
            List<DynamicObject> relations = IssueInvoiceControlHelper.saveInvRelation(finalRelationDTOS);
            // The saved relations become the list that saveInvoiceData uses to fill invoice items
            // and update red confirm bills.
            resultMap.put("relations", relations);
        } else {
            resultMap.put("relations", new ArrayList<>(1));
        }
        resultMap.put("invoiceList", invoiceList);
        resultMap.put("redInfoList", redInfoList);
        return resultMap;
    }

    private static void setFreightsItemId(JSONObject invoiceOrRedInfoJson) {
        // Absent or empty freight lines are left alone; otherwise every freight line gets a new
        // global id, so copies made by splitting do not share ids.
        JSONArray freightsItemArr = invoiceOrRedInfoJson.getJSONArray("freights");
        if (freightsItemArr == null || freightsItemArr.isEmpty()) {
            return;
        }
        for (int i = 0; i < freightsItemArr.size(); i++) {
            JSONObject freightsItem = freightsItemArr.getJSONObject(i);
            // 为货运明细生成新id
            freightsItem.put("id", String.valueOf(DBServiceHelper.genGlobalLongId()));
        }
    }

    private static void convertJsonToInvoiceOrRedInfo(JSONObject inoviceOrRedInfoJson,
                                                      DynamicObject dynamicObject) {
        // Items are converted together with the header, with the extra flag set to true.
        DynamicObjectUtil.json2DynamicObjectContainItems(inoviceOrRedInfoJson, dynamicObject, true);
        // The creation time is the moment of conversion, not the page's value.
        dynamicObject.set("createtime", new Date());
        // 负数且特殊票
        if (dynamicObject.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0
                && InvoiceUtils.isSpecialInvoice(dynamicObject.getString("invoicetype"))
                && StringUtils.isNotBlank(dynamicObject.getString("applicant"))) {
            // A negative special invoice with an applicant gets a zero original deduction. If it
            // also has an info code, its blue code, number and date are cleared so the info table
            // alone identifies the blue invoice.
            dynamicObject.set("originaldeduction", BigDecimal.ZERO);
            if (StringUtils.isNotBlank(dynamicObject.getString("infocode"))) {
                dynamicObject.set("originalinvoicecode", "");
                dynamicObject.set("originalinvoiceno", "");
                dynamicObject.set("originalissuetime", "");
            }
            // The applying tax number is the seller's when the applicant code is the seller's, and
            // the buyer's otherwise.
            if (dynamicObject.getString("applicant").equals(RedInfoConstant.ApplicantEnum.SALER.getCode())) {
                dynamicObject.set("applytaxno", dynamicObject.getString("salertaxno"));
            } else {
                dynamicObject.set("applytaxno", dynamicObject.getString("buyertaxno"));
            }
        }
    }


    private static void handleSplitByDetail(JSONObject invoiceOrRedInfoJson,
                                            JSONArray invRelationArr,
                                            JSONObject billNoMap,
                                            int splitOrder) {
        // Only ids starting with "items", after trimming, mark an invoice produced by splitting;
        // any other invoice keeps its ids.
        String invoiceId = invoiceOrRedInfoJson.getString("id");
        // Split invoices share the page's bill number, so the real number is looked up in
        // billNoMap by that shared value.
        if (!invoiceId.trim().startsWith("items")) {
            return;
        }
        // 拆分的票据共享一个票据号
        String billno = invoiceOrRedInfoJson.getString("billno");
        // 更新票据号
        invoiceOrRedInfoJson.put("billno", billNoMap.getString(billno));
        // 重新对每条拆分的票据设置ID
        String newInvoiceId = String.valueOf(DBServiceHelper.genGlobalLongId());
        // Each split invoice gets a new global id, a new order number, its split order, write-back
        // states "0" and "2", and the current user as invoicing operator.
        invoiceOrRedInfoJson.put("id", newInvoiceId);
        // 更新发票orderno
        invoiceOrRedInfoJson.put("orderno", UUID.next());
        // 处理拆分单据的顺序号
        invoiceOrRedInfoJson.put("splitorder", splitOrder);
        // 重置开具回写状态
        invoiceOrRedInfoJson.put("issuewritebackstatus", "0");
        // 重置作废回写状态
        invoiceOrRedInfoJson.put("abolishwritebackstatus", "2");
        //以当前开票员身份开票
        invoiceOrRedInfoJson.put("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        // 需要同步修改拆分的每条分录id
        JSONArray items = invoiceOrRedInfoJson.getJSONArray("items");
        // Item lines are renumbered from 0 in their new order.
        for (int i = 0; i < items.size(); i++) {
            JSONObject itemJSON = items.getJSONObject(i);
            // 拆分之后,信息行序号需要重新排序
            itemJSON.put("seq", i);
            // 含折扣行转换处理
            String rowType = itemJSON.getString("rowtype");
            // A row of type "2" is reset to "0" and then set back to "2" when the next row is of
            // type "1". A "2" row followed by its "1" row in this split stays "2"; one whose "1"
            // row went elsewhere becomes "0".
            if ("2".equals(rowType)) {
                itemJSON.put("rowtype", "0");
            } else if ("1".equals(rowType)) {
                JSONObject beDiscountItem = items.getJSONObject(i - 1);
                beDiscountItem.put("rowtype", "2");
            }
            for (Object invRelation : invRelationArr) {
                // 检查拆分关系中的目标单据和分录参数，如果和之前的单据和分录匹配，重新设置
                JSONObject relationJson = (JSONObject) invRelation;
                // The old invoice id is kept in invoiceId, so relations are matched on the
                // pre-split ids.
                String detailId = itemJSON.getString("id");
                // A matching relation and its item get one new detail id together, so each item
                // stays linked to the same relation.
                if (relationJson.get("tbillid").equals(invoiceId) && relationJson.get("tdetailid").equals(detailId)) {
                    String newDetalID = String.valueOf(DBServiceHelper.genGlobalLongId());
                    itemJSON.put("id", newDetalID);
                    relationJson.put("tbillid", newInvoiceId);
                    relationJson.put("tdetailid", newDetalID);
                    // The relation's target bill number is also mapped through billNoMap, so it
                    // matches the invoice's new number.
                    relationJson.put("tbillno", billNoMap.get(relationJson.getString("tbillno")));
                }
            }
        }
    }

    /**
     * 将merge票据的尾差信息反写到原始单据
     * @param originalBillList 原始单据
     * @param mergeBillArr 商户合并后的单据
     * @param invoices 拆分后的票据
     * @param mergeRelations 合并关系
     * @param invRelations 拆分关系
     */
    public static void doOriginalTaxDeviation(List<DynamicObject> originalBillList, JSONArray mergeBillArr,
                                               JSONObject invoices, List<BillRelationDTO> mergeRelations,
                                              List<BillRelationDTO> invRelations) {
        // Invoice-level adjustments are first added to the taxdeviation of the merged bill items.
        // Then, for each merged bill item, the relation of its largest-tax original item is
        // shifted. Tax moves by (original item taxdeviation - merged item taxdeviation) and amount
        // by the opposite, so their sum stays the same: tax 10.00 and amount 90.00 with deviations
        // 0.00 and -0.01 become 10.01 and 89.99.
        writeInvoiceDeviationToMergeBill(invRelations, invoices, mergeBillArr);
        // 商户合并单据children：商户合并单据 - 原始单据
        Map<Long, List<BillRelationDTO>> mergeDetailIdMap = mergeRelations.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        Map<Long, DynamicObject> originalBillItemMap = getOriginalBillItemMap(originalBillList);
        for (Object mergeBillJson : mergeBillArr) {
            JSONObject mergeBill = (JSONObject) mergeBillJson;
            JSONArray mergeBillItems = mergeBill.getJSONArray("sim_original_bill_item");
            for (Object mergeBillItemJson : mergeBillItems) {
                JSONObject mergeBillItem = (JSONObject) mergeBillItemJson;
                // Every merged bill item shown is expected to have merge relations.
                List<BillRelationDTO> relationList = mergeDetailIdMap.get(mergeBillItem.getLong("id"));
                List<DynamicObject> itemList = Lists.newArrayListWithCapacity(relationList.size());
                for (BillRelationDTO billRelationDTO : relationList) {
                    itemList.add(originalBillItemMap.get(billRelationDTO.getsDetailId()));
                }
                // Stream.max keeps the first of equal taxes, so among ties the earliest relation's
                // item takes the adjustment.
                itemList.stream().max(Comparator.comparing(itemTax -> itemTax.getBigDecimal("tax")))
                        .ifPresent(detail -> {
                            BigDecimal adJusttaxdeviation = BigDecimalUtil.getJsonBigDecimalVal(mergeBillItem.getBigDecimal("taxdeviation"));
                            // The relation is found by the chosen item's id; if none matches,
                            // nothing changes.
                            BillRelationDTO billRelationDTO1 = relationList.stream().filter(relation -> detail.getLong("id") == relation.getsDetailId()).findFirst().orElse(null);
                            if (billRelationDTO1 != null) {
                                BigDecimal taxDeviation = detail.getBigDecimal("taxdeviation");
                                billRelationDTO1.setTax(billRelationDTO1.getTax().add(taxDeviation).subtract(adJusttaxdeviation));
                                billRelationDTO1.setAmount(billRelationDTO1.getAmount().subtract(taxDeviation).add(adJusttaxdeviation));
                            }
                        });
            }
        }
    }

    /**
     * Indexes the item lines of all original bills by id; a repeated id keeps the last item seen.
     */
    private static Map<Long, DynamicObject> getOriginalBillItemMap(List<DynamicObject> originalBillList) {
        Map<Long, DynamicObject> originalBillItemMap = Maps.newHashMap();
        for (DynamicObject originalBill : originalBillList) {
            DynamicObjectCollection originalBillItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject originalBillItem : originalBillItems) {
                originalBillItemMap.put(originalBillItem.getLong("id"), originalBillItem);
            }
        }
        return originalBillItemMap;
    }

    /**
     * 将标准单据的尾差信息反写到商户合并后的原始单据
     *
     * @param invRelations  拆分票据关系
     * @param invoices      拆分后票据
     * @param mergeBillArr  商户合并后的原始单据
     */
    private static void writeInvoiceDeviationToMergeBill(List<BillRelationDTO> invRelations, JSONObject invoices,
                                                         JSONArray mergeBillArr) {
        // Relations are grouped by invoice detail id, and merged bill items are indexed by id, so
        // each adjusted invoice item can reach its merged items.
        Map<Long, List<BillRelationDTO>> detailIdMap = invRelations.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        Map<Long, JSONObject> mergeDetailMap = getMergeDetailMap(mergeBillArr);
        for (String mergeBillId : invoices.keySet()) {
            JSONArray invoiceOrRedInfos = invoices.getJSONArray(mergeBillId);
            for (Object inoviceOrRedInfo : invoiceOrRedInfos) {
                JSONObject invoiceOrRedInfoJson = (JSONObject) inoviceOrRedInfo;
                JSONArray items = invoiceOrRedInfoJson.getJSONArray("items");
                for (Object itemJson : items) {
                    JSONObject item = (JSONObject) itemJson;
                    // Only invoice items carrying "adjustedData" have a tail difference to pass
                    // on.
                    if (!item.containsKey("adjustedData")) {
                        continue;
                    }
                    // A failure on one item is logged and skipped, so the other items are still
                    // processed.
                    try {
                        // Merged bill items that are not in the shown list are skipped.
                        List<BillRelationDTO> invRelationList = detailIdMap.get(item.getLong("id"));
                        // 收集发票明细对应的商户合并单据分录
                        List<JSONObject> mergeItemList = Lists.newArrayListWithCapacity(invRelationList.size());
                        for (BillRelationDTO billRelationDTO : invRelationList) {
                            JSONObject mergeDetail = mergeDetailMap.get(billRelationDTO.getsDetailId());
                            if (mergeDetail != null) {
                                mergeItemList.add(mergeDetail);
                            }
                        }
                        // 尾差数据写在税额最大的分录上面
                        mergeItemList.stream().max(Comparator.comparing(itemTax -> itemTax.getBigDecimal("tax")))
                                .ifPresent(detail -> detail.put("taxdeviation", BigDecimalUtil.getJsonBigDecimalVal(detail.get("taxdeviation")).subtract(BigDecimalUtil.getJsonBigDecimalVal(item.get("adjustedData")))));
                    } catch (Exception e) {
                        // The largest-tax merged item takes the adjustment: taxdeviation 0.00
                        // minus adjustedData 0.01 gives -0.01, with both values read through
                        // BigDecimalUtil.getJsonBigDecimalVal.
                        LOGGER.error("开票反写税额尾差到开票申请单报错：", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Same indexing as getOriginalBillItemMap but over JSON items; a repeated id keeps the last.
     */
    private static Map<Long, JSONObject> getMergeDetailMap(JSONArray mergeBillArr) {
        Map<Long, JSONObject> mergeDetailMap = Maps.newHashMap();
        for (Object mergeBillJson : mergeBillArr) {
            JSONObject mergeBill = (JSONObject) mergeBillJson;
            JSONArray mergeBillItems = mergeBill.getJSONArray("sim_original_bill_item");
            for (Object mergeBillItemJson : mergeBillItems) {
                JSONObject mergeBillItem = (JSONObject) mergeBillItemJson;
                mergeDetailMap.put(mergeBillItem.getLong("id"), mergeBillItem);
            }
        }
        return mergeDetailMap;
    }

    /**
     * 校验发票的金额是否超出蓝票金额
     */
    public static boolean checkBlueInvoiceAmount(JSONObject dyJson) {
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "totalamount",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(dyJson.getString("originalinvoicecode"),
                        dyJson.getString("originalinvoiceno")).toArray());
        // A blue invoice that cannot be found returns false, so this check alone does not reject
        // the red invoice.
        if (null == blueInvoice) {
            return false;
        }
        BigDecimal blueTotalAmount = blueInvoice.getBigDecimal("totalamount");
        BigDecimal redTotalAmount = dyJson.getBigDecimal("totalamount");
        // Absolute totals are compared: red -120 against blue 100 returns true, while -100 against
        // 100 returns false.
        return redTotalAmount.abs().compareTo(blueTotalAmount.abs()) > 0;
    }

    /**
     * For each original bill, collects the given records its relations target and writes info
     * codes or blue-invoice data onto the bill. Bills with no targeted record in this list are
     * left alone.
     */
    public static void doBlueInfoToOriginal(List<DynamicObject> redInfoOrInvoiceList, List<BillRelationDTO> finalRelationDTOS, List<DynamicObject> originalBillList) {
        long dealOriginalBillStartTime = System.currentTimeMillis();
        LOGGER.info(String.format("workbench开始处理原始单据数据，开始时间:%s", dealOriginalBillStartTime + ""));
        // Each bill's targets are found by filtering all relations, so the cost grows with bills
        // times relations; the timing is logged.
        for (DynamicObject originalBill : originalBillList) {
            // 通过关联关系 一个原始单据对多个票据行
            List<Long> tRedInfoOrInvoiceIds =
                    finalRelationDTOS.stream().filter(relation -> relation.getsBillId().equals(originalBill.getLong("id")))
                            .map(BillRelationDTO::gettBillId).distinct().collect(Collectors.toList());
            // 找出原始单据对应的红字信息表集合或发票集合
            List<DynamicObject> redInfoOrInvoices =
                    redInfoOrInvoiceList.stream().filter(redInfo -> tRedInfoOrInvoiceIds.contains(redInfo.getLong("id"))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(redInfoOrInvoices)) {
                continue;
            }
            // 1.负数专票：回填信息表编号或蓝票信息
            if (originalBill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isSpecialInvoice(originalBill.getString("invoicetype"))) {
                // A negative special original bill prefers info codes. The non-blank codes of its
                // records are joined, for example "A", "" and "B" give "A,B", and the applicant is
                // taken from the first record.
                String infoCodes = redInfoOrInvoices.stream().map(redInfo -> redInfo.getString("infocode"))
                        .filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
                if (StringUtils.isNotBlank(infoCodes)) {
                    // 含信息表号时，信息表号优先级大于蓝票
                    originalBill.set("applicant", redInfoOrInvoices.get(0).getString("applicant"));
                    originalBill.set("infocode", infoCodes);
                } else {
                    // 无信息表号时回填蓝票信息
                    fillBlueInvoiceCode(originalBill, redInfoOrInvoices.get(0), true);
                }
                // The info-code path skips the general blue-data fill below.
                continue;
            }
            // 2.其他负数票据回填蓝票信息
            fillNonRedInfoBlueInvoiceCode(originalBill, redInfoOrInvoices);
        }
        long dealOriginalBillEndTime = System.currentTimeMillis();
        long dealOriginalBillUseTime = dealOriginalBillEndTime - dealOriginalBillStartTime;
        LOGGER.info(String.format("workbench结束处理原始单据数据，结束时间:%s 耗时(单位：ms):%s", dealOriginalBillEndTime + "", dealOriginalBillUseTime));
    }

    /**
     * 将负数票据的蓝票信息回写到原始单据
     */
    private static void fillNonRedInfoBlueInvoiceCode(DynamicObject originalBill, List<DynamicObject> redInfoOrInvoices) {
        for (DynamicObject invoiceOrRedInfo : redInfoOrInvoices) {
            // Only negative records carry blue data; positive ones are skipped.
            if (invoiceOrRedInfo.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                // 负数票据
                fillBlueInvoiceCode(originalBill, invoiceOrRedInfo, false);
            }
        }
    }

    /**
     * 填充蓝字发票代码、号码和开票日期，可能存在多张蓝字发票
     */
    private static void fillBlueInvoiceCode(DynamicObject originalBill, DynamicObject invoiceOrRedInfo,
                                            boolean isRedInfo) {
        // On the info-table path the code, number and applicant are overwritten with the record's
        // values.
        if (isRedInfo) {
            originalBill.set("blueinvoicecode", invoiceOrRedInfo.getString("originalinvoicecode"));
            originalBill.set("blueinvoiceno", invoiceOrRedInfo.getString("originalinvoiceno"));
            originalBill.set("applicant", invoiceOrRedInfo.getString("applicant"));
        } else if (originalBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0) {
            // Otherwise blue data is added only when the original bill's total is negative. Codes
            // and numbers not yet present are appended with ";": "011" then "022" gives "011;022",
            // and a later "011" is skipped. The check is a substring test on the joined text.
            String oriBlueInvoiceCode = originalBill.getString("blueinvoicecode");
            String invoiceBlueInvoiceCode = invoiceOrRedInfo.getString("originalinvoicecode");
            String oriBlueInvoiceNo = originalBill.getString("blueinvoiceno");
            String invoiceBlueInvoiceNo = invoiceOrRedInfo.getString("originalinvoiceno");
            if (StringUtils.isNotBlank(oriBlueInvoiceCode)) {
                if (!oriBlueInvoiceCode.contains(invoiceBlueInvoiceCode)) {
                    originalBill.set("blueinvoicecode", oriBlueInvoiceCode + ";" + invoiceBlueInvoiceCode);
                }
            } else {
                originalBill.set("blueinvoicecode", invoiceBlueInvoiceCode);
            }
            if (StringUtils.isNotBlank(oriBlueInvoiceNo)) {
                if (!oriBlueInvoiceNo.contains(invoiceBlueInvoiceNo)) {
                    originalBill.set("blueinvoiceno", oriBlueInvoiceNo + ";" + invoiceBlueInvoiceNo);
                }
            } else {
                originalBill.set("blueinvoiceno", invoiceBlueInvoiceNo);
            }
            // Type and red reason come from the latest record, not a joined list.
            originalBill.set("blueinvoicetype", invoiceOrRedInfo.getString("originalinvoicetype"));
            originalBill.set("redreason", invoiceOrRedInfo.getString("redreason"));
        }
        // The original issue date is set on every call, whichever branch ran, and holds the latest
        // record's date.
        originalBill.set("originalissuetime", invoiceOrRedInfo.getDate("originalissuetime"));
    }

    /**
     * Validates every previewed invoice before the next step. Bill numbers are collected into
     * error arrays by kind, and one tip shows only the first non-empty kind. A success result is
     * returned only when nothing failed. Remarks are rewritten in place on the request JSON, which
     * is then returned as the treatment list.
     */
    public static Map<String, Object> processnextstep(AbstractFormPlugin that, JSONObject requestJson) {
        Map<String, Object> result = new HashMap<>(8);
        JSONObject billInvoiceList = requestJson.getJSONObject("data");
        JSONArray errRedInfoJSON = new JSONArray();
        JSONArray errBlueInfoJSON = new JSONArray();
        JSONArray errBlueMsgJSON = new JSONArray();
        JSONArray errBlueAmountJSON = new JSONArray();
        JSONArray errBuyerInfoJOSN = new JSONArray();
        JSONArray errNormalRedJOSN = new JSONArray();
        // flag goes false with every error recorded, so an error tip and a success result never
        // come together.
        Boolean flag = Boolean.TRUE;
        // 是否校验了蓝字电票的收票邮箱和手机号
        Boolean blueEtc = Boolean.FALSE;
        // 是否存在非电子票负数或者电子部分负数
        Boolean negativeNormalInvoice = Boolean.FALSE;
        // With no "workbenchtype" cached, bill numbers come from the cached merged bill; with one,
        // from the invoice itself.
        boolean workbenchtype = true;
        if (StringUtils.isNotBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "workbenchtype"))) {
            workbenchtype = false;
        }
        // The current org decides whether SMS sending is enabled and how phone numbers are
        // checked.
        long currentOrgId = Long.parseLong(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "currentOrg"));
        // 当前组织是否开启发票短信服务
        boolean msgSendFlag = MsgSendAuthHelper.msgSendAuthByOrgId(currentOrgId);
        // 手机号验证设置
        String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(currentOrgId);
        // 一个批次中，相同的红字确认单号不允许重复
        HashSet<Object> redConfirmBillNoBillNoSet = Sets.newHashSetWithExpectedSize(32);
        // Red confirm numbers are tracked across all merged bills, so a repeat anywhere in the
        // batch throws.
        for (String mergeBillId : billInvoiceList.keySet()) {
            JSONArray invoices = billInvoiceList.getJSONArray(mergeBillId);
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // Confirm-bill items are prepared on every invoice before any check reads it.
                RedConfirmHelper.dealRedConfirmBillItem(invoice);
                boolean elePaper = AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
                boolean isEle = elePaper || InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"));
                if (isEle && IssueType.RED_INVOICE.getTypeCode().equals(invoice.get("issuetype"))) {
                    String redConfirmBillNo = (String) invoice.get("infocode");
                    // Blank numbers are also added to the set, but only non-blank ones are tested.
                    if (StringUtils.isNotBlank(redConfirmBillNo) && redConfirmBillNoBillNoSet.contains(redConfirmBillNo)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("红字确认单单据编号%s在该批次中重复",
                                "BillProcessTabUtil_2", "imc-sim-service", new Object[0]), redConfirmBillNo));
                    }
                    redConfirmBillNoBillNoSet.add(redConfirmBillNo);
                }
                String invoiceType = invoice.getString("invoicetype");
                String billno;
                //工作台转换单据编号
                if (!workbenchtype) {
                    billno = invoice.getString("billno");
                } else {
                    JSONObject mergeBillJson =
                            JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId));
                    billno = mergeBillJson.getString("billno");
                }
                // A paper negative special invoice with an info code is checked at once, and any
                // message from checkInfoCode throws instead of being collected.
                if (!elePaper
                        && invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0
                        && !StringUtils.isEmpty(invoice.getString("infocode"))
                        && InvoiceUtils.isSpecialInvoice(invoiceType)) {
                    String reuslt =
                            OriginalBillFormEditUtil.checkInfoCode(invoice.getString("infocode"),
                                    billno, invoice.getString(
                                            "infocodefrombill"), DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
                    if (StringUtils.isNotBlank(reuslt)) {
                        throw new KDBizException(reuslt);
                    }
                }

                // A natural-person buyer sets negativeNormalInvoice whatever the amount, which
                // changes the wording of a missing-blue-data tip.
                if (StringUtils.isNotBlank(invoice.getString("buyerproperty")) && invoice.getString("buyerproperty").equals("1")) {
                    // 自然人购方
                    // 校验购方名称
                    negativeNormalInvoice = Boolean.TRUE;
                    if (StringUtils.isBlank(invoice.getString("buyername"))) {
                        errBuyerInfoJOSN.add(billno);
                        flag = Boolean.FALSE;
                        // A break stops checking the rest of this merged bill's invoices, skips
                        // their remark updates, and moves on to the next merged bill.
                        break;
                    }
                    // 检查普票负数是否有蓝票号码和代码
                    if (!elePaper && invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isNormalInvoice(invoiceType)) {
                        // A paper negative normal invoice needs a blue code and number in valid
                        // formats and a total not above the blue invoice's.
                        if (StringUtils.isBlank(invoice.getString("originalinvoicecode")) || StringUtils.isBlank(invoice.getString("originalinvoiceno"))) {
                            errBlueInfoJSON.add(billno);
                            flag = Boolean.FALSE;
                            break;
                        }
                        if (!RegexUtil.isInvoiceCode(invoice.getString("originalinvoicecode")) || !RegexUtil.isInvoiceNo(invoice.getString(
                                "originalinvoiceno"))) {
                            errBlueMsgJSON.add(billno);
                            flag = Boolean.FALSE;
                            break;
                        }
                        // 校验红票金额和蓝票金额的大小
                        boolean isBiggerThanBlue = checkBlueInvoiceAmount(invoice);
                        if (isBiggerThanBlue) {
                            errBlueAmountJSON.add(billno);
                            flag = Boolean.FALSE;
                            break;
                        }
                    }
                } else {
                    // 非自然人购方
                    // 校验购方名称
                    if (StringUtils.isBlank(invoice.getString("buyername")) || (InvoiceUtils.isSpecialInvoice(invoice.getString(
                            "invoicetype")) && StringUtils.isBlank(invoice.getString("buyertaxno")))) {
                        // Other buyers need a name, and special invoices also need a buyer tax
                        // number.
                        errBuyerInfoJOSN.add(billno);
                        flag = Boolean.FALSE;
                        break;
                    }
                    // 负数发票
                    if (invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0) {
                        // A paper negative normal invoice gets the same blue checks and a
                        // red-reason check, which runs on a temporary original bill built from the
                        // invoice.
                        if (InvoiceUtils.isNormalInvoice(invoiceType) && !isEle) {
                            negativeNormalInvoice = Boolean.TRUE;
                            // 校验原始蓝票号码和蓝票代码
                            if (StringUtils.isBlank(invoice.getString("originalinvoicecode")) || StringUtils.isBlank(invoice.getString(
                                    "originalinvoiceno"))) {
                                errBlueInfoJSON.add(billno);
                                flag = Boolean.FALSE;
                                break;
                            }
                            // 校验原始蓝票号码和蓝票代码正确性
                            if (!RegexUtil.isInvoiceCode(invoice.getString("originalinvoicecode")) || !RegexUtil.isInvoiceNo(invoice.getString(
                                    "originalinvoiceno"))) {
                                errBlueMsgJSON.add(billno);
                                flag = Boolean.FALSE;
                                break;
                            }
                            // 校验原始蓝票金额大于红字发票金额(正数发票大于负数发票)
                            if (checkBlueInvoiceAmount(invoice)) {
                                errBlueAmountJSON.add(billno);
                                flag = Boolean.FALSE;
                                break;
                            }
                            // 校验普票红字发票的红冲原因
                            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                            DynamicObjectUtil.json2DynamicObjectContainItems(invoice, obj);
                            obj.set("blueinvoicecode", invoice.get("originalinvoicecode"));
                            obj.set("blueinvoiceno", invoice.get("originalinvoiceno"));
                            obj.set("blueinvoicetype", invoice.get("originalinvoicetype"));
                            CheckResult checkResult =
                                    OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[]{obj}, Boolean.FALSE,
                                            Boolean.FALSE);
                            ArrayList<String> errMsgList = checkResult.getErrMsgList();
                            if (!errMsgList.isEmpty()) {
                                // The first message's bracketed part is replaced with this bill
                                // number, so "X[abc]Y" becomes "X[B001]Y"; the message must
                                // contain "[" and "]".
                                String[] start = errMsgList.get(0).split("\\[");
                                String[] end = start[1].split("\\]");
                                errNormalRedJOSN.add(start[0] + "[" + billno + "]" + end[1]);
                                flag = Boolean.FALSE;
                                break;
                            }
                        } else if ((InvoiceUtils.isSpecialInvoice(invoiceType) || isEle) && StringUtils.isBlank(invoice.getString(
                                "infocode"))) {

                            // 无信息表号时，销方申请必须含有开具日期、代码、号码，否则需补充红字信息表
                            if (invoice.getString("applicant").equals(RedInfoConstant.ApplicantEnum.SALER.getCode())) {
                                // A special or electronic negative invoice without an info code
                                // needs the applicant to be the seller, with the blue date, code
                                // and number given. Other applicants add the whole invoice to the
                                // red-info dialog list. Neither case breaks, so remark handling
                                // still runs, and the applicant must be set.
                                if (StringUtils.isBlank(invoice.getString("originalissuetime")) || StringUtils.isBlank(invoice.getString("originalinvoicecode")) || StringUtils.isBlank(invoice.getString("originalinvoiceno"))) {
                                    errBlueInfoJSON.add(billno);
                                    flag = Boolean.FALSE;
                                }
                            } else if (!invoice.getString("applicant").equals(RedInfoConstant.ApplicantEnum.SALER.getCode())) {
                                errRedInfoJSON.add(invoice);
                                flag = Boolean.FALSE;
                            }
                        }
                    } else {
                        // A non-negative invoice of the type InvoiceUtils.isEtcInvoice accepts is
                        // checked only under the default phone setting. Email or phone is
                        // required, at most three emails split on ";" must each be valid, and a
                        // phone must match the mobile format.
                        if (InvoiceUtils.isEtcInvoice(invoiceType)) {
                            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
                                blueEtc = Boolean.TRUE;
                                // 收票邮箱或者手机号必填
                                if (StringUtils.isBlank(invoice.getString("buyeremail")) && StringUtils.isBlank(invoice.getString("buyerphone"))) {
                                    errBlueInfoJSON.add(billno);
                                    flag = Boolean.FALSE;
                                } else {
                                    // 如果填写邮箱，校验邮箱格式
                                    if (StringUtils.isNotBlank(invoice.getString("buyeremail"))) {
                                        String[] split = invoice.getString("buyeremail").split(";");
                                        // 最多为3个邮箱
                                        if (split.length <= 3) {
                                            for (String email : split) {
                                                if (!RegexUtil.isEmail(email)) {
                                                    errBlueInfoJSON.add(billno);
                                                    flag = Boolean.FALSE;
                                                    break;
                                                }
                                            }
                                        } else {
                                            errBlueInfoJSON.add(billno);
                                            flag = Boolean.FALSE;
                                        }
                                    }
                                    // 填写了手机号但是未开通短信服务配置，弹出无法开具发票提示
                                    if (flag && StringUtils.isNotBlank(invoice.getString("buyerphone"))
                                            && StringUtils.isBlank(invoice.getString("buyeremail"))) {
                                        // A phone without an email while SMS is off shows a tip
                                        // and returns an empty result at once, leaving later
                                        // invoices unchecked.
                                        if (!msgSendFlag) {
                                            that.getView().showTipNotification(String.format(
                                                    ResManager.loadKDString(
                                                            "单据{%1$s}所属企业还未开通发票云短信服务，无法推送发票短信。请先在基础参数设置/短信权限控制/中开启短信服务参数",
                                                            "BillProcessTabUtil_3", "imc-sim-service",
                                                            new Object[0]),
                                                    billno));
                                            return result;
                                        } else if (!InvoiceValidHelper.isMobile(invoice.getString("buyerphone"))) {
                                            // 校验手机号是否符合格式
                                            errBlueInfoJSON.add(billno);
                                            flag = Boolean.FALSE;
                                        }
                                    }
                                }
                            }

                        }
                    }
                    // Remark handling uses a temporary sim_vatinvoice built from the invoice JSON
                    // so the remark template can read typed fields.
                    JSONObject invItemJosn = invoices.getJSONObject(i);
                    DynamicObject invDy = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                    DynamicObjectUtil.json2DynamicObjectContainItems(invItemJosn, invDy, true);
                    String remark = RemarkTemplateHelper.generateRemark(invDy);
                    boolean isRedInfo =
                            invDy.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isSpecialInvoice(invDy.getString(
                                    "invoicetype"));
                    // A negative all-electronic invoice gets the generated red remark in front of
                    // its own remark, and the same text is also stored as "addPreviewApplyReason".
                    boolean isRedConfirm =
                            invDy.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isAllEInvoice(invDy.getString(
                                    "invoicetype"));
                    if (isRedConfirm) {
                        String redConfirmBillNo = invItemJosn.getString("infocode");
                        String oriInvoiceNo = invItemJosn.getString("originalinvoiceno");
                        String redConfirmRemark = RemarkTemplateHelper.generateRedAllEleRemark(redConfirmBillNo, oriInvoiceNo);
                        String oriRemark = invItemJosn.getString("remark");
                        invItemJosn.put("remark", redConfirmRemark + oriRemark);
                        invItemJosn.put("addPreviewApplyReason", redConfirmRemark);
                    } else if (!isRedInfo) {
                        // 更新备注
                        String originalRemark = invItemJosn.getString("remark");
                        // Other invoices, except negative special ones, take the generated remark
                        // when theirs is blank or mentions neither the blue code nor the blue
                        // number.
                        if (StringUtils.isBlank(originalRemark)) {
                            invItemJosn.put("remark", remark);
                        } else {
                            if (!originalRemark.contains(invDy.getString("originalinvoicecode")) &&
                                    !originalRemark.contains(invDy.getString("originalinvoiceno"))) {
                                invItemJosn.put("remark", remark);
                            }
                        }
                    }
                }
            }
        }
        Map<String, Object> tipsMap = Maps.newHashMap();
        // Only one tip is shown, in this order: buyer data, blue data, blue format, blue amount,
        // red-info dialog, red reason.
        if (errBuyerInfoJOSN.size() > 0) {
            that.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号%s请补购方信息", "BillProcessTabUtil_4", "imc-sim-service",
                    new Object[0]), errBuyerInfoJOSN.toJSONString()));
        } else if (errBlueInfoJSON.size() > 0) {
            String message = ResManager.loadKDString("单据编号%s请补充原蓝票代码、原蓝票号码、原蓝票开票日期，或者红字信息表编号。", "BillProcessTabUtil_5", "imc-sim-service", new Object[0]);
            // For missing blue data the natural-person or paper-normal wording wins over the
            // e-ticket contact wording, which wins over the default.
            if (negativeNormalInvoice) {
                message = ResManager.loadKDString("单据编号%s请补充原蓝票代码、原蓝票号码、原蓝票开票日期、原蓝票种类、冲红原因",
                        "BillProcessTabUtil_6", "imc-sim-service", new Object[0]);
            } else if (blueEtc) {
                message = ResManager.loadKDString("单据编号%s请补充正确的收票邮箱或收票手机号，收票邮箱不能超过3个，用英文逗号隔开。",
                        "BillProcessTabUtil_7", "imc-sim-service", new Object[0]);
            }
            that.getView().showTipNotification(String.format(message, errBlueInfoJSON.toJSONString()));
        } else if (errBlueMsgJSON.size() > 0) {
            that.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号%s的原蓝票代码、原蓝票号码不正确，请修正。",
                    "BillProcessTabUtil_8", "imc-sim-service",
                    new Object[0]),
                    errBlueMsgJSON.toJSONString()));
        } else if (errBlueAmountJSON.size() > 0) {
            that.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号%s的原蓝票代码、原蓝票号码对应发票的金额小于红字发票的金额，请重新选择。",
                    "BillProcessTabUtil_9", "imc-sim-service",
                    new Object[0]),
                    errBlueAmountJSON.toJSONString()));
        } else if (errRedInfoJSON.size() > 0) {
            tipsMap.put("data", errRedInfoJSON);
            // Invoices without a red info table are listed in the sim_process_redinfo_check dialog
            // instead of a tip.
            ViewUtil.openDialog(that,
                    ResManager.loadKDString("以下单据无红字信息表，请先补充数据", "BillProcessTabUtil_10", "imc-sim-service", new Object[0]),
                    tipsMap,
                    "sim_process_redinfo_check", "sim_process_redinfo_check");
        } else if (errNormalRedJOSN.size() > 0) {
            that.getView().showTipNotification(String.join("\r\n", (ArrayList<String>) JSONArray.toJavaObject(errNormalRedJOSN,
                    ArrayList.class)));
        }
        // On success the possibly rewritten request data is returned, totals are cached, and the
        // page is told to run "process/nextstepcheck".
        if (flag) {
            result.put("data", "success");
            result.put("treatmentInvoiceList", billInvoiceList);
            statisticsInvoice(that, billInvoiceList);
            result.put("eventKey", "process/nextstepcheck");
        }
        return result;
    }

    /**
     * 按照票种分组统计发票信息
     */
    private static void statisticsInvoice(AbstractFormPlugin that, JSONObject billInvoiceList) {
        // Groups invoices by type and counts and sums them; two type-X invoices of 100 and -30
        // give count 2 and amount 70. The values are cached as a JSON array under
        // "sim_preview_statistics".
        Map<Object, BillPreviewStatisticsDTO> map = new HashMap<>(4);
        Set<Map.Entry<String, Object>> entries = billInvoiceList.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONArray billInvoices = (JSONArray) entry.getValue();
            for (int i = 0; i < billInvoices.size(); i++) {
                JSONObject invoice = billInvoices.getJSONObject(i);
                BillPreviewStatisticsDTO previewStatistics = map.computeIfAbsent(invoice.get("invoicetype"),
                        k -> new BillPreviewStatisticsDTO());
                previewStatistics.setInvoiceType(invoice.getString("invoicetype"));
                previewStatistics.setInvoiceCount(previewStatistics.getInvoiceCount() + 1);
                previewStatistics.setInvoiceAmount(previewStatistics.getInvoiceAmount().add(invoice.getBigDecimal("invoiceamount")));
                previewStatistics.setTotalTax(previewStatistics.getTotalTax().add(invoice.getBigDecimal("totaltax")));
                previewStatistics.setTotalAmount(previewStatistics.getTotalAmount().add(invoice.getBigDecimal("totalamount")));
            }
        }
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "sim_preview_statistics",
                JSONObject.toJSONString(map.values()));
    }

    /**
     * 处理销方开票地址
     */
    public static void handleCustomEventSelectSalerAddr(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (null == event.getReturnData()) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Exactly one row is accepted; several rows only show a tip.
        if (list.size() > 1) {
            that.getView().showTipNotification(ResManager.loadKDString("只能选择单条记录",
                    "BillProcessTabUtil_11", "imc-sim-service",
                    new Object[0]));
            return;
        }
        Object primaryKeyValue = list.get(0).getPrimaryKeyValue();
        // The chosen setting's invoice address and bank are sent to the page under
        // "preview/change_saler_address".
        DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");
        JSONObject jsonData = new JSONObject();
        jsonData.put("invoiceaddr", object.getString("invoiceaddr"));
        jsonData.put("openuserbank", object.getString("openuserbank"));
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("data", jsonData);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, customMap, "preview/change_saler_address");
    }

    /**
     * 处理地点选择回调
     */
    public static void handleCustomEventopenQueryPlaceList(AbstractFormPlugin that, ClosedCallBackEvent event) {
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        // commons-collections treats a null list as empty, so a closed picker simply returns.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        DynamicObject admindivision =
                BusinessDataServiceHelper.loadSingleFromCache( list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
        // The earlier query payload is read straight from the page cache under the page id plus
        // "queryPlace" and sent back with the chosen division's name as "place".
        Map<String, Object> showDataMap = new HashMap<>(JSONObject.parseObject(that.getPageCache().get(
                that.getView().getPageId() + "queryPlace")));
        showDataMap.put("place", admindivision.getString("name"));

        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("data", showDataMap);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, customMap, "process/queryPlace");
    }

    /**
     * 处理showConfirm回调
     */
    public static void handleCustomEventShowConfirm(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        String cacheValue = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "common/show_confirm");
        JSONObject json = JSONObject.parseObject(cacheValue);
        // Any answer other than Yes counts as not confirmed.
        if (event.getResult() == MessageBoxResult.Yes) {
            json.put("isOk", Boolean.TRUE);
        } else {
            json.put("isOk", Boolean.FALSE);
        }
        // The pending-confirm entry is removed before the answer is sent, so each confirm is
        // answered only once.
        that.getPageCache().remove("common/show_confirm");
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("data", json);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, customMap, "common/show_confirm");
    }

    public static void fillInvoiceInfoFromBill(DynamicObject[] bills, List<BillRelationDTO> invRelation,
                                               List<DynamicObject> invoiceList) {
        try {
            // A config maps original-bill item fields to invoice item fields. Blank invoice item
            // fields are filled from the first non-blank value among the linked bill items. Any
            // exception is logged and swallowed, so saving goes on without the fill.
            String configValue = ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_2_INV_ITEMS_MAPPING.getConfigType(),
                    CacheKeyEnum.SIM_BILL_2_INV_ITEMS_MAPPING.getConfigKey());
            // A blank mapping or an empty invoice list leaves the invoices unchanged.
            if (org.apache.commons.lang.StringUtils.isBlank(configValue)) {
                return;
            }
            if (invoiceList.size() == 0) {
                return;
            }
            if (null == bills) {
                // When no bills are given, they are loaded from the distinct source bill ids of
                // the relations.
                Set<Long> billPk = invRelation.stream().map(BillRelationDTO::getsBillId).collect(Collectors.toSet());
                bills = BusinessDataServiceHelper.load("sim_original_bill",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                        new QFilter("id", "in", billPk.toArray()).toArray());
            }

            JSONObject convertJson = JSONObject.parseObject(configValue);
            // The mapping's values are the invoice item fields that may be filled.
            Set<Object> invFieldSet = convertJson.values().stream().collect(Collectors.toSet());

            // If no invoice item has any of those fields blank, nothing is loaded or indexed
            // further.
            if (!isConvert(invoiceList, invFieldSet)) {
                // 不存在需要转换的情况，直接退出
                return;
            }
            // key 是发票明细ID，value是原始单据明细ID集合
            HashMap<Long, Set<Long>> invItem2BillMap = new HashMap<>();
            // key是原始单据明细id，value是原始单据明细
            HashMap<Long, DynamicObject> itemPkMap = new HashMap<>();

            // Builds both lookups: invoice detail id to linked bill detail ids, and bill detail id
            // to bill item.
            billItemsRelation(bills, invRelation, invItem2BillMap, itemPkMap);

            convertItemField(invoiceList, convertJson, invItem2BillMap, itemPkMap);
        } catch (Exception e) {
            LOGGER.error("fillInvoiceInfoFromBillError:" + e.getMessage(), e);
        }
    }

    private static void convertItemField(List<DynamicObject> invoiceList, JSONObject convertJson,
                                         HashMap<Long, Set<Long>> invItem2BillMap,
                                         HashMap<Long, DynamicObject> itemPkMap) {
        // Each mapping entry is applied to each invoice item on its own.
        for (DynamicObject waitInv : invoiceList) {
            DynamicObjectCollection items = waitInv.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                long itemPk = item.getLong("id");
                Set<Long> billDetailPks = invItem2BillMap.get(itemPk);
                for (Map.Entry<String, Object> entry : convertJson.entrySet()) {
                    String fromField = entry.getKey();
                    String toField = (String) entry.getValue();
                    Object toValue = item.get(toField);
                    Object fromValue = getFromValue(billDetailPks, itemPkMap, fromField);
                    // A value is set only when the target is blank and the source is not, so data
                    // already on the invoice is never replaced.
                    if (isFieldBlank(toValue) && !isFieldBlank(fromValue)) {
                        item.set(toField, fromValue);
                    }
                }
            }
        }
    }

    private static Object getFromValue(Set<Long> billDetailPks, HashMap<Long, DynamicObject> itemPkMap,
                                       String fromField) {
        // The set's iteration order decides which linked bill item wins when several have a value;
        // null is returned when none has one.
        for (Long billDetailPk : billDetailPks) {
            DynamicObject billDetail = itemPkMap.get(billDetailPk);
            if (null != billDetail) {
                Object value = billDetail.get(fromField);
                if (!isFieldBlank(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    private static boolean isFieldBlank(Object value) {
        // Null or blank strings are blank, decimals and Longs are judged by
        // BigDecimalUtil.compareZero, and any other type is never blank.
        if (null == value || value instanceof String) {
            return org.apache.commons.lang.StringUtils.isBlank((String) value);
        } else if (value instanceof BigDecimal) {
            return BigDecimalUtil.compareZero((BigDecimal) value);
        } else if (value instanceof Long) {
            return BigDecimalUtil.compareZero(new BigDecimal((Long) value));
        }
        return false;
    }


    private static void billItemsRelation(DynamicObject[] bills,
                                          List<BillRelationDTO> invRelation,
                                          HashMap<Long, Set<Long>> invItem2BillMap,
                                          HashMap<Long, DynamicObject> itemPkMap) {
        // Several relations for one invoice detail add their source detail ids to the same set.
        for (BillRelationDTO billRelationDTO : invRelation) {
            invItem2BillMap.computeIfAbsent(billRelationDTO.gettDetailId(), k -> new HashSet<>());
            Set<Long> sDetailIds = invItem2BillMap.get(billRelationDTO.gettDetailId());
            sDetailIds.add(billRelationDTO.getsDetailId());
        }

        // Bill items are indexed by primary key, which must be a Long.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject billItem : billItems) {
                itemPkMap.put((Long) billItem.getPkValue(), billItem);
            }
        }
    }

    private static boolean isConvert(List<DynamicObject> invoiceList, Set<Object> invFieldSet) {
        boolean isConvert = false;
        for (DynamicObject invoice : invoiceList) {
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                for (Object o : invFieldSet) {
                    String invItemFieldKey = (String) o;
                    Object value = item.get(invItemFieldKey);
                    // Uses the same blank rules as isFieldBlank; the first blank mapped field on
                    // any item returns true.
                    if (null == value || value instanceof String) {
                        isConvert = org.apache.commons.lang.StringUtils.isBlank((String) value);
                    } else if (value instanceof BigDecimal) {
                        isConvert = BigDecimalUtil.compareZero((BigDecimal) value);
                    } else if (value instanceof Long) {
                        isConvert = BigDecimalUtil.compareZero(new BigDecimal((Long) value));
                    }
                    if (isConvert) {
                        break;
                    }
                }
                if (isConvert) {
                    break;
                }
            }
            if (isConvert) {
                return isConvert;
            }
        }
        return isConvert;
    }

    /**
     * 设置原始单据的开票人和开票账号
     */
    private static void setDrawerAndAccount(List<DynamicObject> originalBillList, String accountStr) {
        // A blank account string or no bills leaves the bills unchanged.
        if (StringUtils.isEmpty(accountStr) || CollectionUtils.isEmpty(originalBillList)) {
            return;
        }
        String drawer;
        String account;
        // "drawer|account" is split and all spaces removed, so "abc | 123" gives drawer "abc" and
        // account "123".
        if (accountStr.contains("|")) {
            drawer = accountStr.split("\\|")[0].replaceAll(" ", "");
            account = accountStr.split("\\|")[1].replaceAll(" ", "");
        }else {
            account = accountStr;
            // Without "|" the whole string is the account, and the drawer is looked up for it
            // using the first bill's seller tax number.
            drawer = AllEleAuthHelper.getDrawerByAccount(originalBillList.get(0).getString("salertaxno"), accountStr);
        }
        // The same drawer and account are set on every bill in the list.
        for (DynamicObject bill:originalBillList) {
            bill.set("account", account);
            bill.set("drawer", drawer);
        }
    }
}
