/*
 * Turns original bills into invoice records. The main issueInvoice locks the bills, merges them,
 * and drops any bill whose merge gives a negative total. It then splits each merged bill into
 * ordinary invoices, red-info rows or red-confirm records, and spreads tax deviations onto the
 * bill relations. One new transaction writes back the originals and saves relations and invoices;
 * on auto issue the invoices then go to MQ and external systems are called back. The other
 * issueInvoice overloads group bills by jqbh and run the main flow per group. The remaining static
 * helpers save relation rows, find bills sharing a serial number, and write issued amounts,
 * deviations and confirm state back to original bills.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillSpecialGoodsRemarkCheckHelper;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no fields, so calls share no state; every method except checkSpecialTypeRemark is static.
 */
public class IssueInvoiceControlHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceControlHelper.class);

    /**
     * Checks item rows against the remark field on the form. Each JSON item takes its code from
     * "spbm", else from "goodscode", and items with neither are skipped. The first ErrorMsgDTO
     * returned by the check ends the scan. Null means the array was blank or empty, or that no row
     * failed.
     */
    public ErrorMsgDTO checkSpecialTypeRemark(IFormView view, String itemJsonArray) {
        if (StringUtils.isBlank(itemJsonArray)) {
            return null;
        }
        JSONArray itemJSONArray = JSON.parseArray(itemJsonArray);
        if (CollectionUtils.isEmpty(itemJSONArray)) {
            return null;
        }
        for (int i = 0; i < itemJSONArray.size(); i++) {
            JSONObject itemObj = itemJSONArray.getJSONObject(i);
            String goodCode = itemObj.getString("spbm");
            if (StringUtils.isBlank(goodCode)) {
                goodCode = itemObj.getString("goodscode");
            }
            if (StringUtils.isBlank(goodCode)) {
                continue;
            }
            // Rows are numbered from 1, so the third item is reported as row 3; a null remark is
            // passed as an empty string.
            ErrorMsgDTO errorMsgDTO = BillSpecialGoodsRemarkCheckHelper.checkSpecialGoodCodeRemark(i + 1, goodCode, view.getModel().getValue("remark") == null ? "" : String.valueOf(view.getModel().getValue("remark")));
            if (errorMsgDTO != null) {
                return errorMsgDTO;
            }
        }
        return null;
    }

    /**
     * 开票
     * @param bills 单据
     * @param deviceNo 设备号
     * @param terminalNo 终端号
     * @param account 账户
     * @param autoInvoice 自动开票
     * @param isMergeBill 分组开票
     * @param isMergeBillDetail 合并明细
     * @return 拆分成功单据、失败信息及发票列表
     */
    public static Map<String, Object> issueInvoice(DynamicObject[] bills, String deviceNo, String terminalNo, String account, Integer autoInvoice, boolean isMergeBill, boolean isMergeBillDetail) {
        // Once the flow completes, the returned map carries the keys splitSuccessBill, failedInfo
        // and invoiceList. failedInfo is keyed by bill number for merge failures but by original
        // bill id, as text, for split failures.
        Map<String, Object> resultMap = Maps.newHashMap();

        List<DynamicObject> invoiceList = Lists.newArrayList();
        List<DynamicObject> redInfoList = Lists.newArrayList();
        List<DynamicObject> redConfirmList = Lists.newArrayList();
        //存储单据开票失败的信息
        Map<String, String> failedInfo = Maps.newHashMap();

        // Bill numbers come from the full input array, so the lock and the unlock in the outer
        // finally cover the same numbers even after failed bills are filtered out of bills.
        List<String> billNos = Arrays.stream(bills).map(b -> b.getString("billno")).collect(Collectors.toList());
        //传入终端号时覆盖单据上的终端号
        if (!StringUtils.isEmpty(terminalNo)) {
            // A non-empty terminal number overwrites terminalno on every bill in memory before
            // merging.
            Arrays.stream(bills).forEach(b -> b.set("terminalno", terminalNo));
        }
        LOGGER.info(String.format("IssueInvoiceHelper issueInvoice billNos:%s", SerializationUtils.toJsonString(billNos)));
        // The lock and the unlock both use only the org of the first bill.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"));
        try {
            // The lock is taken inside the try, so the finally at the end runs on every exit,
            // including the KDBizException rethrown from the transaction block.
            BillOperationLockUtil.getBillsLock(billNos, false, orgId);
            if (bills.length <= 0) {
                throw new KDBizException(new ErrorCode("50001", ResManager.loadKDString("提交单据不存在", "IssueInvoiceControlHelper_0", "imc-sim-service", new Object[0])));
            }

            // 合并
            MergeRequestDTO billRequest = new MergeRequestDTO.Builder().mergeBill(isMergeBill).mergeBillDetail(isMergeBillDetail).setJqbh(deviceNo).bills(bills).build();
            // The merge response supplies the merged bills and the relations from each original
            // bill to its merged bill (source number and id, target id). It also supplies the
            // bill-number map later handed to the splitter.
            MergeResponseDTO mergeResponseDTO = new BillMergeHelper().mergeBill(billRequest);
            //返回合并信息中是否有部分明细合并成负数单
            Map<String, String> errorMap = checkMerge(bills, mergeResponseDTO);
            LOGGER.info(String.format("issueInvoice errorMap:%s", SerializationUtils.toJsonString(errorMap)));
            // Each message is built as "<billno>:<text>", so the part before the first colon
            // recovers the number; "B001:merge failed" gives "B001". An empty message, which
            // checkMerge can store for a -1 bill of another invoice type, gives a blank number, so
            // that bill is neither removed nor reported.
            for (String message : errorMap.values()) {
                String billNo = message.split(":")[0];
                //合并失败的单号从集合中剔除
                bills = Arrays.stream(bills).filter(o -> !o.getString("billno").equals(billNo)).toArray(DynamicObject[]::new);
                if (StringUtils.isNotBlank(billNo)) {
                    failedInfo.put(billNo, message);
                    LOGGER.info(String.format("issueInvoice mergeResponseDTO.getRelations:%s,billNo:%s", SerializationUtils.toJsonString(mergeResponseDTO.getRelations()), billNo));
                    // Relations whose source bill is the failed one are dropped, so the bill
                    // cannot be counted as split later.
                    mergeResponseDTO.getRelations().removeIf(relation -> relation.getsBillNo().equals(billNo));
                    LOGGER.info(String.format("issueInvoice mergeResponseDTO.getBills:%s,billNo:%s", SerializationUtils.toJsonString(mergeResponseDTO.getBills()), billNo));
                    // Merged bills are matched with contains because their billno joins source
                    // numbers with commas, so a merged "B001,B002" is dropped when B001 fails.
                    mergeResponseDTO.getBills().removeIf(mergeBill -> mergeBill.getString("billno").contains(billNo));
                }
            }

            //调用拆分逻辑
            Map<Long, List<BillRelationDTO>> mergeRelationMap = mergeResponseDTO.getRelations().stream().collect(Collectors.groupingBy(BillRelationDTO::gettBillId));
            // Split failures below remove entries through an iterator over this list.
            List<DynamicObject> billList = mergeResponseDTO.getBills();
            LOGGER.info(String.format("issueInvoice merge success billList:%s", SerializationUtils.toJsonString(billList)));
            List<DynamicObject> splitSuccessBill = Lists.newArrayList();

            // billRelations gathers the original-to-merged relations of merged bills that split
            // without error; invoiceRelationList gathers the merged-to-invoice relations the
            // splitter returns.
            List<BillRelationDTO> billRelations = Lists.newArrayList();
            List<BillRelationDTO> invoiceRelationList = Lists.newArrayList();
            // One request object is reused for every merged bill, so each pass resets the rule to
            // null before an optional custom rule is set.
            SplitRequestDTO splitRequest = new SplitRequestDTO();
            Iterator<DynamicObject> iterator = billList.iterator();
            // Rules are cached by org id joined with the rule code, e.g. org 100 and code R1 give
            // the key "100R1", so a rule found once is not fetched again.
            Map<String, DynamicObject> ruleMap = new HashMap<>(10);
            while (iterator.hasNext()) {
                DynamicObject bill = iterator.next();
                try {
                    splitRequest.setBill(bill);
                    splitRequest.setRuleObj(null);
                    splitRequest.setBillNoMap(mergeResponseDTO.getBillNoMap());
                    // 先找自定义规则
                    String ruleCode = bill.getString("splitrule");
                    // Only a non-blank code outside the default rule set loads a rule object; a
                    // default code leaves the rule null.
                    if (StringUtils.isNotBlank(ruleCode) && !SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode)) {
                        DynamicObject rule = ruleMap.get(orgId + ruleCode);
                        if (rule == null) {
                            rule = SplitRuleHelper.getRuleByCode(orgId, ruleCode);
                        }
                        ruleMap.put(orgId + ruleCode, rule);
                        splitRequest.setRuleObj(rule);
                    }

                    // A non-blank deviceNo argument overrides the bill's own jqbh for splitting.
                    SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequest, StringUtils.isBlank(deviceNo) ? bill.getString("jqbh") : deviceNo);

                    invoiceRelationList.addAll(splitResponseDTO.getRelations());

                    // Split output is routed by bill kind. Red-info bills feed redInfoList,
                    // all-electronic red-confirm bills feed redConfirmList, and every other bill
                    // becomes ordinary invoices.
                    if (BillHelper.isRedInfo(bill)) {
                        redInfoList.addAll(splitResponseDTO.getInvoices());
                    } else if (BillHelper.isAllERedConfirm(bill)) {
                        //处理账户
                        if (!OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(account)) {
                            // Reached only when the account differs from the BILL_PUSH code. The
                            // overload that passes BILL_PUSH leaves each invoice's account as the
                            // splitter produced it, while the overload that passes an empty string
                            // sets account to "".
                            for (DynamicObject invoice : splitResponseDTO.getInvoices()) {
                                invoice.set("account", account);
                            }
                        }
                        redConfirmList.addAll(splitResponseDTO.getInvoices());
                    } else {
                        List<DynamicObject> invoices = splitResponseDTO.getInvoices();
                        for (DynamicObject invoice : invoices) {
                            //处理账户
                            if (!OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(account)) {
                                invoice.set("account", account);
                            }
                            //是否合并打印标志
                            if (StringUtils.isNotBlank(bill.getString("mergelable"))) {
                                // Any non-blank mergelable on the merged bill sets every invoice
                                // split from it to "1".
                                invoice.set("mergelable", "1");
                            }
                        }
                        invoiceList.addAll(splitResponseDTO.getInvoices());
                    }
                    // Added only after the whole split succeeded, and successBillIds below is
                    // derived from these relations, so a bill counts as successful only through
                    // this line.
                    billRelations.addAll(mergeRelationMap.get(bill.getLong("id")));
                } catch (Exception e) {
                    // On any exception the merged bill is removed from billList, and each original
                    // bill id that fed it gets the exception message in failedInfo. Processing
                    // then goes on with the next merged bill.
                    iterator.remove();
                    Set<Long> failBillIds = mergeRelationMap.get(bill.getLong("id")).stream().collect(Collectors.groupingBy(BillRelationDTO::getsBillId)).keySet();
                    for (Long failBillId: failBillIds) {
                        failedInfo.put(failBillId.toString(), e.getMessage());
                    }
                    LOGGER.error("IssueInvoiceHelper issueInvoice invoke", e);
                }
            }
            //计算出成功拆分单据集合
            Set<Long> successBillIds = billRelations.stream().collect(Collectors.groupingBy(BillRelationDTO::getsBillId)).keySet();
            // Kept in input order and drawn from bills, which already excludes merge failures.
            List<DynamicObject> origSuccessBills = Arrays.stream(bills).filter(bill -> successBillIds.contains(bill.getLong("id"))).collect(Collectors.toList());

            //将合并及拆分产生的税额偏差分摊到单据关联关系上
            doOriginalTaxDeviation(mergeResponseDTO.getBills(), billRelations, invoiceRelationList);

            // doOriginalTaxDeviation has just adjusted tax and amount on the billRelations objects
            // in place, so mergeRelation receives the adjusted values. The result links original
            // bill items to invoices and drives the write-back, the saving and the reload below.
            List<BillRelationDTO> invRelation = BillInvoiceRelationHelper.mergeRelation(billRelations, invoiceRelationList);

            // Every write from here to the catch joins one new transaction. Any Throwable marks it
            // for rollback and is rethrown as KDBizException with code 5003, and close in finally
            // ends the transaction either way.
            TXHandle tx = TX.requiresNew();
            try {
                //根据单据回填发票信息
                BillProcessTabUtil.fillInvoiceInfoFromBill(bills, invRelation, invoiceList);

                //回写原始单明细偏差（已开金额）
                setOriginalBillByInvRelation(origSuccessBills, invRelation);

                // The saved relation entities are kept because the red-confirm step below builds
                // its data from them.
                List<DynamicObject> invRelationDOList = saveInvRelation(invRelation);

                //保存发票
                if (CollectionUtils.isNotEmpty(invoiceList)) {
                    // 处理发票列表标记
                    InvoiceUtils.dealInvoicesListMark(new HashMap<>(), invoiceList);
                    // Ordinary invoices are saved after their list marks are set; red-info rows
                    // and waiting invoices are saved separately below.
                    ImcSaveServiceHelper.save(invoiceList);
                }
                //保存全电红字信息表
                if (CollectionUtils.isNotEmpty(redInfoList)) {
                    // Red-info rows go through the platform save operation, and a failed result
                    // throws, so the whole transaction rolls back.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_info", redInfoList.toArray(new DynamicObject[0]), OperateOption.create());

                    if (!operationResult.isSuccess()) {
                        throw new KDBizException(operationResult.getMessage());
                    }
                    for (DynamicObject redInfo : redInfoList) {
                        //状态为3时生成待开发票
                        if ("3".equals(redInfo.get("status"))) {
                            // Each waiting invoice is also appended to invoiceList, so it is
                            // returned to the caller and, on auto issue, sent to MQ.
                            DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo);
                            ImcSaveServiceHelper.save(waitInvoice);
                            invoiceList.add(waitInvoice);
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(redConfirmList)) {
                    for (DynamicObject invoiceDO : redConfirmList) {
                        // Builds a red-confirm bill from the saved relation entities and this
                        // split record, then a waiting invoice from it. Its buyer type, review
                        // status and batch are overwritten before saving.
                        DynamicObject redConfirmBill = BillProcessTabUtil.warpRedAllEInvoiceData(invRelationDOList, invoiceDO);
                        DynamicObject waitInvoice = RedConfirmBillHelper.createWaitInvoice(redConfirmBill);
                        waitInvoice.set("buyertype", "4");//抬头类型
                        waitInvoice.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode()); // 不需审核
                        waitInvoice.set("batchbelong", invoiceDO.getString("batchbelong")); // 沿用原发票的批次
                        ImcSaveServiceHelper.save(waitInvoice);
                        invoiceList.add(waitInvoice);
                    }
                }
                LOGGER.info(String.format("issueInvoice origSuccessBills:%s", SerializationUtils.toJsonString(origSuccessBills)));
                // Reloads every target invoice of invRelation by id, with only the mergelable
                // field, for the quantity-balance step.
                DynamicObject[] invoices = getAllInvoices(invRelation);
                //取数不平处理
                ItemMerge2OneHelper.dealOriginalBillNumDifference(invoices);
            } catch (Throwable e) {
                tx.markRollback();
                LOGGER.error(e);
                throw new KDBizException(new ErrorCode("5003", e.getMessage()));
            } finally {
                tx.close();
            }
            // 自动开票时把发票提交MQ
            if (autoInvoice == 1 && CollectionUtils.isNotEmpty(invoiceList)) {
                if (CollectionUtils.isEmpty(invoiceList)) {
                    return resultMap;
                }
                LOGGER.info(String.format("submitInvoice2MQ invoiceList:%s", SerializationUtils.toJsonString(invoiceList)));
                // Runs after the transaction is closed, so MQ receives only invoices whose save
                // committed; the external callback follows.
                IssueInvoiceMqHelper.submitInvoice2MQ(invoiceList.toArray(new DynamicObject[0]));
                //回调第三方业务系统
                callBackThirdApiSystem(invoiceList);
            }

            resultMap.put("splitSuccessBill", splitSuccessBill);
            resultMap.put("failedInfo", failedInfo);
            resultMap.put("invoiceList", invoiceList);
            return resultMap;
        } finally {
            // Unlocks by the org id as text and the full original number list, whether the flow
            // returned or threw.
            BillOperationLockUtil.unOperationLook(String.valueOf(orgId), billNos);
        }
    }
    /**
     * 根据系统来源回调外部系统更新开票状态
     * @param invoiceList
     */
    private static void callBackThirdApiSystem(List<DynamicObject> invoiceList) {

        // Reads the first invoice to learn whether the entity has a textfield1 field at all;
        // without it nothing is called back. Any exception is logged and swallowed, so a callback
        // failure never undoes the issuing, which has already committed.
        try {
            boolean hasField = DynamicObjectUtil.checkDynamicObjectHasField(invoiceList.get(0), "textfield1");
            if (!hasField) {
                return;
            }
            for (DynamicObject dynamicObject : invoiceList) {
                String systemSource = dynamicObject.getString("systemsource");
                // 单据中心来源的发票按系统编码回调
                if ("BILL_CENTER".equals(systemSource)) {
                    // Only invoices whose source is BILL_CENTER and whose textfield1 equals one of
                    // two fixed system codes are passed on. systemsource is replaced by that code
                    // on the invoice object before the handler runs.
                    String systemCode = dynamicObject.getString("textfield1");
                    LOGGER.info("callBackThirdApiSystem, systemSource:{}, systemCode:{}", systemSource, systemCode);
                    if ("FuShiImage".equals(systemCode)
                            || "9999".equals(systemCode)) {
                        dynamicObject.set("systemsource", systemCode);
                        new ExternalSystemDataHandler().dealUpdateOpenInvoiceStatus(dynamicObject, null);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }


    private static DynamicObject[] getAllInvoices(List<BillRelationDTO> invRelation) {
        // Invoice ids are the target bill ids of the relations; a repeated id only repeats a value
        // in the in filter.
        ArrayList<Object> invoicePks = new ArrayList<Object>();
        for (BillRelationDTO billRelationDTO : invRelation) {
            invoicePks.add(billRelationDTO.gettBillId());
        }

        return BusinessDataServiceHelper.load(
                "sim_vatinvoice",
                "mergelable",
                new QFilter("id", "in", invoicePks.toArray()).toArray());
    }

    /**
     * 将合并及拆分产生的税额偏差分摊到单据关联关系上
     * 1.发票明细的税额偏差分摊到对应单据关联关系中税额最大的一条
     * 2.合并后原始单明细的税额偏差分摊到对应单据关联关系中税额最大的一条
     * @param mergeBills
     * @param billRelationList
     * @param invoiceRelationList
     */
    private static void doOriginalTaxDeviation(List<DynamicObject> mergeBills, List<BillRelationDTO> billRelationList, List<BillRelationDTO> invoiceRelationList) {
        // Relations are grouped by target detail id, which is the merged bill's item id. The lists
        // hold the same DTO objects as billRelationList, so the edits below change the relations
        // the caller keeps.
        Map<Long, List<BillRelationDTO>> billRelationMap = billRelationList.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        List<BillRelationDTO> invoiceRelations = invoiceRelationList.stream().filter(relation -> relation.getTaxDeviation().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());

        // Only invoice relations with a non-zero deviation are handled. Each finds the original
        // relations of the merged item it came from and moves the deviation to the one with the
        // largest tax, lowering tax and raising amount by the same value so amount plus tax stays
        // put. Example: taxes 1.30 and 0.70 with deviation 0.02 turn 1.30 into 1.28 and add 0.02
        // to that relation's amount.
        for (BillRelationDTO invoiceRelation : invoiceRelations) {
            List<BillRelationDTO> billRelations = billRelationMap.get(invoiceRelation.getsDetailId());
            if (CollectionUtils.isEmpty(billRelations)) {
                continue;
            }
            billRelations.stream().max(Comparator.comparing(BillRelationDTO::getTax)).ifPresent(relation -> {
                relation.setTax(relation.getTax().subtract(invoiceRelation.getTaxDeviation()));
                relation.setAmount(relation.getAmount().add(invoiceRelation.getTaxDeviation()));
            });
        }

        // Applies the same shift for deviations the merge left on merged bill items, looked up by
        // the item id as target detail id.
        for (DynamicObject mergeBill : mergeBills) {
            DynamicObjectCollection mergeBillItems = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject mergeBillItem : mergeBillItems) {
                BigDecimal taxdeviation = mergeBillItem.getBigDecimal("taxdeviation");
                if (taxdeviation.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                List<BillRelationDTO> relations = billRelationMap.get(mergeBillItem.getLong("id"));
                if (CollectionUtils.isEmpty(relations)) {
                    continue;
                }

                relations.stream().max(Comparator.comparing(BillRelationDTO::getTax)).ifPresent(relation -> {
                    relation.setTax(relation.getTax().subtract(taxdeviation));
                    relation.setAmount(relation.getAmount().add(taxdeviation));
                });

            }
        }
    }


    private static Map<String, String> checkMerge(DynamicObject[] bills, MergeResponseDTO mergeResponseDTO) {
        // Original bills are indexed by number; for a repeated number the first bill is kept.
        Map<String, DynamicObject> origBillMap = Arrays.stream(bills).collect(Collectors.groupingBy(e -> e.getString("billno"), Collectors.collectingAndThen(Collectors.toList(), v -> v.get(0))));

        HashMap<String, String> resultMap = Maps.newHashMapWithExpectedSize(bills.length);
        // Only merged bills with a negative totalamount produce messages, one per original number
        // in their comma-joined billno; "B1,B2" checks both B1 and B2.
        for (DynamicObject bill : mergeResponseDTO.getBills()) {
            if (BigDecimalUtil.lessZero(bill.getBigDecimal("totalamount"))) {
                String billNos = bill.getString("billno");
                String[] split = StringUtils.split(billNos, ',');
                for (String billNo : split) {
                    DynamicObject errorBill = origBillMap.get(billNo);
                    String showTip = "";
                    String billProperties = errorBill.getString("billproperties");
                    String invoiceType = errorBill.getString("invoicetype");
                    // A -1 bill that is not filled blue gets a message chosen by invoice type and,
                    // for special invoices, by applicant. Other invoice types or applicants leave
                    // showTip empty, which the caller does not treat as a failure. A -1 bill that
                    // is filled blue gets no entry at all.
                    if ("-1".equals(billProperties) && !BillHelper.isFilledBlue(errorBill)) {
                        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                            //数电票
                            showTip = String.format(ResManager.loadKDString("%1$s:正负数单据合并成负数单据失败，负数数电需要补充原蓝票信息。%2$s", "IssueInvoiceControlHelper_1", "imc-sim-service"), errorBill.getString("billno"), "<br>");
                        } else if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                            //普票
                            showTip = String.format(ResManager.loadKDString("%1$s:正负数单据合并成负数单据失败，负数普票需要补充原蓝票发票代码号码。%2$s", "IssueInvoiceControlHelper_2", "imc-sim-service"), errorBill.getString("billno"), "<br>");
                        } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                            //专票
                            String applicant = errorBill.getString("applicant");
                            if (StringUtils.isNotBlank(applicant)) {
                                if (RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applicant)) {
                                    showTip = String.format(ResManager.loadKDString("%1$s:购方申请的负数专票单据必须填写红字信息编号信息才能开票。%2$s", "IssueInvoiceControlHelper_3", "imc-sim-service"), bill.getString("billno"), "<br>");
                                } else if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
                                    showTip = String.format(ResManager.loadKDString("%1$s:销方申请的负数专票单据必须填写红字信息表标号或原蓝票代码号码信息才能开票。%2$s", "IssueInvoiceControlHelper_4", "imc-sim-service"), bill.getString("billno"), "<br>");
                                }
                            } else {
                                showTip = String.format(ResManager.loadKDString("%1$s:负数专票单据必须填申请方以及【红字信息表编号/红字确认单】或原蓝票代码号码信息才能开票。%2$s", "IssueInvoiceControlHelper_5", "imc-sim-service"), bill.getString("billno"), "<br>");
                            }
                        }
                        resultMap.put(billNo, showTip);
                    } else if ("1".equals(errorBill.getString("billproperties"))) {
                        // A bill with billproperties 1 inside a negative merged bill always gets
                        // the generic failure message; bills with other properties get no entry.
                        showTip = String.format(ResManager.loadKDString("%s:正负数单据合并成负数单据失败。", "IssueInvoiceControlHelper_6", "imc-sim-service"), billNo);
                        resultMap.put(billNo, showTip);
                    }
                }
            }
        }
        return resultMap;
    }


    /**
     * 保存关联关系表
     */
    public static List<DynamicObject> saveInvRelation(List<BillRelationDTO> invRelation) {
        // Saves to the default relation entity.
        return saveInvRelation(invRelation, "sim_bill_inv_relation");
    }

    public static List<DynamicObject> saveInvRelation(List<BillRelationDTO> invRelation, String tableId) {
        // Creates one new entity per DTO, fills it from the DTO's bean properties, and saves all
        // of them in a single call. An empty list saves nothing and returns an empty list.
        List<DynamicObject> relation = new ArrayList<>(invRelation.size());
        if (invRelation.size() > 0) {
            for (BillRelationDTO billRelationDTO : invRelation) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(tableId);
                DynamicObjectUtil.bean2DynamicObject(billRelationDTO, dynamicObject);
                relation.add(dynamicObject);
            }
            ImcSaveServiceHelper.save(relation);
        }
        return relation;
    }


    /**
     * 开票
     * @param bills             单据
     * @param autoInvoice       自动开票
     * @param isMergeBill       合并开票
     * @param isMergeBillDetail 合并同类项
     * @param channelType       渠道类型
     */
    public static void issueInvoice(DynamicObject[] bills, Integer autoInvoice, boolean isMergeBill, boolean isMergeBillDetail, String channelType) {
        // Bills are grouped by jqbh, and each group runs the main flow with its jqbh as device
        // number, no terminal and an empty account. The first non-empty failure message is thrown.
        // Groups handled before it have already committed, and later groups are not run.
        if (bills.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("申请单数据不存在", "IssueInvoiceControlHelper_7", "imc-sim-service"));
        }
        LOGGER.info("issueInvoice, bills:{}, channelType:{}", bills.length, channelType);

        Map<String, List<DynamicObject>> billMap = Stream.of(bills).collect(Collectors.groupingBy(k -> k.getString("jqbh")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = billMap.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            Map<String, Object> resultMap = issueInvoice(entry.getValue().toArray(new DynamicObject[0]), entry.getKey(), null, "", autoInvoice, isMergeBill, isMergeBillDetail);
            //openapi开票失败逻辑处理
            if (resultMap.containsKey("failedInfo")) {
                Map<String, String> failedInfoMap = (Map<String, String>) resultMap.get("failedInfo");
                for (Map.Entry<String, String> entryObject : failedInfoMap.entrySet()) {
                    String message = entryObject.getValue();
                    if (StringUtils.isNotEmpty(message)) {
                        throw new KDBizException(message);
                    }
                }
            }
        }
    }

    /**
     * 开票
     * @param bills             单据
     * @param autoInvoice       自动开票
     * @param isMergeBill       合并开票
     * @param isMergeBillDetail 合并同类项
     */
    public static void issueInvoice(DynamicObject[] bills, Integer autoInvoice, boolean isMergeBill, boolean isMergeBillDetail) {
        // Uses the same grouping, but passes the BILL_PUSH code as account, so invoice accounts
        // are not overwritten. The result map is discarded, so bills that fail to merge or split
        // are not reported to the caller.
        if (bills.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("申请单数据不存在", "IssueInvoiceControlHelper_7", "imc-sim-service"));
        }
        Map<String, List<DynamicObject>> billMap = Stream.of(bills).collect(Collectors.groupingBy(k -> k.getString("jqbh")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = billMap.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            issueInvoice(entry.getValue().toArray(new DynamicObject[0]), entry.getKey(), null, OpenApiInterfaceCodeEnum.BILL_PUSH.getCode(), autoInvoice, isMergeBill, isMergeBillDetail);
        }
    }

    /**
     * 查询关联发票列表
     * @param pkList
     * @return
     */
    public static DynamicObject[] findRelateInvoice(List<Long> pkList) {
        // Works in two steps. It first collects the serial numbers of non-cancelled add-invoice
        // rows linked to the given original bills. It then loads every non-cancelled row that
        // shares one of those numbers, with id and originalbillid, which can include bills outside
        // pkList. Returns null rather than an empty array when no serial number is found.
        QFilter isCancelFilter = new QFilter("iscancel", "!=", BillRelateInvoicesConstant.IsCancelEnum.YES);
        DynamicObject[] dbRelate = BusinessDataServiceHelper.load(
                "sim_bill_add_invoice",
                "serialno",
                new QFilter("originalbillid", "in", pkList.toArray()).and(isCancelFilter).toArray());
        HashSet<Object> typeSet = new HashSet<>(4);
        if (dbRelate != null && dbRelate.length > 0) {
            for (DynamicObject invoice : dbRelate) {
                typeSet.add(invoice.getString("serialno"));
            }
        }
        if (typeSet.size() > 0) {
            return BusinessDataServiceHelper.load(
                    "sim_bill_add_invoice",
                    String.join(",", "id", "originalbillid"),
                    new QFilter("serialno", "in", typeSet.toArray())
                            .and(BillHelper.notCancelFilter()).toArray());
        }
        return null;
    }

    /**
     * 根据关联关系重新计算原始单明细各项偏差
     * @param origSuccessBills
     */
    public static void setOriginalBillByInvRelation(List<DynamicObject> origSuccessBills, List<BillRelationDTO> invRelations) {
        // Relations are grouped by source detail id, which is the original bill item id. Nothing
        // happens when either the bill list or the relation list is empty.
        if (CollectionUtils.isEmpty(origSuccessBills) || CollectionUtils.isEmpty(invRelations)) {
            return;
        }
        // 按明细分组，只处理有对应关联关系的
        Map<Long, List<BillRelationDTO>> billRelationMap = invRelations.stream().collect(Collectors.groupingBy(BillRelationDTO::getsDetailId));
        for (DynamicObject origBill : origSuccessBills) {
            boolean isTax = "1".equals(origBill.getString("hsbz"));
            // Any relation of this bill with pushType -1 marks the whole bill as fully confirmed
            // and skips the per-item deviations.
            boolean isRelation = invRelations.stream().filter(relation -> relation.getsBillId().equals(origBill.getPkValue())).anyMatch(relation -> "-1".equals(relation.getPushType()));
            //设置原始单全部确认
            if (isRelation) {
                setOriginalAllConfirmed(origBill);
                continue;
            }
            BigDecimal confirmAmount = origBill.getBigDecimal("confirmamount");
            BigDecimal mainTaxDeviation = origBill.getBigDecimal("maintaxdeviation");
            DynamicObjectCollection items = origBill.getDynamicObjectCollection("sim_original_bill_item");
            // Per item, the issued amount, number and tax are summed over its relations.
            // confirmAmount grows by the amount, plus the tax when the bill is tax-inclusive (hsbz
            // 1).
            for (DynamicObject item : items) {
                BigDecimal amountSum = BigDecimal.ZERO;
                BigDecimal numSum = BigDecimal.ZERO;
                BigDecimal taxSum = BigDecimal.ZERO;
                List<BillRelationDTO> relations = billRelationMap.get(item.getLong("id"));
                if (CollectionUtils.isNotEmpty(relations)) {
                    for (BillRelationDTO relation : relations) {
                        confirmAmount = confirmAmount.add(relation.getAmount().add(isTax ? relation.getTax() : BigDecimal.ZERO));
                        amountSum = amountSum.add(relation.getAmount());
                        numSum = numSum.add(relation.getNum());
                        taxSum = taxSum.add(relation.getTax());
                    }
                }
                // For a tax-inclusive bill the remaining amount includes tax, so tax is taken off
                // to compare with the relation amounts. Example: remaining 113 and tax 13, with
                // relations of amount 99.98 and tax 13.02, give 100. That yields an amount
                // deviation of +0.02 and a tax deviation of -0.02, and confirmAmount grows by
                // 113.00.
                BigDecimal remainValidAmount = item.getBigDecimal("remainvalidamount").subtract(isTax?item.getBigDecimal("remainvalidtax"):BigDecimal.ZERO);
                // 金额偏差用剩余可开减去已开
                item.set("amountdeviation", item.getBigDecimal("amountdeviation").add(remainValidAmount.subtract(amountSum)));
                // 数量偏差用剩余数量减去已开
                item.set("numdeviation", item.getBigDecimal("numdeviation").add(item.getBigDecimal("remainvalidnum").subtract(numSum)));
                // 税额偏差用剩余可开减去已开
                BigDecimal taxDeviation = item.getBigDecimal("remainvalidtax").subtract(taxSum);
                // Deviations add to what the item already carried, and the item's tax deviation
                // also accumulates into mainTaxDeviation. Remaining amount, tax and number are
                // then zeroed, since the deviations now hold whatever the relations did not cover.
                item.set("taxdeviation", item.getBigDecimal("taxdeviation").add(taxDeviation));

                // 剩余可开相关字段置为0
                item.set("remainvalidamount", BigDecimal.ZERO);
                item.set("remainvalidtax", BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);

                if(!item.getBoolean("gift") && BigDecimal.ZERO.compareTo(item.getBigDecimal("amount")) == 0){
                    //零金额行明细出现标志
                    item.set("zeropushflag", "1");
                }
                mainTaxDeviation = mainTaxDeviation.add(taxDeviation);
            }
            // 更新主表税额偏差
            origBill.set("maintaxdeviation", mainTaxDeviation);
            // 更新已确认金额
            origBill.set("confirmamount", confirmAmount);
            // The bill is marked confirmstate 2 whatever the relation totals were.
            origBill.set("confirmstate", "2");

            // Runs after the item tax deviations are final, because it reads them back from the
            // items; all bills are updated in one call after the loop.
            foreignCurrencyDeviation(origBill);
        }
        // 统一更新
        ImcSaveServiceHelper.update(origSuccessBills);
    }

    /**
     * 外币偏差
     * @param bill
     */
    private static void foreignCurrencyDeviation(DynamicObject bill) {
        // Applies only to bills whose fromcurr passes CurrencyHelper.isFrom. Each item's foreign
        // tax deviation is fromtax times taxdeviation/tax at 100 decimal places, rounded half-up
        // to the currency's amtprecision. For example, fromtax 20.00, tax 140.00 and deviation
        // 0.70 give ratio 0.005 and 0.10. Items with a null or zero deviation are skipped and keep
        // their old value; the sum of the rest goes to foreigntaxdifference.
        DynamicObject fromCurr = bill.getDynamicObject("fromcurr");
        if (!CurrencyHelper.isFrom(fromCurr)) {
            return;
        }
        BigDecimal formTaxDeviationSum = BigDecimal.ZERO;
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            BigDecimal taxDeviation = item.getBigDecimal("taxdeviation");
            if(MathUtils.isNullOrZero(taxDeviation)){
                continue;
            }
            BigDecimal fromTax = item.getBigDecimal("fromtax");
            BigDecimal fromTaxDeviation = fromTax.multiply(taxDeviation.divide(item.getBigDecimal("tax"), 100, BigDecimal.ROUND_HALF_UP)).setScale(fromCurr.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
            item.set("fromtaxdeviation", fromTaxDeviation);
            formTaxDeviationSum = formTaxDeviationSum.add(fromTaxDeviation);
        }
        bill.set("foreigntaxdifference", formTaxDeviationSum);
    }

    /**
     * 设置原始单为全部确认
     * @param bill
     */
    public static void setOriginalAllConfirmed(DynamicObject bill) {
        // confirmamount becomes totalamount for a tax-inclusive bill (hsbz 1) and invoiceamount
        // otherwise, and confirmstate becomes 2. Every item's remaining amount, tax and number are
        // zeroed, and deviations are left unchanged. Nothing is saved here; callers update the
        // bill.
        boolean isTax = "1".equals(bill.getString("hsbz"));
        bill.set("confirmamount", bill.getBigDecimal(isTax ? "totalamount" : "invoiceamount"));
        bill.set("confirmstate", "2");

        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("remainvalidamount", BigDecimal.ZERO);
            item.set("remainvalidtax", BigDecimal.ZERO);
            item.set("remainvalidnum", BigDecimal.ZERO);

            if(!item.getBoolean("gift") && BigDecimal.ZERO.compareTo(item.getBigDecimal("amount")) == 0){
                //零金额行明细出现标志
                item.set("zeropushflag", "1");
            }
        }
    }

    /**
     * 拆分场景下根据关联关系扣减原始单剩余可开并更新确认状态
     */
    public static void setSplitOriginalBillByInvRelation(List<DynamicObject> origSuccessBills, List<BillRelationDTO> invRelation) {
        if (CollectionUtils.isEmpty(origSuccessBills) || CollectionUtils.isEmpty(invRelation)) {
            return;
        }
        // Works on objects loaded by id with the full original-bill entity type, so the passed
        // objects are not modified; only the loaded ones are updated.
        DynamicObject[] bills = BusinessDataServiceHelper.load(
            origSuccessBills.stream().map(bill -> bill.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

        // A relation without a source detail id switches every bill to full confirmation.
        // Returning here also keeps a null key away from groupingBy, which rejects null keys.
        if (invRelation.stream().anyMatch(relation -> relation.getsDetailId() == null)) {
            for (DynamicObject bill : bills) {
                setOriginalAllConfirmed(bill);
            }
            ImcSaveServiceHelper.update(bills);
            return;
        }

        Map<Long, List<BillRelationDTO>> billRelationMap = invRelation.stream().collect(Collectors.groupingBy(BillRelationDTO::getsDetailId));

        for (DynamicObject origBill : bills) {
            boolean isTax = "1".equals(origBill.getString("hsbz"));
            BigDecimal confirmamount = origBill.getBigDecimal("confirmamount");
            // 拆分场景，根据关系减剩余
            DynamicObjectCollection items = origBill.getDynamicObjectCollection("sim_original_bill_item");
            // Items without relations keep their remaining values. Otherwise each relation reduces
            // the remaining tax and number, and reduces the remaining amount by amount plus tax
            // for a tax-inclusive bill. It also raises confirmamount by that same value.
            for (DynamicObject item : items) {
                List<BillRelationDTO> relations = billRelationMap.get(item.getLong("id"));

                BigDecimal remainValidAmount = item.getBigDecimal("remainvalidamount");
                BigDecimal remainValidTax = item.getBigDecimal("remainvalidtax");
                BigDecimal remainValidNum = item.getBigDecimal("remainvalidnum");
                if (CollectionUtils.isNotEmpty(relations)) {
                    for (BillRelationDTO relation : relations) {
                        confirmamount = confirmamount.add(relation.getAmount().add(isTax ? relation.getTax() : BigDecimal.ZERO));
                        remainValidTax = remainValidTax.subtract(relation.getTax());
                        remainValidNum = remainValidNum.subtract(relation.getNum());
                        remainValidAmount = remainValidAmount.subtract(relation.getAmount().add(isTax ? relation.getTax() : BigDecimal.ZERO));
                    }
                }

                item.set("remainvalidamount", remainValidAmount);
                item.set("remainvalidtax", remainValidTax);
                item.set("remainvalidnum", remainValidNum);
            }

            // 更新原始单开票金额
            origBill.set("confirmamount", confirmamount);
            // For a tax-exclusive bill totaltax is added so the confirmed value can be compared
            // with totalamount; absolute values let negative bills compare the same way. Example:
            // a tax-exclusive bill with totalamount 113 and totaltax 13 gets state 1 at
            // confirmamount 60 (73 < 113) and state 2 at confirmamount 100 (113 >= 113).
            BigDecimal confirmAmountTax = confirmamount.add(isTax ? BigDecimal.ZERO : origBill.getBigDecimal("totaltax"));
            if (confirmAmountTax.abs().compareTo(origBill.getBigDecimal("totalamount").abs()) >= 0) {
                origBill.set("confirmstate", "2");
            } else {
                origBill.set("confirmstate", "1");
            }
        }
        ImcSaveServiceHelper.update(bills);
    }
}
