/*
 * Handles custom events raised by the invoicing workbench page and dispatches them by name to
 * initialization, a confirm dialog, a tip notification or closing. Initialization resolves bill
 * primary keys, optionally from an org number and bill-number list, and loads the original bills.
 * It then builds one map of first-step data (bills, jqbh or account, limit amounts, split rules)
 * and passes it to updateCustomControl. For the "preview" step it also rejects bills held by other
 * users, merges and splits the bills into draft invoices, marks them in the cache for the current
 * user, adds red-invoice remarks and caches per-type statistics. Several resolved values are kept
 * in the page cache for later requests on this page.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.bill.workbench.SplitRuleDTO;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.BillPreviewStatisticsDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * 工作台公共自定义事件
 * </P>
 */
public class BillCommonCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /**
     * Records bill counts before and after merging, and any initialization failure with its stack
     * trace.
     */
    private static final Log LOGGER = LogFactory.getLog(BillCommonCustomEvent.class);

    /**
     * Unknown event names are ignored. The raw event-args string goes unchanged to the handler,
     * and for "common/tip" it is shown directly as the notification text. The event name must not
     * be null, because a switch on a null String throws NullPointerException.
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {

        String event = e.getEventName();
        String param = e.getEventArgs();

        switch (event) {
            case "init":
                initData(that);
                break;
            case "common/show_confirm":
                showConfirm(that, param);
                break;
            case "common/tip":
                that.getView().showTipNotification(param);
                break;
            case "close":
                closeWorkBench(that, param);
                break;
            default:
                break;
        }

    }

    /**
     * Everything runs inside one try block. Any failure, including missing params, is logged,
     * passed to handleExcepiton and reported through updateCustomControlError with a null map, so
     * the control still receives an "init" response.
     */
    private void initData(AbstractFormPlugin that) {

        try {
            Map<String, Object> customParams = that.getView().getFormShowParameter().getCustomParams();
            //外部系统替换参数
            externalSystemReplace(customParams);
            // step "preview" jumps straight to the merged preview. jqbh and terminalNo are the
            // caller's choices, may be null, and are then resolved from the first bill or the org.
            String step = (String) customParams.get("step");
            String jqbh = (String) customParams.get("jqbh");
            String terminalNo = (String) customParams.get("terminalNo");
            String pageSource = (String) customParams.get("pageSource");

            // 获取单据包
            JSONArray pkValues = (JSONArray) customParams.get("pks");
            // Keys may arrive as numbers or strings, so each is stringified and parsed to long. A
            // non-numeric key throws NumberFormatException and reaches the outer catch. The
            // preview and partial-issue paths load the fuller merge field list, while the first
            // page loads fewer fields. Bills come back ordered by originbillseq descending.
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pkValues.stream()
                    .map(s -> Long.parseLong(String.valueOf(s))).toArray(),
                    "preview".equals(step) || "pratiques".equals(pageSource) ? getMergeBillQueryField()
                            : FIRST_PAGE_SELECT_FIELD, "originbillseq desc");
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("提交到工作台的单据数量为 : " + pkValues.size());
            }
            // 第一步
            Map<String, Object> map = createBillProcessMap(that, bills, jqbh, terminalNo);

            // Filled by checkBillUsed for bills it reports as in use. userPkNameMap is passed
            // alongside so it can be shared across the loop instead of being rebuilt per bill.
            HashMap<String, StringBuilder> usedMap = new HashMap<>();
            HashMap<Long, String> userPkNameMap = new HashMap<>();
            // 直接进入第二步
            if ("preview".equals(step)) {
                String currentUserId = RequestContext.get().getUserId();
                for (DynamicObject bill : bills) {
                    checkBillUsed(usedMap, userPkNameMap, bill);
                }
                // A single in-use bill aborts the whole preview before any merging or cache
                // marking.
                if (usedMap.size() > 0) {
                    String tips = generateTips(usedMap);
                    throw new KDBizException(tips);
                }
                // Both flags are unboxed when passed to createPreViewMap, so a missing flag throws
                // NullPointerException there and is handled by the outer catch.
                Boolean isMergeBill = (Boolean) customParams.get("isMergeBill");
                Boolean isMergeDetail = (Boolean) customParams.get("isMergeDetail");
                // Overrides the 0 set by createBillProcessMap so the page opens directly on the
                // second step.
                map.put("currentDisplay", 2);
                map.put("isMergeBill", isMergeBill);
                map.put("isMergeDetail", isMergeDetail);
                map.put("terminalNo", terminalNo);
                try {
                    String account = (String) customParams.get("account");
                    if (StringUtils.isNotBlank(account)) {
                        map.put("currentAccount", account);
                    }
                    map.putAll(createPreViewMap(that, bills, isMergeBill, isMergeDetail, jqbh));
                } catch (MsgException e) {
                    // 弹出异常信息
                    String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。", "BillCommonCustomEvent_0",
                            "imc-sim-service", new Object[] {});
                    // The default text reports detail rows beyond the tax-control rounding
                    // tolerance. The error code "mergeMoreThanTaxControl" switches to the text
                    // about merged details. The exception's own message is shown as the detail.
                    if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                        message = ResManager.loadKDString(
                                "单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。",
                                "BillCommonCustomEvent_1", "imc-sim-service", new Object[] {});
                    }
                    that.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                    // The partially built map is still sent so the page can render step-one data.
                    // Returning here skips the cache marks and remark handling below.
                    updateCustomControlError(that, map, "init");
                    return;
                }
                // Bills are marked only after merging has succeeded, with the key pk + "workbench"
                // holding the current user id. A failed preview therefore leaves no marks behind.
                for (DynamicObject bill : bills) {
                    CacheHelper.put(bill.getPkValue() + "workbench", currentUserId);
                }
                //查询是否有对应的负数蓝字/对应蓝字的负数记录，有的话就新增对应蓝字的负数单号说明
                dealRedRemarkAndItem(map);
            }
            // 部分开具直接进入第二步
            if ("pratiques".equals(pageSource)) {
                // The partial-issue path shows step 1 and uses the unmerged bills, converted by
                // convertDynamicBills2Json, as mergeBill. When step is also "preview", this
                // overwrites currentDisplay 2 and the merged mergeBill.
                map.put("currentDisplay", 1);
                map.put("mergeBill", convertDynamicBills2Json(bills));
                putPageCache(that, "workbenchtype", "partiallyopen");
            }
            // Sent once with all data. The statistics computed afterwards go only to the page
            // cache.
            updateCustomControl(that, map, "init");
            // 获取发票信息，计算发票统计数据
            if ("preview".equals(step)) {
                // invoiceList is the entry placed in map by createPreViewMap through its merged
                // splitCacheBill result.
                Map<String, List<Map<String, Object>>> invoiceList = (Map<String, List<Map<String, Object>>>) map.get("invoiceList");
                statisticsInvoice(that, invoiceList);
                openPreviewStatistics(that);
            }
        } catch (Exception e) {
            LOGGER.error("进入工作台初始化失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, "init");
        }
    }

    /**
     * Groups every draft invoice from all bills by invoicetype, counting them and summing
     * invoiceamount, totaltax and totalamount onto the DTO's starting values. For example, two
     * invoices of one type with amounts 100 and 50 and tax 13 and 6.5 add a count of 2, an amount
     * of 150 and tax of 19.5. The DTO collection is stored as a JSON array under
     * sim_preview_statistics.
     */
    private void statisticsInvoice(AbstractFormPlugin that, Map<String, List<Map<String, Object>>> invoiceList) {
        Collection<List<Map<String, Object>>> invoices = invoiceList.values();
        Map<Object, BillPreviewStatisticsDTO> map = new HashMap<>(4);
        for (List<Map<String, Object>> billInvoice : invoices) {
            for (Map<String, Object> invoice : billInvoice) {
                BillPreviewStatisticsDTO previewStatistics = map.computeIfAbsent(invoice.get("invoicetype"),
                        k -> new BillPreviewStatisticsDTO());
                // Set on every pass because the DTO is created empty by computeIfAbsent. Repeating
                // the same value is harmless.
                previewStatistics.setInvoiceType((String) invoice.get("invoicetype"));
                previewStatistics.setInvoiceCount(previewStatistics.getInvoiceCount() + 1);
                previewStatistics.setInvoiceAmount(
                        previewStatistics.getInvoiceAmount().add(BigDecimalUtil.getJsonBigDecimalVal(invoice.get("invoiceamount"))));
                previewStatistics.setTotalTax(
                        previewStatistics.getTotalTax().add(BigDecimalUtil.getJsonBigDecimalVal(invoice.get("totaltax"))));
                previewStatistics
                        .setTotalAmount(previewStatistics.getTotalAmount().add(BigDecimalUtil.getJsonBigDecimalVal(invoice.get("totalamount"))));
            }
        }
        putPageCache(that, "sim_preview_statistics", JSONObject.toJSONString(map.values()));
    }

    /**
     * Lets an external caller pass an org number and comma-separated bill numbers instead of
     * primary keys. When both are blank, the existing "pks" param is used as is.
     */
    private void externalSystemReplace(Map<String, Object> customParams) {
        String orgNumber = (String) customParams.get("orgNumber");
        String billNos = (String) customParams.get("billNos");
        if (StringUtils.isBlank(orgNumber) && StringUtils.isBlank(billNos)) {
            return;
        }
        JSONArray pks = new JSONArray();
        DynamicObject org = BusinessDataServiceHelper
                .loadSingle("bdm_org", "", new QFilter("number", "=", orgNumber).toArray());
        if (org == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织[%s]未引入", "BillCommonCustomEvent_2",
                    "imc-sim-service", new Object[] {}), orgNumber));
        }
        // Splitter keeps spaces and empty parts, so "A1, A2" looks up "A1" and " A2".
        List<String> billNoList = Splitter.on(",").splitToList(billNos);
        String billSource = (String) customParams.get("billSource");
        // The 30-bill cap applies to every source except "XKQJ". For example, 31 numbers are
        // rejected unless billSource is "XKQJ".
        if (!"XKQJ".equals(billSource) && billNoList.size() > 30) {
            throw new KDBizException(
                    ResManager.loadKDString("单次仅支持30个单据", "BillCommonCustomEvent_3", "imc-sim-service", new Object[] {}));
        }
        QFilter qFilter = new QFilter("orgid", "=", org.getPkValue())
                .and("billno", "in", billNoList);
        // Numbers with no matching bill in that org are dropped without error, as long as at least
        // one bill matches.
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill", "", qFilter.toArray());
        if (originalBills.length == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("未查询到单据数据", "BillCommonCustomEvent_4", "imc-sim-service", new Object[] {}));
        }
        Arrays.stream(originalBills).forEach(bill -> pks.add(bill.getPkValue()));
        // Replaces any "pks" passed by the caller, so initData loads only the bills found here.
        customParams.put("pks", pks);
    }

    /**
     * 查询是否有对应的负数蓝字/对应蓝字的负数记录，有的话就新增对应蓝字的负数单号说明
     */
    private void dealRedRemarkAndItem(Map<String, Object> map) {
        // Works on the invoice lists produced by splitting, keyed per bill. Returns early when no
        // split result is present.
        Map<String, List<Map<String, Object>>> invoiceListMap = (Map<String, List<Map<String, Object>>>) map.get("invoiceList");
        if (invoiceListMap == null) {
            return;
        }
        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();
        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            List<Map<String, Object>> invoices = entry.getValue();
            for (Map<String, Object> invoiceMap : invoices) {
                //折扣行沿用被折扣行的税率相关标识
                List<Map<String, Object>> items = (List<Map<String, Object>>) invoiceMap.get("items");
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> currentRow = items.get(i);
                    // A discount row (rowtype "1") takes the tax-flag fields of the row just
                    // before it. It must therefore never be the first item, because items.get(-1)
                    // would throw.
                    if ("1".equals(currentRow.get("rowtype"))) {
                        Map<String, Object> lastRow = items.get(i - 1);
                        currentRow.put("zzstsgl", lastRow.get("zzstsgl"));
                        currentRow.put("zerotaxmark", lastRow.get("zerotaxmark"));
                        currentRow.put("taxpremark", lastRow.get("taxpremark"));
                    }
                }

                String oriInvoiceCode = (String) invoiceMap.get("originalinvoicecode");
                String oriInvoiceNo = (String) invoiceMap.get("originalinvoiceno");

                String infoCode = (String) invoiceMap.get("infocode");
                String infoSerialNo = (String) invoiceMap.get("infoserialno");
                String remark = invoiceMap.get("remark") == null ? "" : (String) invoiceMap.get("remark");

                Object invoiceType = invoiceMap.get("invoicetype");
                Object totalamount = invoiceMap.get("totalamount");
                boolean isRedInfo = false;
                // Counts as a red info sheet only for a special invoice type with a negative
                // total. For example, a totalamount of -113 on such a type sets isRedInfo.
                if (InvoiceUtils.isSpecialInvoice(String.valueOf(invoiceType)) && null != totalamount) {
                    isRedInfo = BigDecimalUtil.lessZero((BigDecimal) totalamount);
                }

                // 全电确认信息单特殊处理
                boolean isRedConfirm = false;
                // An all-electronic invoice carrying both an info code and an original invoice
                // number gets the confirmation-sheet remark below.
                if (InvoiceUtils.isAllEInvoice(String.valueOf(invoiceType)) && StringUtils.isNotBlank(infoCode) && StringUtils.isNotBlank(oriInvoiceNo)) {
                    isRedConfirm = true;
                }

                // When the original invoice code is missing, it is recovered from the first
                // sim_red_info record with the same serial number and info code, skipping records
                // whose infosource is "6".
                if (StringUtils.isBlank(oriInvoiceCode) && StringUtils.isNotBlank(infoCode) && StringUtils.isNotBlank(infoSerialNo)) {
                    QFilter filter = new QFilter("infoserialno", "=", infoSerialNo).and("infosource", "!=", "6").and("infocode", "=", infoCode);
                    DynamicObject[] infoArray = BusinessDataServiceHelper.load("sim_red_info",
                            "invoicecode,invoiceno,originalinvoicecode,originalinvoiceno", filter.toArray());
                    if (infoArray.length > 0) {
                        oriInvoiceCode = infoArray[0].getString("originalinvoicecode");
                        oriInvoiceNo = infoArray[0].getString("originalinvoiceno");
                    }
                }
                if(StringUtils.isNotBlank(oriInvoiceCode) && StringUtils.isNotBlank(oriInvoiceNo)) {
                    String redRemark = RemarkTemplateHelper.getRedInvoiceRemarkTemplate(oriInvoiceCode, oriInvoiceNo);
                    String applyreason = invoiceMap.get("applyreason") == null ? "" : (String) invoiceMap.get("applyreason");

                    // The marker text "对应正数发票代码" prevents the remark from being appended twice.
                    // Red info sheets get it in applyreason. Other invoices get it in remark,
                    // unless applyreason or remark already contains it. addPreviewApplyReason
                    // keeps only the appended text.
                    if(isRedInfo && !applyreason.contains("对应正数发票代码")) {
                        invoiceMap.put("applyreason", applyreason + redRemark);
                        invoiceMap.put("addPreviewApplyReason", redRemark);
                    }else if(!applyreason.contains("对应正数发票代码") && !remark.contains("对应正数发票代码")) {
                        invoiceMap.put("remark", remark + redRemark);
                        invoiceMap.put("addPreviewApplyReason", redRemark);
                    }
                }
                if (isRedConfirm) {
                    String redConfirmRemark = RemarkTemplateHelper.generateRedAllEleRemark(infoCode, oriInvoiceNo);
                    // The confirmation remark is placed before the remark read at the start of
                    // this invoice and replaces addPreviewApplyReason.
                    invoiceMap.put("remark", redConfirmRemark + remark);
                    invoiceMap.put("addPreviewApplyReason", redConfirmRemark);
                }
            }
        }
    }

    /**
     * All-electronic or electronic-paper bills get unlimited LimitAmountsDTO(true) and account
     * data. Other bills resolve jqbh and the extension, and take their limits from the device
     * found by org and jqbh.
     */
    private Map<String, Object> createBillProcessMap(AbstractFormPlugin that, DynamicObject[] bills, String jqbh, String terminalNo) {
        Map<String, Object> map = new HashMap<>(5);
        // 初始显示第一步
        map.put("currentDisplay", 0);
        map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(bills, true));

        // 缓存当前组织及销方税号
        long currenDataOrgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"));
        putPageCache(that, "currentOrg", String.valueOf(currenDataOrgId));
        putPageCache(that, "currentSalerTaxNo", bills[0].getString("salertaxno"));
        // 开票限额
        LimitAmountsDTO limitAmountsDTO;
        if (InvoiceUtils.isAllEInvoice(bills[0].getString("invoicetype")) || AllEleAuthHelper.isElePaper(bills[0].getString("iselepaper"))) {
            limitAmountsDTO = new LimitAmountsDTO(true);
            initAccount(bills[0].getString("salertaxno"), map);
        } else {
            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObject(currenDataOrgId);
            // The reassigned jqbh is the value used for the extension, device lookup and
            // tax-difference lookup that follow.
            jqbh = initJqbh(orgDynamicObject, jqbh, bills[0].getString("jqbh"), map);
            initTerminalNo(orgDynamicObject, jqbh, terminalNo, bills[0].getString("terminalno"), map);
            DynamicObject devObj = EquipmentUtil.getDevByCode(currenDataOrgId, jqbh);
            limitAmountsDTO = new LimitAmountsDTO(devObj);
        }
        // On the electronic path, jqbh here is still the caller's raw value, because initJqbh is
        // not called there.
        map.put("taxequipment", new BillMergeHelper().getItemsMaxTaxDiff(bills[0], jqbh));
        map.put("limitAmounts", limitAmountsDTO);
        putPageCache(that, "limitAmounts", JSONObject.toJSONString(limitAmountsDTO));
        // 获取发票拆合规则
        map.put("splitrule", getSplitRules(currenDataOrgId));
        // Null when no credit quota is cached for the seller tax number.
        map.put("creditQuota", CacheHelper.get("creditQuota_" + bills[0].getString("salertaxno")));
        return map;

    }

    /**
     * 确定当前开票机编号：依次取传入值、单据上的值、组织默认开票机，不在绑定列表中时取第一个绑定的开票机
     */
    public String initJqbh(DynamicObject orgDynamicObject, String selectJqbh, String billJqbh, Map<String, Object> map) {
        // 获取多开票机
        Map<String, String> bindDevMap = EquipmentUtil.getBindDevList(orgDynamicObject, null);
        // The bound devices are compared by their map values. Iteration order decides which device
        // is the fallback.
        map.put("jqbhs", bindDevMap);
        // 未选择开票机时从单据带出，单据上为空则取默认开票机
        if (StringUtils.isBlank(selectJqbh)) {
            selectJqbh = billJqbh;
            if (StringUtils.isBlank(selectJqbh)) {
                String devno = orgDynamicObject.getString("defaultdev");
                if (StringUtils.isNotBlank(devno)) {
                    selectJqbh = devno;
                } else {
                    selectJqbh = bindDevMap.values().stream().findFirst().orElse(null);
                }
            }
        }
        // Checks the chosen value against the bound devices, ignoring case. For example, with
        // bound values K1 and K2, "k2" is kept, while "K9" or null falls back to K1. With no bound
        // devices the result is null and currentJqbh is not set.
        boolean isEnable = false;
        for (Map.Entry<String, String> entry : bindDevMap.entrySet()) {
            String value = entry.getValue();
            if (value.equalsIgnoreCase(selectJqbh)) {
                isEnable = true;
                break;
            }
        }
        if (!isEnable) {
            selectJqbh = bindDevMap.values().stream().findFirst().orElse(null);
        }
        if (StringUtils.isNotBlank(selectJqbh)) {
            map.put("currentJqbh", selectJqbh);
        }
        return selectJqbh;
    }

    /**
     * 初始化分机号
     * 默认取单据上的分机号，为空时取拆分设备启用的第一个分机号
     */
    private void initTerminalNo(DynamicObject orgDynamicObject, String selectJqbh, String selectTerminalNo, String billTerminalNo,
                                Map<String, Object> map) {
        // When jqbh is present, the caller's extension is replaced by the bill's. The caller's
        // value is kept only when there is no jqbh.
        if (StringUtils.isNotBlank(selectJqbh)) {
            List<String> bindTerminalList =new ArrayList<>(4);
            // 默认读取单据上的分机号
            selectTerminalNo = billTerminalNo;
            String taxNo = orgDynamicObject.getDynamicObject("epinfo").getString("number");
            DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(selectJqbh, taxNo);
            // Only equipment of type "8" supplies an extension list. For any other type
            // terminalNos is an empty list.
            if (equipment != null && "8".equals(equipment.getString("equipmenttype"))) {
                // 查询出拆分设备的启用的分机号
                bindTerminalList = EquipmentUtil.getTerminanMapListByDevNo(selectJqbh, taxNo);
            }
            // For example, a blank bill extension with the enabled list ["01","02"] selects "01".
            // A non-blank bill extension is kept even when it is not in the list.
            if (bindTerminalList != null && bindTerminalList.size() > 0) {
                if (StringUtils.isEmpty(selectTerminalNo)) {
                    selectTerminalNo = bindTerminalList.get(0);
                }
            }
            map.put("terminalNos", bindTerminalList);
        }
        map.put("terminalNo", selectTerminalNo);
    }

    /**
     * 初始化全电账户下拉数据，账户映射的键值互换后用于展示
     */
    public void initAccount(String salerTaxNo, Map<String, Object> map) {
        DynamicObject account = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
        // For isLqptChannel sellers no account data is added, so initData's currentAccount param
        // is the only source of currentAccount.
        if (!EnterpriseHelper.isLqptChannel(salerTaxNo)) {
            Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(account, true);
            map.put("currentAccount", accountList.getKey());
            // Swapping keys and values throws IllegalStateException if two accounts share the same
            // value.
            map.put("accountMap", accountList.getValue().entrySet()
                    .stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey)));
        }
    }

    /**
     * 构建第2步图层的数据
     */
    private Map<String, Object> createPreViewMap(AbstractFormPlugin that, DynamicObject[] bills, boolean isMergeBill, boolean isMergeDetail,
                                                 String jqbh) {
        // A MsgException raised anywhere in merging or splitting propagates to initData, which
        // shows the tax-tolerance message.
        Map<String, Object> map = new HashMap<>(4);

        MergeRequestDTO request = new MergeRequestDTO.Builder().mergeBill(isMergeBill).mergeBillDetail(isMergeDetail).setJqbh(jqbh)
                .bills(bills).build();
        MergeResponseDTO mergeResponse = new BillMergeHelper().mergeBill(request);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("工作台合并后的单据数量为 : " + mergeResponse.getBills().size());
        }
        map.put("mergeBill", dealMergeBill(mergeResponse.getBills()));
        // 存在来源类型为B的单据时隐藏返回
        if (Arrays.stream(bills).anyMatch(bill -> "B".equals(bill.getString("billsourcetype")))) {
            map.put("hidePreback", Boolean.TRUE);
        }
        // Merge relations and the bill-number map are cached before splitting, so they are
        // available in the page cache after preview.
        putPageCache(that, "mergeRelations", JSONObject.toJSONString(mergeResponse.getRelations()));
        putPageCache(that, "billNoMap", JSONObject.toJSONString(mergeResponse.getBillNoMap()));

        // The split result is merged into the same map, and handleTaxDeviation then works on that
        // combined map.
        map.putAll(splitCacheBill(that, mergeResponse, jqbh, null));
        handleTaxDeviation(map);

        return map;
    }

    /**
     * Prepares unmerged bills for partial issue and modifies the loaded objects in place. When
     * hsbz is not "1", remainvalidamount becomes amount plus tax, so 100 and 13 give 113.
     */
    private Map<String, Object> convertDynamicBills2Json(DynamicObject[] bills) {
        Map<String, Object> mergeBillMap = new HashMap<>(4);
        for (DynamicObject bill : bills) {
            boolean isTax = "1".equals(bill.getString("hsbz"));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = items.get(i);
                if (!isTax) {
                    BigDecimal taxAmount = item.getBigDecimal("remainvalidamount")
                            .add(item.getBigDecimal("remainvalidtax"));
                    item.set("remainvalidamount", taxAmount);
                }
                String rowType = item.getString("rowtype");
                // Discounted markers are rebuilt from discount rows. Rows [2,1] end as [2,1],
                // while a stale [0,2] ends as [0,0]. A "1" row at index 0 would throw because it
                // has no preceding row.
                if ("2".equals(rowType)) {
                    // 被折扣行先重置为正常行
                    item.set("rowtype", "0");
                } else if ("1".equals(rowType)) {
                    // 处理折扣行
                    DynamicObject beDiscountItem = items.get(i - 1);
                    // 被折扣行
                    beDiscountItem.set("rowtype", "2");
                }
            }
        }

        List<Map<String, Object>> list = DynamicObjectUtil.dynamicObjects2ListMap(bills, true);
        mergeBillMap.put("bills", list);
        return mergeBillMap;

    }

    /**
     * Orders rules by history usage first, then default rules, then the org's remaining rules. For
     * example, history [R2, D1], org rules [R1, R2] and defaults {D1, D2} give [R2, D1, D2, R1].
     */
    private List<SplitRuleDTO> getSplitRules(Long orgId) {
        List<SplitRuleDTO> splitRuleList = new ArrayList<>();
        DynamicObjectCollection splitRule = SplitRuleHelper.getRuleByOrg(orgId);
        // 添加历史发票拆合规则
        QFilter numberFilter = new QFilter("orgid", "=", orgId);
        DynamicObject[] descDynamic = BusinessDataServiceHelper.load(
                "sim_split_use", PropertieUtil.getAllPropertiesSplitByComma("sim_split_use"),
                numberFilter.toArray(), "usecount desc");
        // 默认发票拆合规则
        Map<String, String> defaultRuleMap = BillProcessTabUtil.getDefaultRuleMap();
        Set<String> usedRuleSet = new HashSet<>();//尝试添加默认、历史发票拼合规则用

        for (DynamicObject object : descDynamic) {
            String ruleCode = object.getString("rulecode");
            if (!StringUtils.isBlank(ruleCode)) {
                Iterator<DynamicObject> iterator = splitRule.iterator();
                boolean isFind = false;
                while (iterator.hasNext()) {
                    DynamicObject dynamicObject = iterator.next();
                    // A matched org rule is removed from splitRule so it is not added again in the
                    // final pass.
                    if (dynamicObject.getString("number").equals(ruleCode)) {
                        usedRuleSet.add(ruleCode);
                        splitRuleList.add(new SplitRuleDTO(dynamicObject.getString("number"),
                                dynamicObject.getString("name")));
                        isFind = true;
                        iterator.remove();
                    }
                }
                // A history code with no org rule is listed only when it is a default rule, under
                // its recorded name and at most once.
                if (!isFind && defaultRuleMap.containsKey(ruleCode)) {
                    if (!usedRuleSet.contains(ruleCode)) {
                        splitRuleList.add(new SplitRuleDTO(object.getString("rulecode"),
                                object.getString("rulename")));
                    }
                    usedRuleSet.add(ruleCode);
                }
            }
        }

        // 排列默认发票拆合规则
        defaultRuleMap.forEach((ruleCode, ruleName) -> {
            SplitRuleDTO rule = splitRuleList.stream().filter(o -> o.getRuleCode().equals(ruleCode)).findFirst().orElse(null);
            if (rule == null) {
                splitRuleList.add(new SplitRuleDTO(ruleCode, ruleName));
            }
        });

        // 再把剩余的规则添加进去
        if (!CollectionUtils.isEmpty(splitRule)) {
            for (DynamicObject obj : splitRule) {
                splitRuleList.add(new SplitRuleDTO(obj.getString("number"), obj.getString("name")));
            }
        }
        return splitRuleList;
    }

    /**
     * The raw param is stored under the same key used as the confirm callback id, so the original
     * arguments stay in the page cache when the answer arrives. The param must be JSON with a
     * "content" field.
     */
    private void showConfirm(AbstractFormPlugin that, String param) {
        JSONObject jsonArs = JSONObject.parseObject(param);
        String content = jsonArs.getString("content");
        putPageCache(that, "common/show_confirm", param);
        ViewUtil.openNormalConfirm(that, content, "common/show_confirm");
    }


}
