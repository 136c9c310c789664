/*
 * Handles the workbench's "reverseReIssue/confirmIssue" event: inside one transaction it rebuilds
 * the reverse and reissue bills from the page cache, overlays the values posted with the event,
 * and splits each bill still awaiting approval into invoices or red info records through
 * NoSplitServiceImpl. It then saves the bills, invoices, red info and relation records and updates
 * the occupy state of the source blue invoices. The page cache carries state between the steps,
 * under keys such as reverseBillList, reIssueBillList, billIds, part_red_bill_cache and the three
 * relation keys. Order matters: setInvoiceIsoccupy reads part_red_bill_cache, which setCacheData
 * writes during the bill saves. The collected pairs are dispatched last: "C" pairs to an
 * asynchronous invoice cancellation, all others to the issuing MQ. Any exception rolls back
 * everything saved.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.NoSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 逆向工作台提交按钮事件
 */
public class BillReverseReIssueCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /**
     * Static logger, used here only to record a failed submit together with its exception.
     */
    private static Log LOGGER = LogFactory.getLog(BillIssueResultTabCustomEvent.class);

    /**
     * Shows the loading mask for any event name, but only the confirm-issue event does work; the
     * finally block clears the mask even if the submit path throws something it does not catch.
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        try {
            that.getView().showLoading(new LocaleString());
            if ("reverseReIssue/confirmIssue".equals(e.getEventName())) {
                saveDataOrSubmitData(that, e.getEventArgs(), e.getEventName());
            }
        } finally {
            that.getView().hideLoading();
        }
    }

    /**
     * Every save reached from here joins the transaction opened by TX.required, so a single
     * markRollback in the catch undoes all bill, invoice and relation writes made earlier in this
     * submit.
     */
    private void saveDataOrSubmitData(AbstractFormPlugin that, String params, String eventKey) {
        try (TXHandle tx = TX.required()) {
            try {
                Map<String, Object> result = saveDataAndRelation(that, params);
                // The result map always holds "pairList" and "invoiceReasonMap", built by
                // saveReverseBillAndInvoice; "pairList" also has the reissue pairs appended by
                // saveDataAndRelation.
                List<Pair<String, List<DynamicObject>>> invoicePair = (List) result.get("pairList");
                HashMap<String, String> invoiceReasonMap = (HashMap) result.get("invoiceReasonMap");
                // 有即开或作废数据的提交
                if (!CollectionUtils.isEmpty(invoicePair)) {
                    // A pair's left value is either "invoice" or "C"; only "C" lists, which are
                    // reverse bills to cancel, go to cancellation, and every other list is pushed
                    // to the issuing MQ as an array.
                    for (Pair<String, List<DynamicObject>> pair : invoicePair) {
                        List<DynamicObject> list = pair.getValue();
                        if ("C".equals(pair.getLeft())) {
                            submitInvoice2Cancel(list, invoiceReasonMap);
                        } else {
                            IssueInvoiceMqHelper.submitInvoice2MQ(list.toArray(new DynamicObject[0]));
                        }
                    }
                    // Shown only when at least one pair was dispatched; the control is then
                    // refreshed through the parent's updateCustomControl with a null argument.
                    that.getView().showSuccessNotification(
                            ResManager.loadKDString("提交成功", "BillReverseReIssueCustomEvent_1", "imc-sim-service", new Object[0]), 2000);
                    updateCustomControl(that, null, eventKey);
                } else {
                    // Reached when there is nothing to issue or cancel, for example when every
                    // cached bill is already past the not-approval statuses; the confirm dialog is
                    // registered under the same event key.
                    ViewUtil.openNormalConfirm(that, ResManager.loadKDString("提交审核成功，系统将自动为您关联单据。待单据审核成功后方可进行开票/作废",
                            "BillReverseReIssueCustomEvent_0", "imc-sim-service", new Object[0]), "reverseReIssue/confirmIssue");
                }
            } catch (Exception e) {
                // MsgException carries its text in getErrorMsg; any other exception falls back to
                // getMessage.
                String errMsg;
                if (e instanceof MsgException) {
                    errMsg = ((MsgException) e).getErrorMsg();
                } else {
                    errMsg = e.getMessage();
                }
                // The rollback is marked before the notifications, so the saves above are not
                // committed even though the exception is swallowed here.
                tx.markRollback();
                LOGGER.error("逆向工作台提交失败", e);
                updateCustomControlError(that, null, eventKey);
                that.getView().showErrorNotification(errMsg);
            }
        }
    }

    /**
     * 将待作废单据对应的发票提交作废
     *
     * @param list
     * @param invoiceReasonMap
     */
    private void submitInvoice2Cancel(List<DynamicObject> list, Map<String, String> invoiceReasonMap) {
        // The request context is captured on the calling thread because the pool task runs
        // elsewhere and needs the same user, both for loading data and for the user name passed to
        // cancelInvoice.
        RequestContext context = RequestContext.get();
        // 异步作废发票
        ThreadPools.executeOnceIncludeRequestContext("invalid_bill", () -> {
            RequestContext.copyAndSet(context);
            // The filter starts from a fixed invoicecode/invoiceno condition, so that each bill's
            // code-and-number condition can be or-ed onto a single QFilter and loaded in one
            // query.
            QFilter qFilter = new QFilter("invoicecode", "=", "-1").and("invoiceno", "=", "-1");
            for (DynamicObject invalidBill : list) {
                qFilter.or(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invalidBill.getString("invoicecode"), invalidBill.getString("invoiceno")));
            }
            DynamicObject[] invoices =
                    BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), qFilter.toArray());
            // None of the bills matched an invoice, so there is nothing to cancel.
            if (invoices.length == 0) {
                return;
            }
            for (DynamicObject invoice : invoices) {
                // Each matched invoice gets the no-approval-required status and abolishtype "0",
                // and all of them are updated in one batch before any cancellation starts.
                invoice.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
                invoice.set("abolishtype", "0");
            }
            ImcSaveServiceHelper.update(invoices);
            for (DynamicObject invoice : invoices) {
                String invoiceCode = invoice.getString("invoicecode");
                String invoiceNo = invoice.getString("invoiceno");
                // The reason is looked up by invoice code followed by invoice number, the same key
                // saveReverseBillAndInvoice builds: code "123" and number "456" give "123456". A
                // missing reason becomes an empty string.
                String abolishReason = null == invoiceReasonMap.get(invoiceCode + invoiceNo) ? "" : invoiceReasonMap.get(invoiceCode + invoiceNo);
                InvoiceCancelHelper.cancelInvoice(invoice, context.getUserName(), abolishReason);
            }
        });
    }


    /**
     * 保存冲红和重开单据及其发票数据及关联数据
     *
     * @param that   that
     * @param params params
     */
    private Map<String, Object> saveDataAndRelation(AbstractFormPlugin that, String params) {
        // The order is fixed: relation records from the cache, then reverse bills, then reissue
        // bills, then occupy status. setInvoiceIsoccupy depends on part_red_bill_cache, which is
        // written while the bills are saved; "saveData" is set to "1" only after every step
        // succeeds.
        JSONObject json = JSONObject.parseObject(params);
        saveBillRelationData(that);
        Map<String, Object> result = saveReverseBillAndInvoice(that, json);
        List<Pair<String, List<DynamicObject>>> returnPair = (List) result.get("pairList");
        // Both branches of saveReverseBillAndInvoice return a mutable ArrayList, so the reissue
        // pairs can be appended here and are dispatched after the reverse pairs.
        returnPair.addAll(saveReIssueBillAndInvoice(that, json));
        setInvoiceIsoccupy(that);
        that.getPageCache().put("saveData", "1");
        return result;
    }

    /**
     * 保存冲红单据及其发票数据
     *
     * @param that that
     * @param json json
     */
    private Map<String, Object> saveReverseBillAndInvoice(AbstractFormPlugin that, JSONObject json) {
        // Collects at most one "invoice" pair and one "C" pair for this batch.
        List<Pair<String, List<DynamicObject>>> list = new ArrayList<>(4);
        String cacheStr = that.getPageCache().get("reverseBillList");
        // With no cached reverse bills it returns an empty pair list and an empty reason map, so
        // the reissue step still runs.
        if (StringUtils.isBlank(cacheStr)) {
            Map<String, Object> result = new HashMap<>(6);
            HashMap<String, String> invoiceReasonMap = new HashMap<String, String>();
            result.put("pairList", list);
            result.put("invoiceReasonMap", invoiceReasonMap);
            return result;
        }
        JSONArray cacheReverseBill = JSONObject.parseArray(cacheStr);
        JSONArray reverseBillRequestArr = json.getJSONArray("reverseBill");
        // Only the first cached bill decides whether the batch is treated as "B"; the whole batch
        // is assumed to share that source type.
        boolean isRedFlush = "B".equals(cacheReverseBill.getJSONObject(0).getString("billsourcetype"));
        String handleRedBill = that.getPageCache().get("handle_red_bill");
        // Partial red-flush adjustment runs only while handle_red_bill is unset. The adjusted
        // array is written back to the cache so that getCacheBill below reads the adjusted bills.
        if (StringUtils.isBlank(handleRedBill) && isRedFlush) {
            BillReverseCustomEvent.handlePartRedFlush(cacheReverseBill, reverseBillRequestArr);
            that.getPageCache().put("reverseBillList", cacheReverseBill.toJSONString());
        }
        DynamicObject[] reverseBillList = getCacheBill(that, "reverseBillList");
        // Values posted with the event overwrite the matching fields of the bills rebuilt from the
        // cache.
        WorkbenchReverseHelper.overrideJsonArray2Dynamic(reverseBillRequestArr, reverseBillList);
        List<DynamicObject> invoices = new ArrayList<>(reverseBillRequestArr.size());
        List<BillRelationDTO> relations = new ArrayList<>(reverseBillRequestArr.size());
        List<DynamicObject> issueInvoice = new ArrayList<>(reverseBillRequestArr.size());
        List<DynamicObject> invalidBill = new ArrayList<>(reverseBillRequestArr.size());
        List<DynamicObject> redInfos = new ArrayList<>(reverseBillRequestArr.size());
        NoSplitServiceImpl noSplit = new NoSplitServiceImpl();
        SplitRequestDTO request = getSplitRequest();
        // The request is reused for every bill; getSplitResponse adds one batch-number entry per
        // bill number to this map.
        request.setBillNoMap(new HashMap(reverseBillList.length));
        // The current user id becomes the invoicingoperator of every waiting invoice generated
        // from red info.
        long user = Long.parseLong(RequestContext.get().getUserId());
        for (DynamicObject reverseBill : reverseBillList) {
            // Bills of any source type other than "C" are checked against their red info and
            // split. "C" bills are only collected for cancellation, and only while still in a
            // not-approval status.
            if (!"C".equals(reverseBill.getString("billsourcetype"))) {
                reverseCheckRedInfo(reverseBill);
                // Bills already past the not-approval statuses are skipped here but are still
                // saved by saveBillAndInvoice below.
                if (!BillStatusEnum.notApproval.contains(reverseBill.getString("billstatus"))) {
                    continue;
                }
                SplitResponseDTO response = getSplitResponse(noSplit, request, reverseBill);
                // The kind of result is judged from the entity type of the first returned object,
                // and the whole list is treated as that kind.
                if ("sim_red_info".equals(((DynamicObject) response.getInvoices().get(0)).getDynamicObjectType().getName())) {
                    List<DynamicObject> redInfoList = response.getInvoices();
                    for (DynamicObject redInfo : redInfoList) {
                        // Each red info gets the no-approval-required status. A waiting invoice is
                        // generated and saved at once only when it has an info code, while every
                        // red info is saved later through saveRedInfo.
                        redInfo.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
                        // 红字信息表编号为空不生成即开发票
                        if (StringUtils.isNotBlank(redInfo.getString("infocode"))) {
                            DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo, true);
                            waitInvoice.set("invoicingoperator", user);
                            issueInvoice.add(waitInvoice);
                            ImcSaveServiceHelper.save(waitInvoice);
                        }
                    }
                    redInfos.addAll(redInfoList);
                } else {
                    invoices.addAll(response.getInvoices());
                    issueInvoice.addAll(response.getInvoices());
                }

                // For "B" bills, in either case, the red remark built from the blue invoice is
                // stripped from the remark before the bill is saved.
                if ("B".equalsIgnoreCase(reverseBill.getString("billsourcetype"))) {
                    clearRedBillRedMark(reverseBill);
                }
                relations.addAll(response.getRelations());
                IssueInvoiceControlHelper.setOriginalAllConfirmed(reverseBill);
            } else {
                if (BillStatusEnum.notApproval.contains(reverseBill.getString("billstatus"))) {
                    invalidBill.add(reverseBill);
                }
            }
        }
        // All bills are saved, including the skipped ones. This call also fills in blank source
        // bill numbers on the relations, which is why saveBillInvRelation runs after it.
        saveBillAndInvoice(reverseBillList, relations, invoices, redInfos);

        // A reason entry is written for every bill, not only "C" ones, keyed by code then number;
        // submitInvoice2Cancel reads these entries back.
        HashMap<String, String> invoiceReasonMap = new HashMap<String, String>();
        for (DynamicObject bill : reverseBillList) {
            invoiceReasonMap.put(bill.getString("invoicecode") + bill.getString("invoiceno"),
                    bill.getString("abolishreason"));
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("invoiceReasonMap", invoiceReasonMap);

        saveBillInvRelation(relations);
        // Appends this batch's ids to billIds and, for "B" batches, records the per-item amounts
        // that setInvoiceIsoccupy adds back later.
        setCacheData(that, reverseBillList);
        // The "invoice" pair is added before the "C" pair, so issuing is submitted before
        // cancellation.
        if (!CollectionUtils.isEmpty(issueInvoice)) {
            list.add(Pair.of("invoice", issueInvoice));
        }
        if (!CollectionUtils.isEmpty(invalidBill)) {
            list.add(Pair.of("C", invalidBill));
        }
        result.put("pairList", list);
        return result;
    }

    /**
     * 清除冲红单据备注中的红字标识
     *
     * @param reverseBill reverseBill
     */
    private void clearRedBillRedMark(DynamicObject reverseBill) {
        // 蓝票发票代码和发票号码
        String blueInvoiceCode = reverseBill.getString("blueinvoicecode");
        // Both the blue code and the blue number are needed to rebuild the template; if either is
        // blank the remark is left untouched.
        String blueInvoiceNo = reverseBill.getString("blueinvoiceno");
        if (StringUtils.isBlank(blueInvoiceCode) || StringUtils.isBlank(blueInvoiceNo)) {
            return;
        }
        String invoiceRemark = reverseBill.getString("invoiceremark");
        // A null remark is treated as empty, so the replace below cannot fail on null.
        String remark = invoiceRemark == null ? "" : invoiceRemark;
        // 冲红备注模板
        String redRemark = RemarkTemplateHelper.getRedInvoiceRemarkTemplate(blueInvoiceCode, blueInvoiceNo);
        // Every occurrence of the template text is removed: a remark made of the template followed
        // by " extra" becomes " extra".
        String oldRemark = remark.replace(redRemark, "");
        reverseBill.set("invoiceremark", oldRemark);
    }

    /**
     * 保存单据及发票数据
     *
     * @param billArr   billArr
     * @param relations relations
     * @param invoices  invoices
     * @param redInfos  redInfos
     */
    private void saveBillAndInvoice(DynamicObject[] billArr, List<BillRelationDTO> relations, List<DynamicObject> invoices, List<DynamicObject> redInfos) {
        // Runs the platform "save" operation on the bills; on failure it throws with the collected
        // operation errors, and the caller then rolls back the transaction.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_original_bill", billArr, null);
        if (!operationResult.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("保存开票申请单失败：%s", "BillReverseReIssueCustomEvent_8", "imc-sim-service", new Object[0]),
                    OperationConstant.getErrorMsg(operationResult)));
        }
        if (!CollectionUtils.isEmpty(invoices)) {
            ImcSaveServiceHelper.save(invoices);
        }
        if (!CollectionUtils.isEmpty(redInfos)) {
            this.saveRedInfo(redInfos);
        }
        // Maps each bill's primary key to its bill number; Collectors.toMap throws if two bills
        // share a key.
        Map<Object, String> billIdNoMap = Stream.of(billArr).collect(Collectors.toMap(DataEntityBase::getPkValue, bill -> bill.getString("billno")));
        // Only relations whose source bill number is still blank are filled, and only when the
        // source id matches one of these bills.
        for (BillRelationDTO relation : relations) {
            if (StringUtils.isNotBlank(relation.getsBillNo())) {
                continue;
            }
            String billNo = billIdNoMap.get(relation.getsBillId());
            if (StringUtils.isNotBlank(billNo)) {
                relation.setsBillNo(billNo);
            }
        }
    }

    /**
     * With an info code, the red info must exist in the bill's org, must have status "3" and must
     * not have infosource "5" or "6". No original bill may already carry that code, and the red
     * info's applicant is then copied onto the bill.
     */
    private void reverseCheckRedInfo(DynamicObject reverseBill) {
        String infoCode = reverseBill.getString("infocode");
        if (StringUtils.isNotBlank(infoCode)) {
            QFilter qFilter = new QFilter("infocode", "=", infoCode).and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(reverseBill.get("orgid")));
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", String.join(",", "status", "infosource", "applicant"), qFilter.toArray());
            if (redInfo == null) {
                throw new MsgException(ResManager.loadKDString("红字信息表不存在", "BillReverseReIssueCustomEvent_3", "imc-sim-service", new Object[0]));
            }
            if (!"3".equals(redInfo.getString("status"))) {
                throw new MsgException(ResManager.loadKDString("红字信息表状态为非审核通过，不允许开票", "BillReverseReIssueCustomEvent_4", "imc-sim-service", new Object[0]));
            }
            if ("5".equals(redInfo.getString("infosource")) || "6".equals(redInfo.getString("infosource"))) {
                throw new MsgException(String.format(ResManager.loadKDString("红字信息表[%s]已关联单据，不允许提交开票", "BillReverseReIssueCustomEvent_5", "imc-sim-service", new Object[0]), infoCode));
            }
            // This second lookup filters on the info code alone, without the org, so a bill in any
            // org that holds the code blocks the submit.
            qFilter = new QFilter("infocode", "=", infoCode);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", String.join(",", "billno"), qFilter.toArray());
            if (bill != null) {
                throw new MsgException(String.format(ResManager.loadKDString("红字信息表[%1$s]已被单据选中，单据编号[%2$s]，不允许提交开票", "BillReverseReIssueCustomEvent_6", "imc-sim-service", new Object[0]), infoCode, bill.getString("billno")));
            }
            reverseBill.set("applicant", redInfo.getString("applicant"));
        } else {
            // Without an info code, only a blank applicant or the seller applicant code is
            // accepted; any other applicant makes the code required.
            String applicant = reverseBill.getString("applicant");
            if (StringUtils.isNotBlank(applicant) && !RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
                throw new MsgException(ResManager.loadKDString("购方申请红字信息表编号必填", "BillReverseReIssueCustomEvent_7", "imc-sim-service", new Object[0]));
            }
        }
    }

    private List<Pair<String, List<DynamicObject>>> saveReIssueBillAndInvoice(AbstractFormPlugin that, JSONObject json) {
        List<Pair<String, List<DynamicObject>>> list = new ArrayList<>(4);
        String cacheStr = that.getPageCache().get("reIssueBillList");
        // No cached reissue bills means no pairs and nothing is saved.
        if (StringUtils.isBlank(cacheStr)) {
            return list;
        }
        JSONArray reIssueBillRequestArr = json.getJSONArray("reIssueBill");
        List<DynamicObject> invoices = new ArrayList(reIssueBillRequestArr.size());
        List<DynamicObject> issueInvoice = new ArrayList(reIssueBillRequestArr.size());
        List<BillRelationDTO> relations = new ArrayList(reIssueBillRequestArr.size());
        List<DynamicObject> redInfos = new ArrayList<>(reIssueBillRequestArr.size());
        DynamicObject[] reIssueBillList = getCacheBill(that, "reIssueBillList");
        NoSplitServiceImpl noSplit = new NoSplitServiceImpl();
        SplitRequestDTO request = getSplitRequest();
        request.setBillNoMap(new HashMap<>(reIssueBillList.length));
        WorkbenchReverseHelper.overrideJsonArray2Dynamic(reIssueBillRequestArr, reIssueBillList);
        for (DynamicObject reIssueBill : reIssueBillList) {
            // Bills past the not-approval statuses only get confirmstate "0" and are saved without
            // splitting.
            if (!BillStatusEnum.notApproval.contains(reIssueBill.getString("billstatus"))) {
                reIssueBill.set("confirmstate", "0");
            } else {
                // The request is shared across bills, so a non-red-info bill resets the rule code
                // to a fresh request's default; otherwise a "D" set for an earlier bill would
                // carry over.
                if (BillHelper.isRedInfo(reIssueBill)) {
                    request.setRuleCode("D");
                } else {
                    request.setRuleCode(getSplitRequest().getRuleCode());
                }
                SplitResponseDTO response = getSplitResponse(noSplit, request, reIssueBill);
                if ("sim_red_info".equals(((DynamicObject) response.getInvoices().get(0)).getDynamicObjectType().getName())) {
                    List<DynamicObject> redInfoList = response.getInvoices();
                    for (DynamicObject redInfo : redInfoList) {
                        // A waiting invoice in temp-save status is generated and saved for every
                        // red info, but only those with an info code are queued for issuing.
                        DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo, true);
                        waitInvoice.set("issuebillstatus", BillStatusEnum.TEMP_SAVE.getCode());
                        // 红字信息表编号为空不生成即开发票
                        if (StringUtils.isNotBlank(redInfo.getString("infocode"))) {
                            issueInvoice.add(waitInvoice);
                        }
                        ImcSaveServiceHelper.save(waitInvoice);
                    }
                    redInfos.addAll(redInfoList);
                } else {
                    for (DynamicObject invoice : response.getInvoices()) {
                        // Reissued invoices are marked temp-save before they are saved.
                        invoice.set("issuebillstatus", BillStatusEnum.TEMP_SAVE.getCode());
                    }
                    invoices.addAll(response.getInvoices());
                    issueInvoice.addAll(response.getInvoices());
                }
                relations.addAll(response.getRelations());
                IssueInvoiceControlHelper.setOriginalAllConfirmed(reIssueBill);
            }
        }
        saveBillAndInvoice(reIssueBillList, relations, invoices, redInfos);
        // Reissued invoices are queued for issuing only when the form was opened with operateKey
        // "bill_reopen".
        if (!CollectionUtils.isEmpty(issueInvoice) && isOnlyReOpen(that)) {
            list.add(Pair.of("invoice", issueInvoice));
        }
        saveBillInvRelation(relations);
        setCacheData(that, reIssueBillList);
        return list;
    }

    /**
     * Red info records are inserted or updated depending on whether their primary key already
     * exists in sim_red_info, checked one record at a time.
     */
    private void saveRedInfo(List<DynamicObject> redInfos) {
        List<DynamicObject> saveList = new ArrayList<>(redInfos.size());
        List<DynamicObject> updateList = new ArrayList<>(redInfos.size());
        for (DynamicObject redInfo : redInfos) {
            if (QueryServiceHelper.exists("sim_red_info", redInfo.getPkValue())) {
                updateList.add(redInfo);
            } else {
                saveList.add(redInfo);
            }
        }
        if (!CollectionUtils.isEmpty(saveList)) {
            ImcSaveServiceHelper.save(saveList);
        }
        if (!CollectionUtils.isEmpty(updateList)) {
            ImcSaveServiceHelper.update(updateList);
        }
    }

    private void setCacheData(AbstractFormPlugin that, DynamicObject[] billList) {
        // billIds accumulates across calls: the reverse and reissue steps each append their bill
        // ids to the list already cached.
        String billIdStr = that.getPageCache().get("billIds");
        List<Long> billIdList = new ArrayList<>(billList.length);
        if (StringUtils.isNotBlank(billIdStr)) {
            billIdList = JSONObject.parseArray(billIdStr, Long.class);
        }
        billIdList.addAll(Stream.of(billList).map(bill -> bill.getLong("id")).collect(Collectors.toList()));
        that.getPageCache().put("billIds", JSONObject.toJSONString(billIdList));

        // Reads the first bill, so it expects a non-empty array. Only a batch whose first bill is
        // "B" writes the partial red-flush map, and a later "B" batch replaces the earlier map.
        boolean isRedFlush = "B".equals(billList[0].getString("billsourcetype"));
        if (isRedFlush) {
            Map<String, Map<String, String>> partRedFlushMap = new HashMap<>(billList.length);
            for (DynamicObject bill : billList) {
                String blueInvoiceCode = bill.getString("blueinvoicecode");
                String blueInvoiceNo = bill.getString("blueinvoiceno");
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                Map<String, String> itemMap = new HashMap<>(items.size());
                for (DynamicObject item : items) {
                    // Amount and tax are rounded to two places with HALF_UP and stored as
                    // "amount_tax" under the blue invoice item id; amount 10.005 and tax 1.3
                    // become "10.01_1.30".
                    String amountStr = item.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).toString();
                    String taxStr = item.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP).toString();
                    itemMap.put(String.valueOf(item.getLong("blueinvoiceitemid")), amountStr + '_' + taxStr);
                }
                // The outer key is the blue code, the literal "blueinvoicecode" and the blue
                // number, the same key setInvoiceIsoccupy builds from the invoice's own code and
                // number.
                partRedFlushMap.put(blueInvoiceCode + "blueinvoicecode" + blueInvoiceNo, itemMap);
            }
            that.getPageCache().put("part_red_bill_cache", SerializationUtils.toJsonString(partRedFlushMap));
        }
    }

    /**
     * The bill's remaining amounts are adjusted before splitting, and each bill number gets a
     * batch number of the form "200_" plus a fresh batch number plus "_0001".
     */
    private SplitResponseDTO getSplitResponse(NoSplitServiceImpl noSplit, SplitRequestDTO request, DynamicObject bill) {
        setSplitBillRemainValidAmount(bill);
        request.setBill(bill);
        request.getBillNoMap().put(bill.getString("billno"), "200_" + UUID.getBatchNumber() + "_0001");
        return noSplit.split(request);
    }

    private void setSplitBillRemainValidAmount(DynamicObject bill) {
        // When hsbz is not "1", each item's remaining tax is added into its remaining amount, so
        // 100 plus 13 gives 113; when it is "1" the amount is unchanged.
        boolean isTax = "1".equals(bill.getString("hsbz"));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").add(isTax ? BigDecimal.ZERO : item.getBigDecimal("remainvalidtax")));
        }
    }

    /**
     * Expects the cache entry to be present; both callers check for a blank value before calling
     * this.
     */
    private DynamicObject[] getCacheBill(AbstractFormPlugin that, String cacheKey) {
        String cacheStr = (String) that.getPageCache().get(cacheKey);
        JSONArray cacheArr = JSONObject.parseArray(cacheStr);
        return WorkbenchReverseHelper.getDynamicObjectListFromJSONArray(cacheArr, "sim_original_bill");
    }


    private void setInvoiceIsoccupy(AbstractFormPlugin that) {
        // In the "bill_reopen" case no blue invoice occupy state is changed.
        if (isOnlyReOpen(that)) {
            return;
        }
        // Each element of invoicePairList is a JSON object whose values are invoice ids, and all
        // of those values are collected into one id set.
        JSONArray pairArr = (JSONArray) that.getView().getFormShowParameter().getCustomParam("invoicePairList");
        Set<Object> invoiceId = new HashSet<>(pairArr.size());
        for (int i = 0; i < pairArr.size(); i++) {
            JSONObject pair = pairArr.getJSONObject(i);
            invoiceId.addAll(pair.values());
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "occupystatus", "invoicecode", "invoiceno", "itemremainredamount", "itemremainredtax"),
                new QFilter("id", "in", invoiceId).toArray());

        // 获取部分冲红蓝票的金额
        String partRedBillCache = that.getPageCache().get("part_red_bill_cache");
        // Without a cached partial red-flush map, every loaded invoice falls into the
        // fully-occupied branch below.
        Map<String, Map<String, String>> partRedFlushMap = new HashMap<>(invoices.length);
        if (StringUtils.isNotBlank(partRedBillCache)) {
            partRedFlushMap = SerializationUtils.fromJsonString(partRedBillCache, Map.class);
        }

        for (DynamicObject invoice : invoices) {
            Map<String, String> itemMap = partRedFlushMap.get(invoice.getString("invoicecode") + "blueinvoicecode" + invoice.getString("invoiceno"));
            // An invoice with no partial entry is marked occupied outright.
            if (CollectionUtils.isEmpty(itemMap)) {
                invoice.set("occupystatus", "1");
            } else {
                DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
                // If every item's remaining red amount is already zero, the invoice is marked
                // occupied without adding anything back.
                if (items.stream().allMatch(item -> item.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) == 0)) {
                    invoice.set("occupystatus", "1");
                } else {
                    for (DynamicObject item : items) {
                        // Cached amounts are matched by invoice item id, the blueinvoiceitemid
                        // recorded in setCacheData; items without an entry are left alone.
                        String amountTaxStr = itemMap.get(String.valueOf(item.getLong("id")));
                        if (StringUtils.isBlank(amountTaxStr)) {
                            continue;
                        }
                        String[] amountTax = amountTaxStr.split("_");
                        BigDecimal amount = new BigDecimal(amountTax[0]);
                        BigDecimal tax = new BigDecimal(amountTax[1]);
                        // Amount and tax are added back only when the cached amount is non-zero.
                        // An item with a remaining amount of 0 and a cached "30.00_3.90" ends with
                        // 30.00 and 3.90, so the invoice is not marked occupied.
                        if (!MathUtils.isNullOrZero(amount)) {
                            item.set("itemremainredamount", item.getBigDecimal("itemremainredamount").add(amount));
                            item.set("itemremainredtax", item.getBigDecimal("itemremainredtax").add(tax));
                        }
                    }
                    // Occupied only if every item is still null or zero after the additions;
                    // otherwise occupystatus keeps its loaded value.
                    if (items.stream().allMatch(item -> MathUtils.isNullOrZero(item.getBigDecimal("itemremainredamount")))) {
                        invoice.set("occupystatus", "1");
                    }
                }
            }
        }
        ImcSaveServiceHelper.update(invoices);
    }

    private boolean isOnlyReOpen(AbstractFormPlugin that) {
        // Reads the operateKey custom parameter of the form and compares it null-safely.
        String operateKey = (String) that.getView().getFormShowParameter().getCustomParam("operateKey");
        return StringUtils.equals("bill_reopen", operateKey);
    }

    /**
     * 保存开票单据关系
     *
     * @param that that
     */
    private void saveBillRelationData(AbstractFormPlugin that) {
        // Converts each cached relation DTO into a new sim_bill_relation record, and saves the
        // list even when it is empty.
        List<ReverseBillRelationDTO> reverseBillRelationDTOS = getReverseBillRelation(that);
        List<DynamicObject> reverseBillRelationList = new ArrayList<>(reverseBillRelationDTOS.size());
        for (ReverseBillRelationDTO reverseBillRelationDTO : reverseBillRelationDTOS) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_relation");
            DynamicObjectUtil.bean2DynamicObject(reverseBillRelationDTO, relation);
            reverseBillRelationList.add(relation);
        }
        ImcSaveServiceHelper.save(reverseBillRelationList);
    }

    /**
     * 保存开票单据发票关系
     *
     * @param relations relations
     */
    private void saveBillInvRelation(List<BillRelationDTO> relations) {
        // Returns early when there are no relations, so no empty save is issued.
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        List<DynamicObject> relationList = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationList.add(relationObj);
        }
        ImcSaveServiceHelper.save(relationList);
    }

    /**
     * @return 获取逆向单据关系缓存数据
     * @Param that
     */
    private List<ReverseBillRelationDTO> getReverseBillRelation(AbstractFormPlugin that) {
        // Concatenates the three cached relation lists in a fixed order: bill to reverse, reverse
        // to reissue, bill to reissue.
        List<ReverseBillRelationDTO> reverseBillrelations = new ArrayList<>(100);
        reverseBillrelations.addAll(getBillRelation(that, "billReverseBillRelation"));
        reverseBillrelations.addAll(getBillRelation(that, "reverseBillReIssueBillRelation"));
        reverseBillrelations.addAll(getBillRelation(that, "billReIssueBillRelation"));
        return reverseBillrelations;
    }

    private List<ReverseBillRelationDTO> getBillRelation(AbstractFormPlugin that, String cacheKey) {
        String cacheStr = that.getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(cacheStr)) {
            return JSONObject.parseArray(cacheStr, ReverseBillRelationDTO.class);
        }
        // A missing or blank cache entry yields an immutable empty list, which addAll accepts.
        return Collections.emptyList();
    }

    /**
     * Each call builds a new request with limit amounts created as LimitAmountsDTO(true); the
     * reissue step also calls it just to read the default rule code.
     */
    private SplitRequestDTO getSplitRequest() {
        SplitRequestDTO splitRequestDTO = new SplitRequestDTO();
        LimitAmountsDTO limitAmount = new LimitAmountsDTO(true);
        splitRequestDTO.setLimitAmounts(limitAmount);
        return splitRequestDTO;
    }
}
