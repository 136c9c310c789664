/*
 * Provides the shared helpers that workbench custom events use to move original bills through
 * merge, split and issue steps in a form page. Concrete subclasses implement customEvent and call
 * these statics to push results into the page's user control, to keep gzip-and-Base64 encoded
 * values in the page cache, and to split merged bills into invoice maps with their relation and
 * tax-deviation data. splitCacheBill needs the current org id already cached under CURRENT_ORG,
 * and the values it writes are later read back through getPageCacheVal. Tax deviations flow as a
 * map keyed by bill id: handleSplitTaxDeviation or queryMergeDeviation build it, and
 * handleTaxDeviation copies it into the bill maps that dealMergeBill produces. Bill occupancy is
 * tracked in CacheHelper under the bill pk plus "workbench", and checkBillUsed with generateTips
 * turn it into a message per user.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.ZipUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractBillWorkbenchCustomEvent {

    /**
     * Used only to record failures while computing or applying tax deviations; those failures are
     * logged and not rethrown.
     */
    private static Log LOGGER = LogFactory.getLog(AbstractBillWorkbenchCustomEvent.class);
    /**
     * Page-cache key for the current org id; splitCacheBill parses its value with Long.parseLong,
     * so it must be set through putPageCache before any split runs.
     */
    public final static String CURRENT_ORG = "currentOrg";
    public final static String PAGE_AUTO_AMOUNT_SPLIT = "sim_split_amount_auto";
    public final static String PAGE_CUSTOM_AMOUNT_SPLIT = "sim_bill_split_by_amount";

    /**
     * Comma-joined header fields for the first workbench page, built once at class load.
     */
    protected final static String FIRST_PAGE_SELECT_FIELD = String.join(",", "id", "billno", "buyername", "billdate", "invoicetype", "billproperties",
            "totalamount", "surplusamount", "surplustax", "orgid", "salertaxno", "jqbh", "terminalno", "iselepaper", "itemcount");

    /**
     * Header, detail and link-table properties of sim_original_bill that getMergeBillQueryField
     * removes from the full property list; detail fields use the "sim_original_bill_item." prefix
     * so they match the entries that list holds.
     */
    private final static Set<String> MERGE_BILL_REMOVE_FIELD = new ImmutableSet.Builder<String>().add(
            "currency",
            "exchangerate")
            .add(
                    "billtype", "biztype",
                    "redflushblue",
                    "originbillseq",
                    "oribuyername",
                    "oribuyerbank",
                    "oribuyeraddr",
                    "goodstype")
            .add(
                    "sim_original_bill_item.goodsid",
                    "sim_original_bill_item.materialtype",
                    "sim_original_bill_item.issuedamount",
                    "sim_original_bill_item.issuedtax",
                    "sim_original_bill_item.issuedtotaltaxamounts",
                    "sim_original_bill_item.origoodsname")
            .add(
                    "sim_original_bill_item.orispecification",
                    "sim_original_bill_item.oriunit",
                    "sim_original_bill_item.oriunitprice",
                    "sim_original_bill_item.discountrates",
                    "sim_original_bill_item.orinum"
            )
            .add(
                    "sim_original_bill_item.deductedpk",
                    "sim_original_bill_item.taxratecodeid",
                    "sim_original_bill_item.combineamount",
                    "sim_original_bill_item.amountdeviation",
                    "sim_original_bill_item.numdeviation")
            .add(
                    "sim_original_bill_item.expenseitem",
                    "sim_original_bill_item.materielfield",
                    "sim_original_bill_item.sourceinfocode",
                    "sim_original_bill_item.sourceinfodetailid",
                    "sim_original_bill_item.benchmark",
                    "sim_original_bill_item.oritaxamount")
            .add(
                    "sim_original_bill_item.combinenum",
                    "sim_original_bill_item.fromprice",
                    "sim_original_bill_item.fromamount",
                    "sim_original_bill_item.fromissuedamount",
                    "sim_original_bill_item.fromtax",
                    "sim_original_bill_item.fromissuedtax")
            .add(
                    "sim_original_bill_item.fromdiscountamount",
                    "sim_original_bill_item.fromtaxdeviation",
                    "sim_original_bill_item.fromtaxprice",
                    "sim_original_bill_item.fromtaxamount",
                    "sim_original_bill_item.fromissuedtaxamount",
                    "sim_original_bill_item.combinelocalamount")
            .add(
                    "sim_original_bill_item.modelnumrate",
                    "sim_original_bill_item.oriissuednum",
                    "sim_original_bill_item.issuednum",
                    "sim_original_bill_item.blueinvoiceitemid",
                    "sim_original_bill_item.orifromtaxamount",
                    "sim_original_bill_item.pushnum")
            .add(
                    "sim_original_bill_item.unpushnum",
                    "sim_original_bill_item.pushlocalamt",
                    "sim_original_bill_item.unpushlocalamt",
                    "sim_original_bill_item.corebilltype",
                    "sim_original_bill_item.corebillno",
                    "sim_original_bill_item.corebillid",
                    "sim_original_bill_item.unitfield_id")
            .add(
                    "sim_original_bill_item.corebillentryid",
                    "sim_original_bill_item.conbillentity",
                    "sim_original_bill_item.conbillnumber",
                    "sim_original_bill_item.conbillrownum",
                    "sim_original_bill_item.conbillid",
                    "sim_original_bill_item.conbillentryid")
            .add(
                    "sim_original_bill_item.discountmode",
                    "sim_original_bill_item.corebillentryseq",
                    "sim_original_bill_item.unitfield",
                    "sim_original_bill_item.unpushamt",
                    "sim_original_bill_item.pushamt",
                    "sim_original_bill_item.srcentryid",
                    "sim_original_bill_item.conbillentity_id")
            .add(
                    "sim_original_bill_item.sim_original_bill_item_lk",
                    "sim_original_bill_item.goodsid_id",
                    "sim_original_bill_item.materialtype_id",
                    "sim_original_bill_item.taxratecodeid_id",
                    "sim_original_bill_item.expenseitem_id",
                    "sim_original_bill_item.materielfield_id")
            .add(
                    "materialtypebase",
                    "materialtypebase_id",
                    "billtypebase",
                    "billtypebase_id")
            .add(
                    "confirmamount",
                    "mainissuedamount",
                    "surplustax",
                    "billstatus",
                    "auditor",
                    "auditor_id",
                    "auditdate",
                    "auditsuggestion",
                    "validstate")
            .add(
                    "invoicedamount",
                    "invoicedtax",
                    "invoicedtotalamount",
                    "invoicecode",
                    "invoiceno",
                    "issuetime",
                    "invoicestatus",
                    "abolishreason"
            )
            .add(
                    "salesorg",
                    "salesorgbase_id",
                    "settlementorg",
                    "settlementorgbase_id",
                    "capitalorg",
                    "capitalorgbase_id",
                    "customname",
                    "creator",
                    "creator_id"
            )
            .add(
                    "billtaxrate",
                    "botptype",
                    "botpparamconfig",
                    "taxorg",
                    "taxorg_id",
                    "buyerpersonname",
                    "priority",
                    "createdate"
            )
            .add(
                    "foreigninvoiceamount",
                    "foreignissuedamount",
                    "foreigntax",
                    "foreigntotalamount",
                    "foreignissuedtotalamount",
                    "foreignissuedtax",
                    "foreigntaxdifference")
            .add(
                    "fromcurr",
                    "fromcurr_id",
                    "tocurr",
                    "tocurr_id",
                    "exratetable",
                    "quotation",
                    "exrate",
                    "exratetable_id"
            )
            .add(
                    "taxadjust",
                    "plantaxamount",
                    "planamount",
                    "producttype",
                    "pushbillname",
                    "editable",
                    "closestatus"
            )
            .add(
                    "pushlocalamount",
                    "unpushlocalamount",
                    "pushamount",
                    "unpushamount",
                    "mbenchemark"
            )
            .add(
                    "billhead_lk.id",
                    "billhead_lk.seq",
                    "billhead_lk.billhead_lk_stableid",
                    "billhead_lk.billhead_lk_sbillid",
                    "billhead_lk.billhead_lk_sid"
            )
            .add(
                    "orgid_id",
                    "operator_id",
                    "simpleaddress_id"
            )
            .build();

    /**
     * Builds the merge query field list in four steps: every property of sim_original_bill, less
     * MERGE_BILL_REMOVE_FIELD, plus the configured missing_field values, then configured head
     * fields and detail fields. The missing fields are appended without a duplicate check, while
     * head and detail fields are added only when absent. For example, a detail config of
     * "taxdeviation,remark" adds "sim_original_bill_item.taxdeviation" and
     * "sim_original_bill_item.remark" unless they are already present.
     */
    public static String getMergeBillQueryField() {
        List<String> fieldList = new ArrayList<>(Splitter.on(",").splitToList(
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true)));
        fieldList.removeAll(MERGE_BILL_REMOVE_FIELD);

        // Any blank config value leaves the list unchanged at that step.
        String missingField = ImcConfigUtil.getValue("bdm_merge_bill", "missing_field");
        if (StringUtils.isNotBlank(missingField)) {
            fieldList.addAll(Splitter.on(",").splitToList(missingField));
        }

        String billDetailFields = ImcConfigUtil.getValue(CacheKeyEnum.BDM_MERGE_BILL_DETAIL_FIELD.getConfigType(), CacheKeyEnum.BDM_MERGE_BILL_DETAIL_FIELD.getConfigKey());

        String billHeadFields = ImcConfigUtil.getValue(CacheKeyEnum.BDM_MERGE_BILL_HEAD_FIELD.getConfigType(), CacheKeyEnum.BDM_MERGE_BILL_HEAD_FIELD.getConfigKey());
        if (StringUtils.isNotBlank(billHeadFields)) {
            String[] headFields = billHeadFields.split(",");
            for (String headField : headFields) {
                if (!fieldList.contains(headField)) {
                    fieldList.add(headField);
                }
            }
        }

        if (StringUtils.isNotBlank(billDetailFields)) {
            String[] detailFields = billDetailFields.split(",");
            for (String detailField : detailFields) {
                // Detail field names are configured bare, so they get the entry prefix here before
                // the duplicate check; a head field with the same bare name does not block this.
                String itemKey = "sim_original_bill_item." + detailField;
                if (!fieldList.contains(itemKey)) {
                    fieldList.add(itemKey);
                }
            }
        }

        return String.join(",", fieldList);
    }

    /**
     * 自定义事件处理方法
     *
     * @param that
     * @param args
     */
    public abstract void customEvent(AbstractFormPlugin that, CustomEventArgs args);

    // 更新用户控件内容
    public static void updateCustomControl(AbstractFormPlugin that, Map<String, Object> showDataMap, String eventKey) {
        // The result map is tagged with the event key and a success code, then bound to the user
        // control that getUserControlName picks for this page.
        ViewUtil.bindDataToHtml(that, createReturnMap(eventKey, showDataMap, true), getUserControlName(that));
    }

    // 更新用户控件内容
    public static void updateCustomControlError(AbstractFormPlugin that, Map<String, Object> showDataMap, String eventKey) {
        // Same as updateCustomControl, but errCode carries the failure code, so the front end can
        // tell the two replies apart on the same event key.
        ViewUtil.bindDataToHtml(that, createReturnMap(eventKey, showDataMap, false), getUserControlName(that));
    }

    /**
     * Writes into the caller's map rather than copying it; a null map is replaced by a new one, so
     * callers can pass null to send only eventKey and errCode.
     */
    private static Map<String, Object> createReturnMap(String eventKey, Map<String, Object> showDataMap, boolean isSuccess) {
        if (showDataMap == null) {
            showDataMap = new HashMap(4);
        }
        showDataMap.put("eventKey", eventKey);
        showDataMap.put("errCode", isSuccess ? ErrorType.SUCCESS.getCode() : ErrorType.FAIL.getCode());
        return showDataMap;
    }

    /**
     * Blank values are stored as they are, and non-blank values are gzipped as UTF-8 and Base64
     * encoded, so any value written here must be read back through getPageCacheVal.
     */
    public static void putPageCache(AbstractFormPlugin that, String key, String value) {
        if (StringUtils.isBlank(value)) {
            that.getPageCache().put(key, value);
            return;
        }
        // For example, "abc" is stored as the Base64 text of its gzip bytes, never as plain "abc".
        String zipStr = Base64.getEncoder().encodeToString(ZipUtil.gzipStr(value, StandardCharsets.UTF_8.name()));
        that.getPageCache().put(key, zipStr);
    }

    /**
     * Reverses putPageCache: blank or missing entries come back unchanged, and any other value is
     * Base64 decoded and gunzipped. A plain value written directly with getPageCache().put would
     * fail to decode here.
     */
    public static String getPageCacheVal(AbstractFormPlugin that, String key) {
        String cacheVal = that.getPageCache().get(key);
        if (StringUtils.isBlank(cacheVal)) {
            return cacheVal;
        }
        byte[] tempContent = Base64.getDecoder().decode(that.getPageCache().get(key));
        return ZipUtil.gunzipStr(tempContent, "UTF-8");
    }

    private static String getUserControlName(AbstractFormPlugin that) {
        // The control name is read through the compressed cache, so "workbenchtype" must have been
        // written with putPageCache; when it is absent, the default control "workbench" is used.
        String pageSource = getPageCacheVal(that, "workbenchtype");
        if (StringUtils.isBlank(pageSource)) {
            return "workbench";
        }
        return pageSource;
    }

    /**
     * A MsgException shows its business error message; any other exception shows getMessage().
     */
    public static void handleExcepiton(AbstractFormPlugin that, Exception e) {
        if (e instanceof MsgException) {
            that.getView().showErrorNotification(((MsgException)e).getErrorMsg());
        } else {
            that.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Returns true only when another user holds the bill: the cache key is the pk followed by
     * "workbench", and it stores the holder's user id. A missing entry, or one holding the current
     * user's id, gives false.
     */
    protected boolean checkWorkbenchCache(Object pk) {
        String userId = CacheHelper.get(pk + "workbench");
        if (StringUtils.isBlank(userId)) {
            return false;
        }
        return !userId.equals(RequestContext.get().getUserId());
    }

    /**
     * Expects JSON such as {"pks":["1","2"]} and releases the workbench hold on each listed pk
     * through BillHelper.
     */
    protected void clearWorkbenchCache(String param) {
        JSONObject json = JSONObject.parseObject(param);
        List<String> pks = json.getJSONArray("pks").toJavaList(String.class);
        BillHelper.clearWorkbench((Object[])pks.toArray());
    }

    /**
     * Handles leaving the workbench according to the tab index curIndex (0 to 3) in the JSON.
     * Steps 0 to 2 ask for confirmation with the event key "workbrach_checkout", and step 3 closes
     * at once when resultIsComplete is true. A missing curIndex only clears the cached combined
     * info codes.
     */
    protected void closeWorkBench(AbstractFormPlugin that, String param) {
        JSONObject json = JSONObject.parseObject(param);
        Integer curIndex = json.getInteger("curIndex");
        // On the last step the parent is told to refresh before any confirmation, so it refreshes
        // even if the user later cancels.
        if (curIndex != null && curIndex == 3) {
            that.getView().returnDataToParent("refresh");
        }
        // 清空组合后缓存发票信息
        putPageCache(that, "tempCacheInfoCode", "");

        if (curIndex != null) {
            switch (curIndex) {
                // 原始单据阶段
                case 0:
                    BillProcessTabUtil.confrimCheck(that,
                            ResManager.loadKDString("是否退出工作台？", "AbstractBillWorkbenchCustomEvent_0", "imc-sim-service"),
                            ResManager.loadKDString("确认退出", "AbstractBillWorkbenchCustomEvent_1", "imc-sim-service"),
                            ResManager.loadKDString("取消", "AbstractBillWorkbenchCustomEvent_2", "imc-sim-service"),
                            "workbrach_checkout"
                    );
                    break;
                // 匹配依据组合数据阶段
                case 1:
                // Steps 1 and 2 hold unsaved combined data, so their prompt warns that the data
                // will be lost.
                case 2:
                    BillProcessTabUtil.confrimCheck(that,
                            ResManager.loadKDString("退出工作台后，数据不被保存，是否退出？", "AbstractBillWorkbenchCustomEvent_3", "imc-sim-service"),
                            ResManager.loadKDString("确认退出", "AbstractBillWorkbenchCustomEvent_1", "imc-sim-service"),
                            ResManager.loadKDString("取消", "AbstractBillWorkbenchCustomEvent_2", "imc-sim-service"),
                            "workbrach_checkout"
                    );
                    break;
                case 3:
                    if (json.getBoolean("resultIsComplete")) {
                       // 提交完成刷新工作台并关闭视图
                        that.getView().returnDataToParent("refresh");
                        that.getView().close();
                    } else {
                        BillProcessTabUtil.confrimCheck(that,
                                String.format(ResManager.loadKDString("退出后您可以在对应页面查看数据。" +
                                        "%1$s" +
                                        "1、蓝字发票、红字普票、红字专票（带信息表编号）可以在 待开发票 -> 待开发票 中发起开票；" +
                                        "%2$s" +
                                        "2、申请红字信息表:在 发票红冲 -> 红字信息表 中查看；"
                                        , "AbstractBillWorkbenchCustomEvent_4", "imc-sim-service"), "\r\n\r\n", "\r\n"),
                                ResManager.loadKDString("确认退出", "AbstractBillWorkbenchCustomEvent_1", "imc-sim-service"),
                                ResManager.loadKDString("取消", "AbstractBillWorkbenchCustomEvent_2", "imc-sim-service"),
                                "workbrach_checkout"
                        );
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Splits each merged bill into invoice maps and returns four maps keyed by bill id:
     * invoiceList, invoiceRelationMap, taxDeviationBillMap, and the merge response's billNoMap. It
     * also caches each merged bill in compressed form under its id. The bill list must not be
     * empty, because limits are chosen from the first bill, and CURRENT_ORG must be cached.
     */
    public static Map<String, Object> splitCacheBill(AbstractFormPlugin that, MergeResponseDTO mergeResponse, String jqbh, SplitRequestDTO splitRequest) {
        Map<String, Object> returnMap = new HashMap<>(4);
        long currentOrgId = Long.parseLong(getPageCacheVal(that, CURRENT_ORG));
        LimitAmountsDTO limitAmountsDTO;
        // The first bill alone decides the limits for the whole batch. An all-electronic invoice
        // type or an electronic-paper flag uses the no-device LimitAmountsDTO(true); otherwise
        // limits come from the tax device found by org and jqbh.
        if (InvoiceUtils.isAllEInvoice(mergeResponse.getBills().get(0).getString("invoicetype"))
                ||
                AllEleAuthHelper.isElePaper(mergeResponse.getBills().get(0).getString("iselepaper"))) {
            limitAmountsDTO = new LimitAmountsDTO(true);
        } else {
            DynamicObject devObj = EquipmentUtil.getDevByCode(currentOrgId, jqbh);
            limitAmountsDTO = new LimitAmountsDTO(devObj);
        }

        Map<String, List<Map<String, Object>>> invoiceMap = new HashMap<>(4);
        Map<String, List<Map<String, Object>>> invoiceRelationMap = new HashMap<>(4);
        Map<String, JSONObject> taxDeviationBillMap = new HashMap<>(4);
        // With no request from the caller, a default request splitting into one group is used.
        if (splitRequest == null) {
            splitRequest = new SplitRequestDTO();
            splitRequest.setNum(1);
        }
        // 拆分规则
        Map<String, DynamicObject> ruleMap = new HashMap<>(10);
        //原始单据缓存信息汇总
        Map<String, String> mergeCacheMap = new HashMap<>(mergeResponse.getBills().size());
        // The same request object is reused for every bill, so each per-bill setter below
        // overwrites the previous bill's values before the split.
        for (DynamicObject mergeBill : mergeResponse.getBills()) {
            // The bill is stamped with the current org, so the split and its output carry this org
            // and not the one from the query.
            mergeBill.set("orgid", currentOrgId);
            splitRequest.setBill(mergeBill);
            //合并组
            String mergeLabel = splitRequest.getNum() == 1 || !splitRequest.getFixedNumber() ?
                    mergeBill.getString("mergelable") : "1";
            splitRequest.setLimitAmounts(limitAmountsDTO);
            splitRequest.setBillNoMap(mergeResponse.getBillNoMap());
            splitRequest.setInvoiceContent(mergeResponse.getInvoiceContent());

            // 先预设置规则，降低查询次数
            String ruleCode = splitRequest.getBill().getString("splitrule");
            // Rules are looked up only for non-blank codes outside the default rule set. Each one
            // is kept in ruleMap under org id plus code, so bills sharing a rule query it once.
            if (StringUtils.isNotBlank(ruleCode) && !SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode)) {
                DynamicObject rule = ruleMap.get(currentOrgId + ruleCode);
                if (rule == null) {
                    rule = SplitRuleHelper.getRuleByCode(currentOrgId, ruleCode);
                }
                ruleMap.put(currentOrgId + ruleCode, rule);
                splitRequest.setRuleObj(rule);
            }
            SplitResponseDTO splitResponse = BillSplitHelper.splitBill(splitRequest);
            // Only invoices whose merge label is blank get the label chosen above.
            setMergeLabel(splitResponse, mergeLabel);

            List<Map<String, Object>> invoiceListMap = DynamicObjectUtil.dynamicObjectslist2ListMap(splitResponse.getInvoices());

            // Red-info bills also get their invoice content cached per bill by dealInvoiceContent,
            // which may replace the first invoice's content.
            if (BillHelper.isRedInfo(mergeBill)) {
                dealInvoiceContent(that, mergeBill, invoiceListMap);
            }
            // 处理尾差
            BigDecimal totalamount = mergeBill.getBigDecimal("totalamount");
            // Tax deviation is computed only for bills with a positive total; zero or negative
            // totals leave no entry in taxDeviationBillMap.
            if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                JSONObject taxDeviationBill = handleSplitTaxDeviation(splitResponse.getRelations(), mergeBill, mergeResponse.getRelations());
                // An empty JSON means there was nothing to record or the computation failed and
                // was logged, so only filled results are kept.
                if (taxDeviationBill.size() != 0) {
                    taxDeviationBillMap.put(taxDeviationBill.getString("id"), taxDeviationBill);
                }
            }

            // 全电特殊类型数据
            allEleSpecialData(mergeBill, invoiceListMap);
            //保存拆分后的发票
            invoiceListMap.forEach(invoice -> invoice.put("orgid", currentOrgId + ""));
            invoiceMap.put(String.valueOf(mergeBill.getLong("id")), invoiceListMap);

            //保存拆分关系数据
            invoiceRelationMap.put(String.valueOf(mergeBill.getLong("id")), relations2ListMap(splitResponse.getRelations()));

            //保存原始单据数据，压缩再缓存
            mergeCacheMap.put(String.valueOf(mergeBill.getLong("id")), Base64.getEncoder().encodeToString(
                    ZipUtil.gzipStr(SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2Map(mergeBill)), StandardCharsets.UTF_8.name())));
        }
        //缓存原始单据信息
        that.getPageCache().put(mergeCacheMap);
        returnMap.put("invoiceList", invoiceMap);
        returnMap.put("billNoMap", mergeResponse.getBillNoMap());
        returnMap.put("invoiceRelationMap", invoiceRelationMap);
        returnMap.put("taxDeviationBillMap", taxDeviationBillMap);
        return returnMap;
    }

    /**
     * Converts each merged bill to a map and wraps the list under "bills", the same shape
     * handleTaxDeviation reads under "mergeBill". One-row special types also carry the address
     * name.
     */
    protected Map<String, Object> dealMergeBill(List<DynamicObject> mergeBillList) {
        List<Map<String, Object>> list = new ArrayList<>(mergeBillList.size());
        for (DynamicObject mergeBill : mergeBillList) {
            Map<String, Object> mergeBillMap = DynamicObjectUtil.dynamicObjectToMap(mergeBill, true);
            String specialType = mergeBill.getString("specialtype");
            //地址备注
            if (InvoiceSpecialType.allEleSpecialOneRow(specialType)) {
                mergeBillMap.put("simpleaddress_name", getAddressName(mergeBill));
            }
            list.add(mergeBillMap);
        }
        
        Map<String, Object> mergeBillMap = new HashMap<>(4);
        mergeBillMap.put("bills", list);
        return mergeBillMap;
    }

    /**
     * 全电特殊类型数据
     * @param mergeBill
     * @param invoiceListMap
     */
    public static void allEleSpecialData(DynamicObject mergeBill, List<Map<String, Object>> invoiceListMap) {
        String specialType = mergeBill.getString("specialtype");
        if (InvoiceSpecialType.allEleSpecialOneRow(specialType)) {
            String addressName = getAddressName(mergeBill);
            for (Map<String, Object> invoice : invoiceListMap) {
                invoice.put("simpleaddress_name", addressName);
            }
        //时间转换为String类型
        } else if ("E09".equals(specialType)) {
            for (Map<String, Object> invoice : invoiceListMap) {
                // Invoices with no travelers, or an empty list, are skipped.
                List<Map<String, Object>> travelerList = (List<Map<String, Object>>) invoice.get("travelers");
                if (CollectionUtils.isNotEmpty(travelerList)) {
                    for (Map<String, Object> traveler : travelerList) {
                        Date travelDate = (Date)traveler.get("traveldate");
                        if (travelDate != null) {
                            traveler.put("traveldate", DateUtils.format(travelDate));
                        }
                    }
                }
            }
        }
    }

    /**
     * The simpleaddress field may hold either the loaded object or only its key. A key is resolved
     * from the bdm_admindivision cache, and a missing field or failed lookup gives an empty
     * string.
     */
    protected static String getAddressName(DynamicObject mergeBill) {
        String addressName = "";
        Object simpleAddressObj = mergeBill.get("simpleaddress");
        if (simpleAddressObj != null) {
            DynamicObject simpleAddress;
            if (simpleAddressObj instanceof DynamicObject) {
                simpleAddress = (DynamicObject) simpleAddressObj;
            } else {
                simpleAddress = BusinessDataServiceHelper.loadSingleFromCache(simpleAddressObj, "bdm_admindivision");
            }
            if (simpleAddress != null) {
                addressName = simpleAddress.getString("name");
            }
        }
        return addressName;
    }

    /**
     * Caches invoice content per bill under the key "<billId>invoiceContent1" or
     * "<billId>invoiceContent2", for example "100invoiceContent2" for bill 100. The "split" field
     * holds the current content mode and "mergekey" holds the requested change: "-1" none, "0"
     * goods folded, "1" goods detail. The list must have at least one invoice, since invoice 0 is
     * read.
     */
    private static void dealInvoiceContent(AbstractFormPlugin that, DynamicObject mergeBill, List<Map<String, Object>> invoiceListMap) {
        // 保存红字信息表
        if (StringUtils.isNotBlank(mergeBill.getString("infocode"))) {
            // The bill's red info code is recorded as selected before any content handling.
            BillProcessTabUtil.setSelectInfoCodes(that, mergeBill.getString("infocode"), false);
        }
        String invoiceContent = mergeBill.getString("split");
        // 拆分后的发票继承原有开票内容
        for (Map<String, Object> invoice : invoiceListMap) {
            invoice.put("invoiceContent", invoiceContent);
        }
        String invoiceContentChange = mergeBill.getString("mergekey");
        long mergeBillId = mergeBill.getLong("id");
        // With no change requested, only mode "2" caches the first invoice as the new content;
        // other modes cache nothing.
        if ("-1".equals(invoiceContentChange)) {
            // 无需调整开票内容，缓存原有开票内容
            if ("2".equals(invoiceContent)) {
                putPageCache(that, mergeBillId + "invoiceContent" + "2", SerializationUtils.toJsonString(invoiceListMap.get(0)));
            }
            return;
        }
        // 处理部分商品开票
        Map<String, Object> invoice = invoiceListMap.get(0);
        // 发票头信息
        Map<String, Object> issueByBillInvoice = new HashMap<>(invoice.size());
        issueByBillInvoice.putAll(invoice);
        // billinvoice明细信息
        issueByBillInvoice.put("buyeraddr", mergeBill.getString("buyeraddr"));
        issueByBillInvoice.put("buyerbank", mergeBill.getString("buyerbank"));
        issueByBillInvoice.put("applyreason", mergeBill.getString("invoiceremark"));
        issueByBillInvoice.put("drawer", mergeBill.getString("drawer"));
        issueByBillInvoice.put("reviewer", mergeBill.getString("reviewer"));
        issueByBillInvoice.put("payee", mergeBill.getString("payee"));
        // 1、拷贝发票信息作为原开票内容缓存起来
        putPageCache(that, mergeBillId + "invoiceContent" + "1", SerializationUtils.toJsonString(invoice));
        // -1-不调整、0-商品折叠、1-商品明细
        switch (invoiceContentChange) {
            // 商品折叠
            case "0":
                // 缓存billinvoice信息作为新开票内容
                putPageCache(that, mergeBillId + "invoiceContent" + "2", SerializationUtils.toJsonString(issueByBillInvoice));
                break;
            // 商品明细
            case "1":
                // 单据明细转为发票明细
                issueByBillInvoice.put("items", dealItems(mergeBill.getDynamicObjectCollection("sim_original_bill_item")));
                if ("2".equals(invoiceContent)) {
                    // 开票内容为折叠时，billinvoice的明细需要是所有商品折叠而来的
                    invoice.clear();
                    invoice.putAll(issueByBillInvoice);
                }
                // 不管发票类型什么，都将bill转化为billinvoice之后，作为新开票内容缓存起来
                putPageCache(that, mergeBillId + "invoiceContent" + "2", SerializationUtils.toJsonString(issueByBillInvoice));
                break;
            default:
                break;
        }
    }

    /**
     * Maps bill detail rows to invoice item JSON with fresh global ids and zero-based seq values.
     * Amount is taxamount minus tax, for example remainvalidamount 113 and remainvalidtax 13 give
     * taxamount 113, tax 13 and amount 100.
     */
    private static JSONArray dealItems(DynamicObjectCollection billItems) {
        int seq = 0;
        JSONArray invoiceItems = new JSONArray();
        for (DynamicObject billItem : billItems) {
            JSONObject item = new JSONObject();
            item.put("id", String.valueOf(DBServiceHelper.genGlobalLongId()));
            item.put("seq", seq++);
            item.put("taxpremark", billItem.getString("policylogo"));
            item.put("zzstsgl", billItem.getString("policycontants"));
            item.put("taxrate", billItem.getString("taxrate"));
            item.put("goodscode", billItem.getString("goodscode"));
            item.put("num", billItem.getBigDecimal("remainvalidnum"));
            item.put("unitprice", billItem.getBigDecimal("unitprice"));
            item.put("taxunitprice", billItem.getBigDecimal("taxunitprice"));
            item.put("unit", billItem.getString("unit"));
            item.put("tax", billItem.getBigDecimal("remainvalidtax"));
            item.put("taxamount", billItem.getBigDecimal("remainvalidamount"));
            item.put("amount", billItem.getBigDecimal("remainvalidamount").subtract(billItem.getBigDecimal("remainvalidtax")));
            item.put("specification", billItem.getString("specification"));
            item.put("billsourceid", billItem.getString("billsourceid"));
            // 自定义商品简称
            String goodsSimpleName = billItem.getString("goodssimplename");
            String goodsName = billItem.getString("goodsname");
            // A custom short name is wrapped in asterisks unless it already starts with one, then
            // prefixed to the goods name; for example short name "ABC" and name "Pen" give
            // "*ABC*Pen". Names already starting with "*" are used unchanged.
            if (StringUtils.isNotBlank(goodsSimpleName) && StringUtils.isNotBlank(goodsName) && !goodsName.startsWith("*")) {
                goodsSimpleName = goodsSimpleName.startsWith("*") ? goodsSimpleName : '*' + goodsSimpleName + '*';
                item.put("simplegoodsname", goodsSimpleName);
                item.put("goodsname", goodsSimpleName + goodsName);
            } else {
                item.put("simplegoodsname", billItem.getString("goodssimplename"));
                item.put("goodsname", billItem.getString("goodsname"));
            }
            String rowType = billItem.getString("rowtype");
            // Source row type "2" becomes invoice row type "0". Row type "1" leaves the current
            // row's type unset and marks the row just before it as "2"; any other row type sets
            // nothing.
            if ("2".equals(rowType)) {
                item.put("rowtype", "0");
            } else if ("1".equals(rowType)) {
                // 被折扣项，设置为特殊行
                JSONObject beDiscountItem = invoiceItems.getJSONObject(seq - 2);
                beDiscountItem.put("rowtype", "2");
            }
            // fastjson's JSONArray.set appends when the index equals the current size, so each
            // item lands at position seq - 1.
            invoiceItems.set(seq - 1, item);
        }
        return invoiceItems;
    }

    /**
     * Fills the merge label only on invoices that have none, so labels already set by the split
     * are kept.
     */
    private static void setMergeLabel(SplitResponseDTO splitResponse, String mergeLabel) {
        //合并组
        List<DynamicObject> invoices = splitResponse.getInvoices();
        for (DynamicObject invoice : invoices) {
            if (StringUtils.isBlank(invoice.getString("mergelable"))) {
                invoice.set("mergelable", mergeLabel);
            }
        }
    }

    /**
     * Flattens split relations into maps for the page. Bill and detail ids are turned into
     * strings, while amount, tax, num, price and the deviation keep their original types.
     */
    public static List<Map<String, Object>> relations2ListMap(List<BillRelationDTO> relations) {
        List<Map<String, Object>> list = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            Map<String, Object> map = new HashMap<>();
            map.put("sbillid", String.valueOf(relation.getsBillId()));
            map.put("sbillno", relation.getsBillNo());
            map.put("sdetailid", String.valueOf(relation.getsDetailId()));
            map.put("tbillid", String.valueOf(relation.gettBillId()));
            map.put("tbillno", relation.gettBillNo());
            map.put("tdetailid", String.valueOf(relation.gettDetailId()));
            map.put("amount", relation.getAmount());
            map.put("tax", relation.getTax());
            map.put("num", relation.getNum());
            map.put("price", relation.getPrice());
            map.put("ttable", relation.gettTable());
            map.put("pushtype", relation.getPushType());

            // taxDeviation 尾差
            map.put("taxDeviation", relation.getTaxDeviation());
            list.add(map);
        }
        return list;
    }

    /**
     * Combines the per-item tax deviation from the split relations with the deviation recorded on
     * the merge relations that target this bill. The result is JSON with the bill id, the total as
     * maintaxdeviation, and one entry per item with a nonzero total. Any exception is logged and
     * returns whatever was built; since the keys are set after the loop, a failure in the loop
     * gives an empty object.
     */
    private static JSONObject handleSplitTaxDeviation(List<BillRelationDTO> invRelations, DynamicObject bill, List<BillRelationDTO> billRelations) {
        JSONObject json = new JSONObject();
        try {
            // 拆分关系数据转成明细id - 关系数据 Map
            Map<Long, List<BillRelationDTO>> invRelationTaxDeviationMap = invRelations.stream()
                    .collect(Collectors.groupingBy(BillRelationDTO::getsDetailId));
            List<BillRelationDTO> mergeBillRelations = billRelations.stream()
                    .filter(relation -> relation.gettBillId().equals(bill.getLong("id")))
                    .collect(Collectors.toList());
            // Only merge relations pointing at this bill with a nonzero deviation are kept, keyed
            // by target detail id; when two share an id the first one wins.
            Map<Long,  BigDecimal> billRelationTaxDeviationMap = mergeBillRelations.stream()
                    .filter(relation -> !MathUtils.isNullOrZero(relation.getTaxDeviation()))
                    .collect(Collectors.toMap(BillRelationDTO::gettDetailId, BillRelationDTO::getTaxDeviation, (v1, v2) -> v1));
            JSONArray itemTaxDeviations = new JSONArray();
            DynamicObjectCollection mergeItems = bill.getDynamicObjectCollection("sim_original_bill_item");
            BigDecimal taxDeviationSum = BigDecimal.ZERO;
            for (DynamicObject mergeItem : mergeItems) {
                long mergeItemId = mergeItem.getLong("id");
                List<BillRelationDTO> relations = invRelationTaxDeviationMap.get(mergeItemId);
                // 明细总尾差
                BigDecimal taxDeviation = relations.stream().map(BillRelationDTO::getTaxDeviation).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal billItemTaxDeviation = billRelationTaxDeviationMap.getOrDefault(mergeItemId, BigDecimal.ZERO);
                // 尾差和商品尾差都为 0 跳过，不需要缓存
                if (taxDeviation.compareTo(BigDecimal.ZERO) == 0 && billItemTaxDeviation.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // The merge deviation and the split sum are added, so with a merge deviation of
                // 0.03 and a split sum of -0.01 the item records 0.02, and that amount also goes
                // into the bill total.
                billItemTaxDeviation = billItemTaxDeviation.add(taxDeviation);
                JSONObject itemTaxDeviation = new JSONObject();
                itemTaxDeviation.put("id", String.valueOf(mergeItemId));
                itemTaxDeviation.put("taxdeviation", billItemTaxDeviation);
                itemTaxDeviations.add(itemTaxDeviation);
                taxDeviationSum = taxDeviationSum.add(billItemTaxDeviation);
            }
            json.put("id", String.valueOf(bill.getLong("id")));
            json.put("maintaxdeviation", taxDeviationSum);
            json.put("sim_original_bill_item", itemTaxDeviations);
        } catch (Exception e) {
            LOGGER.error("设置尾差失败", e);
        }
        return json;
    }

    /**
     * Applies taxDeviationBillMap entries to the bill maps under mergeBill.bills, setting
     * taxdeviation on matching items and maintaxdeviation on the bill. The map key is removed only
     * after every bill is processed; on an exception it is logged and the input stays partly
     * updated, with the key still present.
     */
    protected void handleTaxDeviation(Map<String, Object> map) {
        try {
            Map<String, JSONObject> taxDeviationBillMap = (Map<String, JSONObject>) map.get("taxDeviationBillMap");
            Map<String, Object> mergeBillMap = (Map<String, Object>) map.get("mergeBill");
            List<Map<String, Object>> mergeBills = (List<Map<String, Object>>) mergeBillMap.get("bills");
            for (Map<String, Object> mergeBill : mergeBills) {
                String mergeBillId = String.valueOf(mergeBill.get("id"));
                JSONObject taxDeviationBill = taxDeviationBillMap.get(mergeBillId);
                // 无尾差数据则跳过
                if (taxDeviationBill == null) {
                    continue;
                }
                JSONArray taxDeviationArr = taxDeviationBill.getJSONArray("sim_original_bill_item");
                // Item ids must be unique here, because toMap without a merge function throws on
                // duplicates, which sends control to the catch.
                Map<String, BigDecimal> taxDeviationMap = taxDeviationArr.stream()
                        .map(json -> ((JSONObject) json))
                        .collect(Collectors.toMap(k -> k.getString("id"), v -> v.getBigDecimal("taxdeviation")));
                List<Map<String, Object>> items = (List<Map<String, Object>>) mergeBill.get("sim_original_bill_item");
                for (Map<String, Object> item : items) {
                    // Items missing from the deviation data keep their existing taxdeviation
                    // value.
                    BigDecimal taxDeviation = taxDeviationMap.get(String.valueOf(item.get("id")));
                    if (taxDeviation != null) {
                        item.put("taxdeviation", taxDeviation);
                    }
                }
                mergeBill.put("maintaxdeviation", taxDeviationBill.getBigDecimal("maintaxdeviation"));
            }
            map.remove("taxDeviationBillMap");
        } catch (Exception e) {
            LOGGER.error("设置尾差失败", e);
        }
    }

    /**
     * Rebuilds, from a stored bill, the same taxDeviationBillMap structure that
     * handleSplitTaxDeviation produces, so handleTaxDeviation can apply it. Unlike that method, it
     * lists every item, including those with zero or null deviation.
     */
    public static Map<String, Object> queryMergeDeviation(DynamicObject originalBill) {
        Map<String, JSONObject> taxDeviationBillMap = new HashMap<>();
        JSONArray itemTaxDeviations = new JSONArray();
        DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            JSONObject itemTaxDeviation = new JSONObject();
            itemTaxDeviation.put("id", String.valueOf(item.getLong("id")));
            itemTaxDeviation.put("taxdeviation", item.getBigDecimal("taxdeviation"));
            itemTaxDeviations.add(itemTaxDeviation);
        }
        JSONObject json = new JSONObject();
        json.put("id", String.valueOf(originalBill.getLong("id")));
        json.put("maintaxdeviation", originalBill.getBigDecimal("maintaxdeviation"));
        json.put("sim_original_bill_item", itemTaxDeviations);
        taxDeviationBillMap.put(String.valueOf(originalBill.getLong("id")), json);
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("taxDeviationBillMap", taxDeviationBillMap);
        return returnMap;
    }

    public static void openPreviewStatistics(AbstractFormPlugin that) {
        String userId = RequestContext.get().getUserId();
        // Reads the current user's preview setting; the user id from the request context is parsed
        // as a long for the filter.
        DynamicObject showStatistics = QueryServiceHelper.queryOne("sim_preview_setting", "show",
                new QFilter("userid", "=", Long.parseLong(userId)).toArray());
        // 未查询到记录或者为是则需要展示
        if (showStatistics == null || "1".equals(showStatistics.getString("show"))) {
            openPreviewStatisticsPage(that);
        }
    }

    /**
     * Opens the statistics dialog only when statistics were cached through putPageCache under
     * "sim_preview_statistics"; the decoded string is passed to the dialog as "statistics".
     */
    protected static void openPreviewStatisticsPage(AbstractFormPlugin that) {
        String cacheStatistics = getPageCacheVal(that, "sim_preview_statistics");
        if (StringUtils.isBlank(cacheStatistics)) {
            return;
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("statistics", cacheStatistics);
        ViewUtil.openDialog(that, map, "sim_preview_statistics", null);
    }

    /**
     * Adds the bill number as "[billno]" to usedMap under the name of the user holding the bill,
     * only when checkWorkbenchCache reports another user. userPkNameMap caches names so each user
     * is looked up once across calls.
     */
    protected void checkBillUsed(HashMap<String, StringBuilder> usedMap, HashMap<Long, String> userPkNameMap, DynamicObject bill) {
        // 单据被其他用户占用
        if (checkWorkbenchCache(bill.getPkValue())) {
            // Reads the holder id again from the same cache key; the value is parsed as a long
            // user pk.
            long userPk = Long.parseLong(CacheHelper.get(bill.getPkValue() + "workbench"));
            String userName;
            if (!userPkNameMap.containsKey(userPk)) {
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userPk);
                userName = (String) userInfo.get("name");
                userPkNameMap.put(userPk, userName);
            } else {
                userName = userPkNameMap.get(userPk);
            }
            StringBuilder billNoBuilder = usedMap.get(userName);
            if (null == billNoBuilder) {
                billNoBuilder = new StringBuilder();
                usedMap.put(userName, billNoBuilder);
            }
            billNoBuilder.append('[').append(bill.getString("billno")).append(']');
        }
    }

    /**
     * Builds one line per holding user, for example a user name followed by "[B001][B002]", with
     * lines ending in the platform line separator. An empty map gives an empty string.
     */
    protected String generateTips(HashMap<String, StringBuilder> usedMap) {
        // 拼接提示信息
        StringBuilder tips = new StringBuilder();
        for (Map.Entry<String, StringBuilder> entry : usedMap.entrySet()) {
            String userName = entry.getKey();
            StringBuilder billNos = entry.getValue();
            tips.append(ResManager.loadKDString("用户", "AbstractBillWorkbenchCustomEvent_5", "imc-sim-service"))
                    .append(userName)
                    .append(ResManager.loadKDString("占用了单据：", "AbstractBillWorkbenchCustomEvent_6", "imc-sim-service"))
                    .append(billNos)
                    .append(System.lineSeparator());
        }

        return tips.toString();
    }

}
