/*
 * Checks and prepares the split or merged results of a bill workbench, where VAT invoice drafts
 * travel as JSON keyed by merge-bill id, each holding an array of invoices with "items".
 * processNextStep checks the requested totals, gets split data from BillProcessTabUtil, may merge
 * detail lines, and then updates the custom control, shows an error, or caches the result and
 * opens a confirm about discount lines. dealWithSpiltInvoiceJson turns the invoice JSON into
 * sim_vatinvoice objects, gives new invoices fresh ids and repoints the bill-to-invoice relation
 * records. Unless the request is a preview, it also saves the relations and updates the original
 * bills. Page-cache keys such as treatmentHadEdit and invRelations carry state between these
 * calls.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.common.utils.ZeroTaxRateShowHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitWorkBenchMergeHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

public class BillSplitWorkBenchUtil {

    private static final Log LOGGER = LogFactory.getLog(BillSplitWorkBenchUtil.class);

    /**
     * Each failed check shows a message and returns early. Any exception, including the
     * KDBizException thrown by the detail checks, is logged and reported through handleExcepiton,
     * and the control gets an error update.
     */
    public static void processNextStep(AbstractFormPlugin that, String ars) {
        try {
            // 解析入参
            JSONObject request = JSONObject.parseObject(ars);
            // An empty string means all three totals passed, so any non-blank value is the error
            // text to show.
            String result = checkAmountBiggerThanZero(request);
            if (StringUtils.isNotBlank(result)) {
                that.getView().showErrorNotification(result);
                return;
            }
            // 处理拆分信息
            Map<String, Object> processMap = BillProcessTabUtil.processnextstep(that, request);
            // An empty map from the split step ends the action with no message of its own.
            if (CollectionUtils.isEmpty(processMap)) {
                return;
            }
            JSONObject billInvoiceJson = (JSONObject) processMap.get("treatmentInvoiceList");
            // Copies the relation JSON from the request into processMap, because dealInvRelation
            // and the invRelations page cache both read it from there.
            processMap.put("invRealtion", request.get("invRealtion"));
            // 用来记录最新传入的拆分的发票的json；
            String originTreatmentInvoiceListStr = JSONObject.toJSONString(billInvoiceJson);
            // 查询原始单据的金额信息及来源、拆分合并标识
            DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "invoiceamount", "totaltax", "totalamount", "systemsource", "splitormergeflag"),
                    new QFilter("id", "in", request.getJSONArray("billIds").stream().map(json -> Long.parseLong(String.valueOf(json))).toArray()).toArray());

            // Sums the saved amounts of the selected original bills, not the request JSON. These
            // sums are compared with the merged invoice later and are stored in processMap for the
            // discount confirm.
            BigDecimal allAmount = BigDecimal.ZERO;
            BigDecimal allTax = BigDecimal.ZERO;
            BigDecimal allTaxAmount = BigDecimal.ZERO;
            // 先把单据的金额加总
            for (DynamicObject originalBill : originalBills) {
                allAmount = allAmount.add(originalBill.getBigDecimal("invoiceamount"));
                allTax = allTax.add(originalBill.getBigDecimal("totaltax"));
                allTaxAmount = allTaxAmount.add(originalBill.getBigDecimal("totalamount"));
            }
            // 判断是否需要进行明细合并
            boolean mergeBillDetail = getMergeBillDetailFlag(request, originalBills);
            // When merging, billInvoiceJson is replaced by the merge helper's output, which is why
            // the pre-merge JSON was kept as a string above.
            if (mergeBillDetail) {
                try {
                    billInvoiceJson = BillSplitWorkBenchMergeHelper.dynamicObjectCount(that, billInvoiceJson, request.getString("jqbh"), request, allAmount);
                    // Relations are repointed to merged item ids only when the tab has not been
                    // edited; once edited, dealWithSpiltInvoiceJson rebuilds them from scratch.
                    if (StringUtils.isBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "treatmentHadEdit"))) {
                        dealInvRelation(processMap, billInvoiceJson);
                    }
                } catch (MsgException e) {
                    // A MsgException from the merge means the merged lines exceed the allowed
                    // rounding difference; the user sees the general text plus the helper's detail
                    // and the step stops.
                    that.getView().showMessage(ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。", "BillSplitWorkBenchUtil_0", "imc-sim-service", new Object[0]),
                            e.getErrorMsg(), MessageTypes.Commit);
                    return;
                }
            }
            // All lines are acceptable here, so the relations are cached for the later submit and
            // the result goes straight to the custom control.
            boolean itemIsAllLargeZero = checkDetailItemIsLargeZero(billInvoiceJson);
            if (itemIsAllLargeZero) {
                AbstractBillWorkbenchCustomEvent.putPageCache(that, "invRelations", SerializationUtils.toJsonString(processMap.get("invRealtion")));
                ZeroTaxRateShowHelper.dealProcessInvoiceAndItem(processMap);
                AbstractBillWorkbenchCustomEvent.updateCustomControl(that, processMap, "process/nextstepcheck");
                return;
            }
            // Without detail merging, negative lines cannot be offset, so the step is refused.
            if (!mergeBillDetail) {
                that.getView().showErrorNotification(ResManager.loadKDString("当前所选的明细商品行存在未合并的非正数行，请调整明细后再操作",
                        "BillSplitWorkBenchUtil_1", "imc-sim-service", new Object[0]));
                return;
            }
            // Only the first invoice under the first key is checked against the bills' summed
            // totalamount. compareTo ignores scale, so 100.0 and 100.00 count as equal.
            JSONObject invoice = billInvoiceJson.getJSONArray(billInvoiceJson.keySet().toArray(new String[0])[0]).getJSONObject(0);
            if (allTaxAmount.compareTo(invoice.getBigDecimal("totalamount")) != 0) {
                that.getView().showErrorNotification(ResManager.loadKDString("价税合计与原值不一致，请修改后提交。",
                        "BillSplitWorkBenchUtil_2", "imc-sim-service", new Object[0]));
                return;
            }
            // 合并后的单据的明细负数行，影响金额小于0需要提示用户来处理
            checkMergeBillDetialIsLargeZero(billInvoiceJson);
            // Rounded to two places with HALF_UP, e.g. 10.005 becomes "10.01", and stored as
            // strings for the confirm page.
            processMap.put("allAmount", allAmount.setScale(2, RoundingMode.HALF_UP).toString());
            processMap.put("allTax", allTax.setScale(2, RoundingMode.HALF_UP).toString());
            processMap.put("allTaxAmount", allTaxAmount.setScale(2, RoundingMode.HALF_UP).toString());
            // The parsed snapshot gives the confirm handler the invoice JSON as it was before
            // merging, next to the merged one.
            processMap.put("origin_treatmentInvoiceList", JSONObject.parseObject(originTreatmentInvoiceListStr));
            // The whole processMap is cached under sim_process_discount so the handler of the
            // sim_process_discounttip confirm can read it.
            AbstractBillWorkbenchCustomEvent.putPageCache(that, "sim_process_discount", SerializationUtils.toJsonString(processMap));
            ViewUtil.openNormalConfirm(that, String.format(ResManager.loadKDString("单据中的负数行无法被合并冲抵，是否手动指定负数行作为正数行的折扣行进行开票？%s如不指定，请重新调整单据后提交开票。",
                    "BillSplitWorkBenchUtil_10", "imc-sim-service", new Object[0]), System.lineSeparator()), "sim_process_discounttip");
        } catch (Exception e) {
            LOGGER.error("手工处理合并点击下一步失败", e);
            AbstractBillWorkbenchCustomEvent.handleExcepiton(that, e);
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "process/nextstepcheck");
        }

    }

    /**
     * 来源为KINGDEE_FI的单据按拆分合并标识为2或3时进行明细合并，其他来源的单据取入参mergeBill
     */
    private static boolean getMergeBillDetailFlag(JSONObject request, DynamicObject[] originalBills) {
        // Only the first loaded bill decides the flag, for every selected bill.
        if (!"KINGDEE_FI".equals(originalBills[0].getString("systemsource"))) {
            return request.getBoolean("mergeBill");
        } else {
            String splitOrMergeFlag = originalBills[0].getString("splitormergeflag");
            return "2".equals(splitOrMergeFlag) || "3".equals(splitOrMergeFlag);
        }
    }

    /**
     * For each merge key, any relation whose tdetailid is contained in a merged item's id takes
     * that full item id. For example, a relation "a1" and an item "a1_a2" gives "a1_a2". Relation
     * arrays are changed in place inside processMap.
     */
    private static void dealInvRelation(Map<String, Object> processMap, JSONObject billInvoiceJson) {
        JSONObject relationJson = (JSONObject) processMap.get("invRealtion");
        Set<String> mergeBillIdSet = billInvoiceJson.keySet();
        for (String mergeBillId : mergeBillIdSet) {
            JSONArray invoiceArr = billInvoiceJson.getJSONArray(mergeBillId);
            JSONArray relationArr = relationJson.getJSONArray(mergeBillId);
            for (int invoiceIndex = 0; invoiceIndex < invoiceArr.size(); invoiceIndex++) {
                JSONObject invoice = invoiceArr.getJSONObject(invoiceIndex);
                JSONArray items = invoice.getJSONArray("items");
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = items.getJSONObject(itemIndex);
                    String itemId = item.getString("id");
                    for (int i = 0; i < relationArr.size(); i++) {
                        JSONObject relation = relationArr.getJSONObject(i);
                        if (itemId.contains(relation.getString("tdetailid"))) {
                            relation.put("tdetailid", itemId);
                        }
                    }
                }
            }
        }

    }

    /**
     * Groups each invoice's items by their taxrate string and sums amount per group. A sum of zero
     * or below throws, with the rate shown times 100, e.g. "0.13" gives "13.00%". Because the key
     * is a string, "0.13" and "0.130" form separate groups.
     */
    private static void checkMergeBillDetialIsLargeZero(JSONObject billInvciceJson) {
        Set<String> billIdSet = billInvciceJson.keySet();

        for (String billId : billIdSet) {
            JSONArray invoiceArr = billInvciceJson.getJSONArray(billId);
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject invoice = invoiceArr.getJSONObject(i);
                JSONArray items = invoice.getJSONArray("items");
                Map<String, List<JSONObject>> groupItems = items.stream().map(item -> (JSONObject) item).collect(Collectors.groupingBy(item -> item.getString("taxrate")));
                Set<Map.Entry<String, List<JSONObject>>> entries = groupItems.entrySet();
                for (Map.Entry<String, List<JSONObject>> entry : entries) {
                    BigDecimal sumAmount = entry.getValue().stream().map(item -> item.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (sumAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("税率%s合并后同税率负数行大于正数行，请调整明细后再操作",
                                "BillSplitWorkBenchUtil_5", "imc-sim-service", new Object[0]),
                                new BigDecimal(entry.getKey()).multiply(new BigDecimal("100")).toString() + "%"));
                    }
                }

            }
        }
    }

    /**
     * Gathers the billno of every invBill entry, takes orgid from the first entry, and returns the
     * lock result from BillOperationLockUtil unchanged. An empty invBill array fails at index 0.
     */
    public static boolean checkLookBillNos(JSONObject jsonArs) {
        JSONArray invBill = jsonArs.getJSONArray("invBill");
        List<String> billNos = Lists.newArrayListWithCapacity(invBill.size());
        long org = invBill.getJSONObject(0).getLong("orgid");
        for (int i = 0; i < invBill.size(); i++) {
            JSONObject inv = invBill.getJSONObject(i);
            billNos.add(inv.getString("billno"));
        }
        return BillOperationLockUtil.getBillsLock(billNos, jsonArs.getBoolean("previewDataSave"), org);
    }

    /**
     * Keeps the adjusted invoice JSON and relations in page cache as resetJson and resetRelation.
     * It returns the resultMap part, whose keys are relations, invoiceList and redInfoList.
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin that, JSONObject jsonArs) {
        // 是否是页签编辑后的发票
        boolean treatmentHadEdit = StringUtils.isNotBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "treatmentHadEdit"));
        Map<String, Object> dealMap = dealWithSpiltInvoiceJson(treatmentHadEdit, jsonArs, AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "invRelations"));
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetJson", ((JSONObject) dealMap.get("invoices")).toJSONString());
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetRelation", ((JSONObject) dealMap.get("invRealtion")).toJSONString());
        return (Map<String, List<DynamicObject>>) dealMap.get("resultMap");
    }

    /**
     * The invoices and invRealtion JSON passed in or parsed here are changed in place and returned
     * under "invoices" and "invRealtion" next to "resultMap".
     */
    public static Map<String, Object> dealWithSpiltInvoiceJson(boolean treatmentHadEdit, JSONObject jsonArs, String invRelationStr) {

        Map<String, Object> reuslt = Maps.newHashMapWithExpectedSize(8);
        JSONObject invoices = jsonArs.getJSONObject("invoices");
        JSONArray originalBills = jsonArs.getJSONArray("invBill");
        JSONObject invRealtion = JSONObject.parseObject(invRelationStr);
        // Without tab edits, only bills named as sbillid in some relation are kept, so later loads
        // and batchbelong ignore unrelated bills.
        if (!treatmentHadEdit) {
            originalBills = checkOriginalBillIsUse(originalBills, invRealtion);
        }
        List<DynamicObject> invoiceList = Lists.newArrayListWithCapacity(8);
        BigDecimal invoiceTotalTax = BigDecimal.ZERO;
        for (String mergeBillId : invoices.keySet()) {
            JSONArray invoiceArr = invoices.getJSONArray(mergeBillId);
            // After an edit, each key's relations are reset to an empty array, which
            // handleSplitByDetail then fills with one relation per bill for every new invoice.
            if (treatmentHadEdit) {
                invRealtion.put(mergeBillId, new JSONArray());
            }
            for (Object invoiceObj : invoiceArr) {
                JSONObject invoice = (JSONObject) invoiceObj;
                invoice.put("jqbh", jsonArs.getString("jqbh"));
                invoice.put("terminalno", jsonArs.getString("terminalNo"));
                invoice.put("account", jsonArs.getString("currentAccount"));
                // Must run before conversion, because it rewrites the invoice id, billno and item
                // ids that the DynamicObject copies.
                handleSplitByDetail(treatmentHadEdit, invoice, originalBills, invRealtion, mergeBillId);
                // Read after handleSplitByDetail; the sum feeds writeBackTaxdeviation when the tab
                // was edited.
                invoiceTotalTax = invoiceTotalTax.add(invoice.getBigDecimal("totaltax"));

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");

                DynamicObjectUtil.json2DynamicObjectContainItems(invoice, dynamicObject, true);
                // Clears the auditor, audit date, invoice code and number, issue time and status
                // copied from the JSON, and stamps the creation time.
                dynamicObject.set("auditor", 0L);
                dynamicObject.set("auditdate", null);
                dynamicObject.set("invoicecode", "");
                dynamicObject.set("invoiceno", "");
                dynamicObject.set("issuetime", null);
                dynamicObject.set("invoicestatus", "");
                dynamicObject.set("createtime", new Date());

                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
                // Runs the zero-tax-mark and simple-goods-name handlers on every converted item.
                for (DynamicObject item : items) {
                    ZeroTaxMarkUtil.handlerZeroTaxMark(item);
                    SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
                }

                invoiceList.add(dynamicObject);
            }
        }
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(4);
        // A false previewDataSave means persist: load the bills, save relations and possibly
        // update tax deviation. A preview only builds the objects.
        if (!jsonArs.getBoolean("previewDataSave")) {
            DynamicObject[] originalBillArr = BusinessDataServiceHelper.load(originalBills.stream().map(o -> ((JSONObject) o).getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            List<DynamicObject> originalBillList = Stream.of(originalBillArr).collect(Collectors.toList());
            for (DynamicObject invoice : invoiceList) {
                // Every invoice's batchbelong is the billno of the first loaded bill.
                invoice.set("batchbelong", originalBillList.get(0).get("billno"));
            }
            List<BillRelationDTO> invRelationDTOS = Lists.newArrayList();
            for (String invs : invRealtion.keySet()) {
                JSONArray invsArr = invRealtion.getJSONArray(invs);
                // Each relation array goes through a JSON string so fastjson can map its entries
                // to BillRelationDTO.
                invRelationDTOS.addAll(JSONArray.parseArray(invsArr.toJSONString(), BillRelationDTO.class));
            }
            // 设置拆分合并单据
            IssueInvoiceControlHelper.setSplitOriginalBillByInvRelation(originalBillList, invRelationDTOS);
            if (treatmentHadEdit) {
                writeBackTaxdeviation(originalBillList, invoiceTotalTax);
            }
            List<DynamicObject> relations = IssueInvoiceControlHelper.saveInvRelation(invRelationDTOS);
            resultMap.put("relations", relations);
        } else {
            // In preview, an empty relations list keeps the result shape the same for callers.
            resultMap.put("relations", new ArrayList<>(1));
        }
        resultMap.put("invoiceList", invoiceList);
        resultMap.put("redInfoList", new ArrayList<>(1));
        reuslt.put("invoices", invoices);
        reuslt.put("invRealtion", invRealtion);
        reuslt.put("resultMap", resultMap);
        return reuslt;
    }


    /**
     * Reloads the bills and stores the bills' total tax minus invoiceTotalTax on the bill with the
     * largest totaltax. For example, bills at 13.00 and 6.50 with invoices totalling 19.49 put
     * 0.01 on the 13.00 bill. Other bills keep their maintaxdeviation, every bill gets
     * confirmstate "2", and all are saved in one update.
     */
    public static void writeBackTaxdeviation(List<DynamicObject> originalBillList, BigDecimal invoiceTotalTax) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill"
                , String.join(",", "confirmstate", "totaltax", "maintaxdeviation")
                , new QFilter("id", "in", originalBillList.stream().map(bill -> bill.getLong("id")).toArray()).toArray());
        BigDecimal billTotalTax = Stream.of(bills).map(bill -> bill.getBigDecimal("totaltax")).reduce(BigDecimal.ZERO, BigDecimal::add);
        Stream.of(bills).max(Comparator.comparing(o -> o.getBigDecimal("totaltax")))
                .ifPresent(maxTaxBill -> maxTaxBill.set("maintaxdeviation", billTotalTax.subtract(invoiceTotalTax)));
        for (DynamicObject bill : bills) {
            bill.set("confirmstate", "2");
        }
        ImcSaveServiceHelper.update(bills);
    }

    /**
     * Only invoices whose id starts with "items" are new split results; anything else returns
     * unchanged.
     */
    private static void handleSplitByDetail(boolean treatmentHadEdit, JSONObject invoice, JSONArray originalBill, JSONObject invRealtion, String mergeBillId) {

        // The old id is captured first because the next lines overwrite it, and the relation match
        // below needs the old value.
        String invoiceId = invoice.getString("id");
        if (!invoiceId.trim().startsWith("items")) {
            // 最原始的那张发票
            return;
        }
        // The org id comes from the first original bill and is copied into every relation this
        // method touches.
        Object org = originalBill.getJSONObject(0).get("orgid");
        invoice.put("billno", "200_" + UUID.getBatchNumber() + "_0001");
        invoice.put("orderno", UUID.next());
        // 使用全局唯一id作为发票id
        invoice.put("id", String.valueOf(DBServiceHelper.genGlobalLongId()));
        invoice.put("issuewritebackstatus", "0");
        invoice.put("abolishwritebackstatus", "2");
        // The current request user becomes the invoicing operator, parsed from its string id.
        invoice.put("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        JSONArray jsonArray = invoice.getJSONArray("items");
        // Maps each item's page id to its new database id so relations keyed by the page detail id
        // can be repointed.
        Map<String, String> webId2DbId = new HashMap<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject itemJSON = jsonArray.getJSONObject(i);
            // Items are renumbered from zero in array order.
            itemJSON.put("seq", i);
            String newItemId = String.valueOf(DBServiceHelper.genGlobalLongId());
            webId2DbId.put(itemJSON.getString("id"), newItemId);
            itemJSON.put("id", newItemId);
        }
        // 处理单据与发票的关系
        if (treatmentHadEdit) {
            // 重新设置单据对应的关系
            JSONArray newRelationArr = invRealtion.getJSONArray(mergeBillId);
            for (Object invBillObj : originalBill) {
                JSONObject bill = (JSONObject) invBillObj;
                JSONObject newRelation = new JSONObject();
                newRelation.put("sbillid", bill.get("id"));
                newRelation.put("sbillno", bill.get("billno"));
                newRelation.put("tbillid", invoice.get("id"));
                newRelation.put("tbillno", invoice.getString("billno"));
                newRelation.put("ttable", "sim_vatinvoice");
                newRelation.put("orgid", org);
                newRelationArr.add(newRelation);
            }
            invRealtion.put(mergeBillId, newRelationArr);
        } else {
            JSONArray relationArr = invRealtion.getJSONArray(mergeBillId);
            for (Object relationObj : relationArr) {
                JSONObject relationJson = (JSONObject) relationObj;
                String tDetialId = webId2DbId.get(relationJson.getString("tdetailid"));
                // Only relations pointing at this invoice's old id whose detail id was renumbered
                // get the new invoice id, detail id, billno and org.
                if (relationJson.get("tbillid").equals(invoiceId) && StringUtils.isNotBlank(tDetialId)) {
                    relationJson.put("tbillid", invoice.get("id"));
                    relationJson.put("tdetailid", tDetialId);
                    relationJson.put("tbillno", invoice.getString("billno"));
                    relationJson.put("orgid", org);
                }

            }
        }

    }

    /**
     * Collects the sbillid of every relation under every key and keeps, in their input order, the
     * bills whose id as a string is in that set. A numeric id 123 therefore matches "123".
     */
    public static JSONArray checkOriginalBillIsUse(JSONArray billInv, JSONObject invRealtion) {
        List<JSONArray> relationList = invRealtion.values().stream().map(relation -> (JSONArray) relation).collect(Collectors.toList());
        Set<String> billIds = relationList.stream().flatMap(Collection::stream).map(relation -> (((JSONObject) relation).getString("sbillid"))).collect(Collectors.toSet());
        JSONArray result = new JSONArray();
        for (int i = 0; i < billInv.size(); i++) {
            JSONObject inv = billInv.getJSONObject(i);
            if (billIds.contains(inv.getString("id"))) {
                result.add(inv);
            }
        }
        return result;
    }

    /**
     * Throws at the first zero-amount item. Otherwise the result turns false when a non-discount
     * line is negative, or when a discount line (rowtype "1") is larger in absolute value than the
     * item just before it. For example, 100 with a discount of -30 passes, while 20 with -30 gives
     * false. Scanning goes on after a false so later zero-amount items still throw.
     */
    public static boolean checkDetailItemIsLargeZero(JSONObject billInvciceJson) {
        Set<String> billIdSet = billInvciceJson.keySet();
        boolean result = true;
        for (String billId : billIdSet) {
            JSONArray invoiceArr = billInvciceJson.getJSONArray(billId);
            for (int invoiceIndex = 0; invoiceIndex < invoiceArr.size(); invoiceIndex++) {
                JSONObject invoice = invoiceArr.getJSONObject(invoiceIndex);
                JSONArray items = invoice.getJSONArray("items");
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = items.getJSONObject(itemIndex);
                    if (item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                        // 金额为0的不能开票
                        throw new KDBizException(String.format(ResManager.loadKDString("明细合并后金额不能为0，商品名称为[%s]",
                                "BillSplitWorkBenchUtil_6", "imc-sim-service", new Object[0]), item.getString("goodsname")));
                    }
                    if ("1".equals(item.getString("rowtype"))) {
                        // 折扣行
                        JSONObject beDiscountItem = items.getJSONObject(itemIndex - 1);
                        if (beDiscountItem.getBigDecimal("amount").compareTo(item.getBigDecimal("amount").abs()) < 0) {
                            result = false;
                        }
                    } else {
                        if (item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) < 0) {
                            result = false;
                        }
                    }
                }
            }

        }
        return result;
    }

    /**
     * Sums the totals of every invoice under every key of request.data and returns the first
     * failing message. Zero or negative totalamount or invoiceamount fails, but totalTax fails
     * only when negative, so zero-tax invoices pass.
     */
    public static String checkAmountBiggerThanZero(JSONObject request) {
        String result = "";
        JSONObject billInvoiceJson = request.getJSONObject("data");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (String billId : billInvoiceJson.keySet()) {
            JSONArray invoiceArr = billInvoiceJson.getJSONArray(billId);
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject invoice = invoiceArr.getJSONObject(i);
                totalAmount = totalAmount.add(invoice.getBigDecimal("totalamount"));
                invoiceAmount = invoiceAmount.add(invoice.getBigDecimal("invoiceamount"));
                totalTax = totalTax.add(invoice.getBigDecimal("totaltax"));
            }
        }
        if (totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return ResManager.loadKDString("最终的价税合计不能小于零", "BillSplitWorkBenchUtil_7", "imc-sim-service", new Object[0]);
        }
        if (invoiceAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return ResManager.loadKDString("最终的金额合计不能小于零", "BillSplitWorkBenchUtil_8", "imc-sim-service", new Object[0]);
        }
        if (totalTax.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("最终的税额合计不能小于零", "BillSplitWorkBenchUtil_9", "imc-sim-service", new Object[0]);
        }
        return result;
    }
}
