/*
 * Turns a batch of source billing documents into merged invoice-application bills, and records for
 * every source detail a BillRelationDTO that links it to the target bill and row it went into.
 * mergeBill runs a fixed sequence. It validates the request, picks a tax tail-difference mode and
 * device limits from the first bill, maps each detail id to its source bill, loads the merge
 * rules, groups bills into target heads and then builds each target's rows. Rows are either copied
 * one-to-one or folded into the last row of the same rowtype. In multi-line mode, rows whose tax
 * deviation is out of range have their nearest source row split back out. The instance fields hold
 * per-call state, and each mergeBill call overwrites it.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.merge.MergeTaxDeviationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateful helper: the fields below are filled by mergeBill and read by the private methods, so
 * those methods only give meaningful results inside a mergeBill call on the same instance.
 */
public class BillMergeHelper {
    private final static Log log = LogFactory.getLog(BillMergeHelper.class);

    //出票明细ID的索引map
    private Map<Long, DynamicObject> detailId2BillMap;

    /**
     * Tail-difference mode for the current batch, replaced in mergeBill by getTaxDiff.
     * checkBwMergeItem enforces its cumulative check only when this is DIFF_AVG_001, and the value
     * is also passed to the head-level tail adjustment and the deviation checks.
     */
    private TaxDiffEnum taxDiffEnum = TaxDiffEnum.DIFF_AVG_001;

    /**
     * Merge-rule strategies keyed by primary key, rebuilt for each batch from the rules referenced
     * by the source bills; rule lookups for a target bill go through
     * BillMergeMethod.getBillMergeRule with this map.
     */
    private Map<Object, DynamicObject> mergeRuleMap = new HashMap<>(16);

    /**
     * Assigned only when the first bill is not an all-electronic invoice type; otherwise it keeps
     * its previous value (null on a new instance) and is passed as-is to fillInSplitRule.
     */
    private LimitAmountsDTO limitAmountsDTO;

    /**
     * Every batch-wide setting (invoice type, org, tax-difference mode) is taken from
     * request.getBills()[0], so the request must hold at least one bill and the others are assumed
     * to share those settings.
     */
    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        // Validation runs first so a rejected request fails before any rule loading or id
        // generation happens.
        checkIsCanMergeDetail(request);
        taxDiffEnum = getTaxDiff(request.getBills()[0],request.getJqbh());
        if (!InvoiceUtils.isAllEInvoice(request.getBills()[0].getString("invoicetype"))) {
            getTaxEquipmentLimit(DynamicObjectUtil.getDynamicObjectLongValue(request.getBills()[0].get("orgid")),
                    request.getJqbh());
        }
        // Must run before mergeBillHead and mergeBillDetail: grouping, rule lookup, target
        // creation and relation building all read detailId2BillMap and mergeRuleMap.
        createDetailId2BillRealtionAndInitMergeRuleMap(request.getBills());
        LinkedHashMap<String, DynamicObjectCollection> billDetailMap = mergeBillHead(request);
        return mergeBillDetail(billDetailMap, request);
    }

    /**
     * Any exception while loading the device or building the limits falls back to a default
     * LimitAmountsDTO, so a missing or unreadable device does not stop the merge.
     */
    private void getTaxEquipmentLimit(long orgId, String jqbh) {
        try {
            DynamicObject devObj = EquipmentUtil.getDevByCode(orgId, jqbh);
            this.limitAmountsDTO = new LimitAmountsDTO(devObj);
        } catch (Exception ignore) {
            this.limitAmountsDTO = new LimitAmountsDTO();
        }
    }

    /**
     * Applies only when detail merging is requested. A bill with confirmstate "1" (a partly
     * applied bill, per the message) whose merge rule has differentrowtypemerge "2" stops the
     * whole request with that bill's number.
     */
    private void checkIsCanMergeDetail(MergeRequestDTO request) {
        if (!request.isMergeBillDetail()) {
            return;
        }
        DynamicObject[] bills = request.getBills();
        for (DynamicObject bill : bills) {
            if ("1".equals(bill.getString("confirmstate"))) {
                DynamicObject mergeRule = bill.getDynamicObject("mergerule");
                if (mergeRule != null) {
                    // The referenced rule is reloaded by primary key from bdm_merge_rule_strategy
                    // before differentrowtypemerge is read from it.
                    mergeRule = BusinessDataServiceHelper.loadSingle(mergeRule.getPkValue(), "bdm_merge_rule_strategy");
                    Object mergeType = mergeRule.get("differentrowtypemerge");
                    if ("2".equals(mergeType)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据：%s为部分申请单据，此时合并明细时，不支持合并明细数量置为正负一", "BillMergeHelper_0", "imc-sim-service", new Object[0]), bill.getString("billno")));
                    }
                }
            }
        }
    }

    /**
     * 获取单据的税额尾差处理方式
     *
     * @param bill
     * @param jqbh
     * @return
     */
    public TaxDiffEnum getTaxDiff(DynamicObject bill,String jqbh) {
        // Default for non-all-electronic invoices whose device does not report the DIFFF_06
        // allowance.
        TaxDiffEnum taxDiffEnum = TaxDiffEnum.DIFF_AVG_001;
        // 全电票特殊处理
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
            // 根据销方的开票渠道确定尾差处理方式
            if (EnterpriseHelper.isLqptChannel(bill.getString("salertaxno"))) {
                taxDiffEnum = TaxDiffEnum.DIFF_006;
            } else {
                taxDiffEnum = TaxDiffEnum.DIFF_RPA_001;
            }
        } else {
            // 非全电票根据税控设备允许的最大尾差确定
            if (InvoiceConstant.DIFFF_06.compareTo(getItemsMaxTaxDiff(jqbh)) == 0) {
                taxDiffEnum = TaxDiffEnum.DIFF_006;
            }
        }
        return taxDiffEnum;
    }

    /**
     * 获取发票可允许的最大尾差
     *
     * @param bill
     * @param jqbh
     * @return
     */
    public BigDecimal getItemsMaxTaxDiff(DynamicObject bill,String jqbh) {
        // All-electronic invoice types always get DIFFF_06 without any device lookup; other types
        // use the machine-number lookup below.
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
            return InvoiceConstant.DIFFF_06;
        }
        return getItemsMaxTaxDiff(jqbh);
    }


    /**
     * 获取发票可允许的最大尾差
     *
     * @param jqbh
     * @return
     */
    public BigDecimal getItemsMaxTaxDiff(String jqbh) {
        // Cached per machine number in the local cache, so repeated merges for the same device
        // skip the equipment query.
        String cacheKey = "itemMaxTaxDiff" + jqbh;
        BigDecimal itemMaxTaxDiff = (BigDecimal) CacheHelper.getLocalCache(cacheKey);
        // A cached null or zero counts as a miss, so the lookup runs again in that case.
        if (!MathUtils.isNullOrZero(itemMaxTaxDiff)){
            return itemMaxTaxDiff;
        }
        // DIFF_01 is the fallback for a blank machine number, an unknown device or an exception,
        // and that fallback is cached as well.
        BigDecimal resultDiff = InvoiceConstant.DIFF_01;
        try {
            if (StringUtils.isBlank(jqbh)) {
                if (log.isInfoEnabled()) {
                    log.info("设置税控盘单行税额尾差失败,机器编号为空");
                }
                CacheHelper.putLocalCache(cacheKey, resultDiff);
                return resultDiff;
            }
            // Only an equipment record with this equipment number and authstatus "1" is
            // considered.
            QFilter equipFilter = new QFilter("equipmentno", "=", jqbh).and("authstatus", "=", "1");
            DynamicObject equipment = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmenttype",
                    equipFilter.toArray());
            if (equipment == null) {
                if (log.isInfoEnabled()) {
                    log.info(String.format("设置税控盘单行税额尾差失败，未查询到税盘信息，税盘号[%s]", jqbh));
                }
                CacheHelper.putLocalCache(cacheKey, resultDiff);
                return resultDiff;
            }
            String equipmentType = equipment.getString("equipmenttype");
            // Equipment types listed in EquipmentType.taxDiff01Set keep DIFF_01; any other type is
            // given DIFFF_06.
            if (!EquipmentType.taxDiff01Set.contains(equipmentType)) {
                resultDiff = InvoiceConstant.DIFFF_06;
            }
        } catch (Exception e) {
            if (log.isInfoEnabled()) {
                log.info("设置税控盘单行税额尾差失败,机器编号为空");
            }
        }
        CacheHelper.putLocalCache(cacheKey, resultDiff);
        return resultDiff;
    }

    /**
     * 存储每一个出票明细与单据的索引关系，并加载合并规则
     *
     * @param bills
     */
    private void createDetailId2BillRealtionAndInitMergeRuleMap(DynamicObject[] bills) {
        // Keyed by detail row id; if the same id appears under two bills, the later bill wins
        // because put overwrites.
        detailId2BillMap = new HashMap<>(bills.length);
        List<Object> mergeRulePk = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                this.detailId2BillMap.put(item.getLong("id"), bill);
            }
            DynamicObject mergeRule = bill.getDynamicObject("mergerule");
            if (mergeRule != null) {
                mergeRulePk.add(mergeRule.getPkValue());
            }
        }

        // All referenced rules are loaded in one call. Bills without a mergerule contribute no
        // key, so the map only holds rules that some bill references.
        DynamicObject[] load = BusinessDataServiceHelper.load(mergeRulePk.toArray(), EntityMetadataCache.getDataEntityType("bdm_merge_rule_strategy"));
        // If the same primary key comes back more than once, the merge function keeps the first
        // object.
        this.mergeRuleMap = Stream.of(load).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1));
    }

    /**
     * 合并出票单据
     *
     * @return 标识符 -》  单据明细
     */
    private LinkedHashMap<String, DynamicObjectCollection> mergeBillHead(MergeRequestDTO request) {
        // Returns group key to pushable details. LinkedHashMap keeps the grouping order, which
        // fixes the order of target bills and of the numbered suffixes in mergeBillDetail.
        LinkedHashMap<String, List<DynamicObject>> billMaps;

        // 合并单据时按合并规则分组，否则每张单据单独一组
        if (request.isMergeBill()) {
            billMaps = BillMergeMethod.getMergeBillMap(request.getBills(), mergeRuleMap);
        } else {
            // Without bill merging each bill is its own group keyed by its primary key string; a
            // repeated key keeps the first bill.
            billMaps = Stream.of(request.getBills()).collect(Collectors.toMap(k -> k.getPkValue().toString(), Collections::singletonList, (k1, k2) -> k1, LinkedHashMap::new));
        }

        LinkedHashMap<String, DynamicObjectCollection> mergeBillMap = new LinkedHashMap<>();
        // 获取每组单据可推送的明细
        billMaps.forEach((key, value) -> {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (DynamicObject obj : value) {
                DynamicObjectCollection details = obj.getDynamicObjectCollection("sim_original_bill_item");
                // Only details accepted by canPushDetail are gathered, so gift rows and fully
                // applied rows never reach a target bill.
                collection.addAll(details.stream().filter(this::canPushDetail).collect(Collectors.toList()));
            }
            // 过滤明细，判断剩余可申请金额是否都为0
            if (CollectionUtils.isEmpty(collection) || collection.stream().allMatch(this::isZeroPush)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据[%s]剩余可申请金额不能全为0", "BillMergeHelper_1", "imc-sim-service", new Object[0]), value.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(",")) ));
            }
            mergeBillMap.put(key, collection);
        });
        return mergeBillMap;
    }

    /**
     * Gift rows are never pushed. Other rows qualify if they still have remaining amount or are
     * zero-push rows. For example, remainvalidamount 0 with amount 100 is excluded as already
     * applied, while remainvalidamount 0 with amount 0 and zeropushflag not "1" is kept.
     */
    private boolean canPushDetail(DynamicObject detail) {
        if (detail.getBoolean("gift")) {
            return false;
        }
        return detail.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) != 0 || isZeroPush(detail);
    }

    /**
     * A zero-amount row counts as zero-push only when zeropushflag is not "1". A zero-amount row
     * flagged "1" with no remaining amount therefore fails canPushDetail.
     */
    private boolean isZeroPush(DynamicObject detail) {
        return !"1".equals(detail.getString("zeropushflag")) && detail.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Unlike isZeroPush this ignores zeropushflag and looks only at amount; it decides whether a
     * row gets a real target row or only a relation.
     */
    private boolean isZero(DynamicObject detail) {
        return detail.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 合并明细
     *
     * @param billDetailMap 合并单据后的明细
     */
    private MergeResponseDTO mergeBillDetail(LinkedHashMap<String, DynamicObjectCollection> billDetailMap, MergeRequestDTO request) {
        // bills and relations are shared across all groups; relations accumulates links from every
        // target, so later checks and lookups over it see earlier targets too.
        List<DynamicObject> bills = new ArrayList<>(billDetailMap.size());
        List<BillRelationDTO> relations = new ArrayList<>(billDetailMap.size());
        // Every target in this call shares one batch prefix, and the running counter i gives each
        // target its own suffix starting at 1.
        String newBillNoPrefix = "200_" + UUID.getBatchNumber() + '_';
        int i = 1;
        Map<String, String> billNoMap = new HashMap<>(billDetailMap.size());
        for (DynamicObjectCollection collection : billDetailMap.values()) {
            // The target head is built from the source bill of the group's first detail.
            DynamicObject tObj = createTargetObj(collection);
            tObj.set("jqbh", request.getJqbh());
            bills.add(tObj);
            // 判断是否明细合并
            boolean isMergeBillDetail = getMergeBillDetailFlag(collection.get(0).getLong("id"),tObj, request.isMergeBillDetail());
            // Maps the target's comma-joined source bill numbers to its generated batch number.
            billNoMap.put(tObj.getString("billno"), newBillNoPrefix + BillHelper.getBatchNumbersuffix(i++));
            //获取规则
            DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, mergeRuleMap);
            // 是否合并为多行
            boolean isMerge2Multiline = "1".equals(mergeRule.getString("deviationrule")) && "2".equals(mergeRule.getString("nodeviationmergerule"));
            // 明细按合并规则分组
            LinkedHashMap<String, List<DynamicObject>> billDetailMaps = getBillDetailMergeMap(isMergeBillDetail,collection,mergeRule);
            Collection<List<DynamicObject>> detailLists = billDetailMaps.values();
            // Each detail group is appended after the rows of earlier groups; createMergeItems
            // starts its search at the current row count, so merging never crosses group
            // boundaries.
            for (List<DynamicObject> detailList : detailLists) {
                if (isMergeBillDetail) {
                    createMergeItems(tObj, detailList, relations, isMerge2Multiline);
                } else {
                    createNormalItem(tObj, detailList, relations);
                }
            }
            //计算单据头金额
            BillMergeMethod.calcBillHeadAmount(tObj);
            // 校验合并金额
            BillCheckMethod.checkMergeAmount(tObj, relations, detailId2BillMap, mergeRule, isMergeBillDetail);

            // 处理数量为0的明细
            BillNegativeOffsetMethod.handleNumZero(mergeRule, isMergeBillDetail, tObj, relations);

            // 尾差处理
            BigDecimal taxDeviation = BillMergeMethod.adjustmentTailDifference(tObj, taxDiffEnum, relations);

            // 尾差处理后仍有尾差且规则为合并为多行时报错
            if (taxDeviation.compareTo(BigDecimal.ZERO) != 0 && "1".equals(mergeRule.getString("deviationrule"))) {
                // The message key follows the request's detail-merge flag rather than the
                // per-target decision. The comma-joined bill numbers are split so each source bill
                // appears on its own line.
                throw new MsgException(request.isMergeBillDetail() ? "mergeMoreThanTaxControl" : "singleMoreThanTaxControl", Stream.of(tObj.getString("billno").split(",")).collect(Collectors.joining(System.lineSeparator())));
            }
            if (isMergeBillDetail) {
                // Quantity normalisation applies only to targets whose details were merged.
                dealItemNum(mergeRule, tObj);
            }
            // Totals are recomputed after clearing item info and quantity changes, and split rules
            // are filled only from the final figures.
            BillMergeMethod.clearItemInfo(tObj, mergeRule);
            BillMergeMethod.calcBillHeadAmount(tObj);
            BillMergeMethod.fillInSplitRule(tObj, this.limitAmountsDTO);
        }
        // The deduction check runs once over all targets after every bill is complete.
        BillCheckMethod.checkDeduction(bills);
        return new MergeResponseDTO(bills, relations, billNoMap);
    }

    /**
     * 判断单据是否合并明细
     * @param DetailId
     * @param tObj
     * @param requestMergeBillDetail
     * @return
     */
    private boolean getMergeBillDetailFlag(long DetailId, DynamicObject tObj, boolean requestMergeBillDetail) {
        //E05类型单据不合并明细
        if ("E05".equals(tObj.getString("specialtype"))) {
            // Specialtype "E05" targets never merge details, whatever the request asks.
            return false;
        }
        // The first detail's source bill stands for the whole group here.
        DynamicObject bill = detailId2BillMap.get(DetailId);
        // 部分来源类型的单据不支持合并明细
        boolean isCanMergeBill = !OriginalBillConstant.isSpecialSourcType(bill.getString("billsourcetype")) || "D".equals(tObj.getString("billsourcetype"));
        if (!isCanMergeBill) {
            return false;
        }
        //KINGDEE_FI来源的单据按拆分合并标识判断
        if (!"KINGDEE_FI".equals(bill.getString("systemsource"))) {
            // Bills from any other systemsource simply follow the request flag.
            return requestMergeBillDetail;
        }
        // For the checked systemsource the request flag is ignored and splitormergeflag "2" or "3"
        // decides.
        return "2".equals(tObj.getString("splitormergeflag")) || "3".equals(tObj.getString("splitormergeflag"));
    }

    /**
     * 合并规则中的相同行合并类型为数量置为1时，处理明细数量并反算单价
     *
     * @param mergeRule
     * @param tObj
     */
    private void dealItemNum(DynamicObject mergeRule, DynamicObject tObj) {
        // Acts only when the rule's samerowtypemerge is "2"; targets containing a partly applied
        // bill (confirmstate "1") are rejected in that case.
        String confirmState = tObj.getString("confirmstate");
        if ("2".equals(mergeRule.getString("samerowtypemerge"))) {
            if ("1".equals(confirmState)) {
                throw new KDBizException(ResManager.loadKDString("所选单据包含部分申请的单据不支持合并规则：数量置为1，反算单价", "BillMergeHelper_2", "imc-sim-service", new Object[0]));
            }
            DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
            // Marks the target before its rows are normalised.
            tObj.set("mergelable", "1");
            for (DynamicObject item : tItems) {
                // The quantity is set first because calcPrice recomputes the unit price from the
                // row's new quantity.
                ItemMerge2OneHelper.dealNumOne(item);
                BillCalcMethod.calcPrice(item);
            }
        }
    }

    /**
     * 创建合并的开票申请单据体
     *
     * @param collection 一组被合并单据的明细
     * @return 合并后的单据
     */
    private DynamicObject createTargetObj(DynamicObjectCollection collection) {
        // The first detail's source bill is the template: its head fields and its other entry
        // collections are copied to the target.
        DynamicObject sObj = detailId2BillMap.get(collection.get(0).getLong("id"));
        DynamicObject tObj = new DynamicObject(sObj.getDynamicObjectType());
        DynamicObjectUtil.copyDynamicObjectWithOutItems(sObj, tObj);
        // A fresh global id is needed because relations and billNoMap identify the target by it,
        // and it must not collide with the template's id.
        tObj.set("id", DBServiceHelper.genGlobalLongId());
        clearMergeBillField(tObj);
        Set<String> billNos = new HashSet<>(16);
        Set<Long> sBillIds = new HashSet<>(16);
        List<String> remarks = new ArrayList<>(16);
        List<DynamicObjectCollection> freightList = new ArrayList<>(16);
        // Each detail is mapped back to its source bill; bill numbers go into a HashSet, so
        // duplicates vanish and the order of the joined billno is not guaranteed.
        for (DynamicObject sItem : collection) {
            billNos.add(detailId2BillMap.get(sItem.getLong("id")).getString("billno"));
            DynamicObject obj = detailId2BillMap.get(sItem.getLong("id"));
            // Remarks and freights are taken once per source bill, even when several of its
            // details are in the group.
            if (!sBillIds.contains(obj.getLong("id"))) {
                remarks.add(obj.getString("invoiceremark"));
                sBillIds.add(obj.getLong("id"));
                // Only specialtype "E04" source bills contribute freight rows.
                if ("E04".equals(obj.getString("specialtype"))) {
                    freightList.add(obj.getDynamicObjectCollection("freights"));
                }
            }
        }
        tObj.set("billno", String.join(",", billNos));
        Stream<String> remarkStream = remarks.stream().filter(StringUtils::isNotBlank);
        // The rule lookup happens after billno is set on the target, in case the lookup depends on
        // it.
        DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, mergeRuleMap);
        // remarkmergetype "2" drops repeated remarks; otherwise every non-blank remark is kept.
        // Example: remarks "A", "A", "B" become "A,B" with "2" and "A,A,B" otherwise.
        if ("2".equals(mergeRule.getString("remarkmergetype"))) {
            remarkStream = remarkStream.distinct();
        }
        String invoiceType = tObj.getString("invoicetype");
        String invoiceRemark = remarkStream.collect(Collectors.joining(","));
        // All-electronic invoices cut the remark at 200 characters. Other types cut it by GBK
        // length: 180 when the copied invoiceamount is negative, 230 otherwise.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            if (invoiceRemark.length() > 200) {
                invoiceRemark = invoiceRemark.substring(0, 200);
            }
        } else {
            invoiceRemark = GBKUtils.cutGBKString(invoiceRemark, tObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 ? 180 : 230);
        }
        tObj.set("invoiceremark", invoiceRemark);
        DataEntityPropertyCollection properties = sObj.getDynamicObjectType().getProperties();
        // Copies every other entry collection from the template bill only; the main detail entry
        // and freights are skipped because they are built from all source bills.
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp) || "sim_original_bill_item".equals(property.getName()) || "freights".equals(property.getName())) {
                continue;
            }
            DynamicObjectCollection sItems = sObj.getDynamicObjectCollection(property.getName());
            DynamicObjectCollection tItems = tObj.getDynamicObjectCollection(property.getName());
            for (DynamicObject sItem : sItems) {
                DynamicObject tItem = tItems.addNew();
                DynamicObjectUtil.copyDynamicObjectWithOutItems(sItem, tItem);
            }
        }
        // When any E04 source exists, freights are rebuilt as the concatenation of all those
        // bills' freight rows in source-bill order.
        if (CollectionUtils.isNotEmpty(freightList)) {
            DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("freights");
            tItems.clear();
            for (DynamicObjectCollection freights : freightList) {
                for (DynamicObject freight : freights) {
                    DynamicObject tItem = tItems.addNew();
                    DynamicObjectUtil.copyDynamicObjectWithOutItems(freight, tItem);
                }
            }
        }
        return tObj;
    }

    /**
     * 清除不必要的字段信息
     *
     * @param tObj
     */
    private void clearMergeBillField(DynamicObject tObj) {
        // setPropertyVal skips keys the bill type does not define, so this works for head types
        // that lack some of these fields.
        DataEntityPropertyCollection properties = tObj.getDynamicObjectType().getProperties();
        // 清除审核信息
        setPropertyVal(tObj, properties, "auditor", 0L);
        setPropertyVal(tObj, properties, "auditdate", null);
        // 清除发票相关信息
        setPropertyVal(tObj, properties, "invoicecode", "");
        setPropertyVal(tObj, properties, "invoiceno", "");
        setPropertyVal(tObj, properties, "issuetime", null);
        setPropertyVal(tObj, properties, "invoicestatus", "");
        // 清除已开金额信息
        setPropertyVal(tObj, properties, "invoicedtotalamount", BigDecimal.ZERO);
        setPropertyVal(tObj, properties, "invoicedtax", BigDecimal.ZERO);
        setPropertyVal(tObj, properties, "invoicedamount", BigDecimal.ZERO);
    }

    /**
     * Writes only when the property exists on the type, so setting an undefined key never fails.
     */
    private void setPropertyVal(DynamicObject tObj, DataEntityPropertyCollection properties, String key, Object val) {
        if (properties.containsKey(key)) {
            tObj.set(key, val);
        }
    }

    /**
     * 创建不合并明细时的单据明细
     *
     * @param tObj
     * @param detailList    单据明细
     * @param relations
     */
    private void createNormalItem(DynamicObject tObj, List<DynamicObject> detailList,
                                  List<BillRelationDTO> relations) {
        // One target row per source row, with no merging; zero-amount rows get only a relation and
        // no target row.
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        boolean isTax = "1".equals(tObj.getString("hsbz"));
        for (DynamicObject sItem : detailList) {
            Long sDetailId = sItem.getLong("id");
            DynamicObject sObj = detailId2BillMap.get(sDetailId);
            if (isZero(sItem)) {
                addNormalZeroRelation(sItem, tObj, relations);
                continue;
            }
            DynamicObject tItem = tItems.addNew();
            DynamicObjectUtil.copyDynamicObject(sItem, tItem);
            tItem.set("id", DBServiceHelper.genGlobalLongId());
            BigDecimal remainValidAmount = sItem.getBigDecimal("remainvalidamount");
            BigDecimal remainValidTax = sItem.getBigDecimal("remainvalidtax");
            // With hsbz "1" the remaining amount includes tax, so the tax is subtracted. For
            // example, hsbz "1", remainvalidamount 113 and remainvalidtax 13 give amount 100. With
            // hsbz "0" and remainvalidamount 100 it stays 100. In both cases the target's
            // remainvalidamount becomes 113, always tax-inclusive.
            BigDecimal amount = isTax ? remainValidAmount.subtract(remainValidTax) : remainValidAmount;
            tItem.set("remainvalidamount", amount.add(remainValidTax));
            // The relation carries the tax-exclusive amount plus the source's remaining tax,
            // quantity and unit price, with sim_vatinvoice as the target entity.
            BillRelationDTO billRelation = new BillRelationDTO(sObj.getLong("id"), sObj.getString("billno"), sDetailId, tObj.getLong("id"), "", tItem.getLong("id"), amount,
                    sItem.getBigDecimal("remainvalidtax"), sItem.getBigDecimal("remainvalidnum"), sItem.getBigDecimal("unitprice"), "sim_vatinvoice");
            billRelation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(sObj.get("orgid")));
            relations.add(billRelation);
        }
    }


    /**
     * 创建合并后的单据明细
     *
     * @param tObj
     * @param detailList   要合并的单据明细
     * @param relations
     */
    private void createMergeItems(DynamicObject tObj, List<DynamicObject> detailList,
                                  List<BillRelationDTO> relations, boolean isMerge2Multiline) {
        // Rows before this index belong to earlier groups of the same target and are never
        // searched, merged or re-remarked here.
        int itemsNowIndex = tObj.getDynamicObjectCollection("sim_original_bill_item").size();
        // Discount rows (rowtype "1") are left out. For example, non-discount rows of +50 and -50
        // sum to zero, so every row in the group, discount rows included, gets only a zero
        // relation and no target row.
        boolean isSumZero = detailList.stream().filter(item -> !"1".equals(item.getString("rowtype"))).map(item -> item.getBigDecimal("remainvalidamount")).reduce(BigDecimal.ZERO, BigDecimal::add).compareTo(BigDecimal.ZERO) == 0;
        Map<Integer, MergeTaxDeviationDTO> taxDeviationMap = new HashMap<>(detailList.size());
        for (int i = 0; i < detailList.size(); i++) {
            DynamicObject nowItem = detailList.get(i);
            //非折扣行金额合计为0时，只补充零金额的关联关系
            if (isSumZero) {
                addNormalZeroRelation(nowItem, tObj, relations);
                continue;
            }
            // Zero-amount rows get no deviation entry, so dealMergeTax never picks them for
            // splitting.
            if (!isZero(nowItem)) {
                // 记录当前明细的尾差
                BigDecimal taxAmount = nowItem.getBigDecimal("remainvalidamount").add("1".equals(tObj.getString("hsbz")) ? BigDecimal.ZERO : nowItem.getBigDecimal("remainvalidtax"));
                taxDeviationMap.put(i, new MergeTaxDeviationDTO(nowItem.getString("rowtype"),BillCalcMethod.getTaxDeviation(tObj, nowItem, taxAmount, nowItem.getBigDecimal("remainvalidtax"))));
            }
            //倒序查找最后一个与当前行类型相同的行
            DynamicObject beMergeItem = findLastSameItem(tObj, itemsNowIndex, nowItem);
            if (beMergeItem == null) {
                // 寻找不到合并行，直接加一行
                addNewItem(nowItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
            } else {
                doMergeItem(beMergeItem, nowItem, tObj, relations);
            }
        }
        // 处理合并为多行的分摊问题
        if (isMerge2Multiline) {
            // Runs after all rows are placed, because it needs the merged totals and the
            // per-source deviations recorded above.
            dealMergeTax(detailList, itemsNowIndex, taxDeviationMap, tObj, relations);
        }

        // Built from the whole relations list after splitting, so each new row's source set
        // reflects its final membership.
        Map<Long, Set<Long>> relationGroup = relations.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId, Collectors.mapping(BillRelationDTO::getsDetailId, Collectors.toSet())));
        DynamicObjectCollection mergeItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int j = itemsNowIndex; j < mergeItems.size(); j++) {
            DynamicObject mergeItem = mergeItems.get(j);
            Set<Long> sDetailIds = relationGroup.get(mergeItem.getLong("id"));
            if (!CollectionUtils.isEmpty(sDetailIds)) {
                // A merged row's remark joins the non-blank remarks of the source rows in this
                // group linked to it, cut to 200 by GBK length.
                String rowRemark = detailList.stream()
                        .filter(detail -> sDetailIds.contains(detail.getLong("id")) && StringUtils.isNotBlank(detail.getString("remark")))
                        .map(detail -> detail.getString("remark"))
                        .collect(Collectors.joining(","));
                mergeItem.set("remark", GBKUtils.cutGBKString(rowRemark, 200));
            }
        }
    }

    /**
     * Zero rows are recorded with target detail id 0 and pushZero set, keeping the source detail
     * linked to the target bill without an invoice row.
     */
    private void addNormalZeroRelation(DynamicObject nowItem, DynamicObject tObj, List<BillRelationDTO> relations) {
        Long sDetailId = nowItem.getLong("id");
        DynamicObject sObj = detailId2BillMap.get(sDetailId);
        boolean isTax = "1".equals(tObj.getString("hsbz"));
        BigDecimal amount = nowItem.getBigDecimal("remainvalidamount").subtract(isTax ? nowItem.getBigDecimal("remainvalidtax") : BigDecimal.ZERO);
        BillRelationDTO billRelation = new BillRelationDTO(sObj.getLong("id"), sObj.getString("billno"), sDetailId, tObj.getLong("id"), "", 0L, amount,
                nowItem.getBigDecimal("remainvalidtax"), nowItem.getBigDecimal("remainvalidnum"), nowItem.getBigDecimal("unitprice"), "sim_vatinvoice");
        billRelation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(sObj.get("orgid")));
        billRelation.setPushZero(true);
        relations.add(billRelation);
    }

    /**
     * 合并为多行的分摊规则，合并后的明细尾差不满足要求时，拆出尾差最接近的原明细
     *
     * @param detailList
     * @param tItemSize
     * @param taxDeviationMap
     * @param tObj
     * @param relations
     */
    private void dealMergeTax(List<DynamicObject> detailList, int tItemSize, Map<Integer, MergeTaxDeviationDTO> taxDeviationMap,
                              DynamicObject tObj, List<BillRelationDTO> relations) {
        // Indices in taxDeviationMap are positions in detailList. The branches below rely on a
        // discount row directly following the row it discounts in detailList, and the matching
        // target rows sitting next to each other.
        DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, mergeRuleMap);
        // 处理合并为多行的尾差
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        boolean isTax = "1".equals(tObj.getString("hsbz"));
        for (int nowIndex = tItemSize; nowIndex < tItems.size(); nowIndex++) {
            DynamicObject tItem = tItems.get(nowIndex);
            // 校验当前明细是否符合尾差要求，如果在允许范围内，则跳过，否则进行相减分摊
            BigDecimal taxDeviation = BillCalcMethod.getTaxDeviation(tObj, tItem, tItem.getBigDecimal("remainvalidamount"), tItem.getBigDecimal("remainvalidtax"));
            // A row is reworked only when one of the three deviation checks flags it and it has
            // more than one relation. A row built from a single source cannot be reduced further,
            // which stops the loop.
            if ((BigDecimalUtil.compare(taxDeviation, BigDecimal.ZERO, InvoiceConstant.DIFFF_06)
                    || !BillMergeMethod.checkBwTaxDeviation(tObj, taxDiffEnum)
                    || !BillMergeMethod.checkRpaTaxDeviation(tObj, tItem, taxDeviation, taxDiffEnum))
                    && relations.stream().filter(relation -> relation.gettDetailId().equals(tItem.getLong("id"))).count() != 1) {
                // Picks the unused source row of the same rowtype whose recorded deviation is
                // closest to this row's; with no candidate left the row is kept as is.
                Integer taxDeviationNearIndex = getTaxDeviationNear(taxDeviationMap, tItem.getString("rowtype"), taxDeviation);
                if (taxDeviationNearIndex != null) {
                    DynamicObject sSubItem = detailList.get(taxDeviationNearIndex);
                    subItem(isTax, tItem, sSubItem, relations);
                    // Each used source is removed from the map, so the loop ends once candidates
                    // run out.
                    taxDeviationMap.remove(taxDeviationNearIndex);
                    //既不是折扣行也不是被折扣行时，单独新增或合并到其他行
                    if (!"1".equals(sSubItem.getString("rowtype")) && !isBeDisount(detailList, mergeRule, taxDeviationNearIndex)) {
                        addOrMergeItem(sSubItem, tObj, relations, nowIndex);
                    } else if ("1".equals(sSubItem.getString("rowtype"))) {
                        // Discount row: its preceding source must be a non-discount row with the
                        // same merge key, and the target row before the current one is taken as
                        // the discounted row. Otherwise the rule cannot be applied and the merge
                        // stops.
                        DynamicObject sSubBeDiscountItem = detailList.get(taxDeviationNearIndex - 1);
                        if ("1".equals(sSubBeDiscountItem.getString("rowtype"))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]商品[%2$s]存在折扣行，不支持合并规则尾差处理为合并为多行，您可以进入发票云→开票参数设置→合并配置中修改尾差处理规则后开票。", "BillMergeHelper_3", "imc-sim-service", new Object[0]), tObj.getString("billno"), tItem.get("goodsname")));
                        }
                        if (!BillMergeMethod.getMergeBillDetailKey(sSubItem, null, mergeRule, true).equals(BillMergeMethod.getMergeBillDetailKey(sSubBeDiscountItem, null, mergeRule, true))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]商品[%2$s]存在折扣行，不支持合并规则尾差处理为合并为多行，您可以进入发票云→开票参数设置→合并配置中修改尾差处理规则后开票。", "BillMergeHelper_3", "imc-sim-service", new Object[0]), tObj.getString("billno"), tItem.get("goodsname")));
                        }
                        DynamicObject tBeDiscountItem = tItems.get(nowIndex - 1);
                        BigDecimal remainValidAmount = BigDecimalUtil.add(sSubBeDiscountItem.getBigDecimal("remainvalidamount"), isTax ? BigDecimal.ZERO : sSubBeDiscountItem.getBigDecimal("remainvalidtax"));
                        // If the target's discounted row holds exactly this source's amount,
                        // subtracting would leave it empty, so the rule is rejected instead.
                        if (tBeDiscountItem.getBigDecimal("remainvalidamount").compareTo(remainValidAmount) == 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]商品[%2$s]存在折扣行，不支持合并规则尾差处理为合并为多行，您可以进入发票云→开票参数设置→合并配置中修改尾差处理规则后开票。", "BillMergeHelper_3", "imc-sim-service", new Object[0]), tObj.getString("billno"), tItem.get("goodsname")));
                        }
                        // The discounted row and its discount row are removed together and
                        // re-placed as a pair, so neither is left on its own.
                        subItem(isTax, tBeDiscountItem, sSubBeDiscountItem, relations);
                        addOrMergeItem(sSubBeDiscountItem, sSubItem, tObj, relations, nowIndex);
                        taxDeviationMap.remove(taxDeviationNearIndex - 1);
                        //被折扣行也已调整，需一并重新校验
                        nowIndex--;
                    } else {
                        // Discounted row: its discount partner is the next target row and the next
                        // source row; both are taken out so the pair moves together.
                        DynamicObject tDiscountRow = tItems.get(nowIndex + 1);
                        DynamicObject sDiscountRow = detailList.get(taxDeviationNearIndex + 1);
                        subItem(isTax, tDiscountRow, sDiscountRow, relations);
                        // A discount row emptied by the subtraction is removed, so no zero row
                        // stays behind.
                        if (tDiscountRow.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0) {
                            tItems.remove(tDiscountRow);
                        }
                        addOrMergeItem(sSubItem, sDiscountRow, tObj, relations, nowIndex + 1);
                        taxDeviationMap.remove(taxDeviationNearIndex + 1);
                    }
                    //当前行已调整，重新校验
                    nowIndex--;
                }
            }
        }
    }

    /**
     * 新增一行或者合并到其他行，从指定行开始查找
     *
     * @param sItem
     * @param tObj
     * @param relations
     * @param startIndex
     */
    private void addOrMergeItem(DynamicObject sItem, DynamicObject tObj, List<BillRelationDTO> relations, int startIndex) {
        // Tries rows of the same rowtype after startIndex in order and merges into the first one
        // that passes. Each trial merge runs on a clone, so a rejected candidate is left
        // untouched.
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = startIndex + 1; i < tItems.size(); i++) {
            DynamicObject tItem = tItems.get(i);
            if (sItem.getString("rowtype").equals(tItem.getString("rowtype"))) {
                DynamicObject beMergeItem = (DynamicObject) OrmUtils.clone(tItem, false, false);
                // Both the single-row deviation check (DIFFF_06) and the cumulative check must
                // pass on the trial result.
                if (checkMergeItem(beMergeItem, sItem, tObj) && checkBwMergeItem(beMergeItem, tObj, taxDiffEnum, false)) {
                    doMergeItem(tItem, sItem, tObj, relations);
                    return;
                }
            }
        }
        // 没找到合适的行，新增一行
        addNewItem(sItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
    }

    /**
     * 检查合并后所有明细的累计尾差是否不超过明细行数乘以0.01
     *
     * @param mergeItem
     * @param tObj
     * @return
     */
    private boolean checkBwMergeItem(DynamicObject mergeItem, DynamicObject tObj, TaxDiffEnum taxDiffEnum, boolean isAddRow) {
        // Only DIFF_AVG_001 has this cumulative limit; every other mode passes at once.
        if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
            return true;
        }
        DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for (DynamicObject tItem : items) {
            // The candidate clone keeps its row id, so its trial values replace the real row's
            // values in the sum.
            if (tItem.getLong("id") == mergeItem.getLong("id")) {
                taxDeviationSum = taxDeviationSum.add(BillCalcMethod.getTaxDeviation(tObj, mergeItem,
                        mergeItem.getBigDecimal("remainvalidamount"), mergeItem.getBigDecimal("remainvalidtax")));
            } else {
                taxDeviationSum = taxDeviationSum.add(BillCalcMethod.getTaxDeviation(tObj, tItem,
                        tItem.getBigDecimal("remainvalidamount"), tItem.getBigDecimal("remainvalidtax")));
            }
        }
        // 需要新增一行时，允许的尾差多算一行
        BigDecimal taxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size() + (isAddRow ? 1 : 0)));
        // The summed deviation is rounded HALF_UP to 2 places before its absolute value is
        // compared, so a sum just under a cent boundary can round up and fail.
        return taxDeviation.compareTo(taxDeviationSum.setScale(2, RoundingMode.HALF_UP).abs()) >= 0;
    }


    /**
     * 新增一行或者合并到其他行，查找当前开票明细的折扣行，从指定行开始查找(如果没有相同明细的折扣行，新增一行）
     *
     * @param sBeDisountItem
     * @param sDiscountItem
     * @param tObj
     * @param relations
     * @param startIndex
     */
    private void addOrMergeItem(DynamicObject sBeDisountItem, DynamicObject sDiscountItem, DynamicObject tObj,
                                List<BillRelationDTO> relations, int startIndex) {
        // Places a discounted row and its discount row together. Existing discount rows are
        // skipped as targets, and the pair never ends up split across rows.
        DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, mergeRuleMap);
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = startIndex + 1; i < tItems.size(); i++) {
            DynamicObject tItem = tItems.get(i);
            if ("1".equals(tItem.getString("rowtype"))) {
                continue;
            }
            // The target row already has a matching discount row after it, so both rows of the
            // pair are merged in at once.
            if (isBeDisount(tItems, mergeRule, i)) {
                //被折扣行与折扣行同时合并
                DynamicObject discountItem = tItems.get(i + 1);
                DynamicObject beNormalMerItem = (DynamicObject) OrmUtils.clone(tItem, false, false);
                DynamicObject beDiscountMergeItem = (DynamicObject) OrmUtils.clone(discountItem, false, false);
                // All four trial checks run on clones: row deviation for both rows, the cumulative
                // limit, and the discount row against DIFF_01.
                if (checkMergeItem(beNormalMerItem, sBeDisountItem, tObj) && checkMergeItem(beDiscountMergeItem, sDiscountItem, tObj) && checkBwMergeItem(beNormalMerItem, tObj, taxDiffEnum, false)
                        && checkRpaDiscountMergeItem(beDiscountMergeItem, sDiscountItem, tObj)) {
                    doMergeItem(tItem, sBeDisountItem, tObj, relations);
                    doMergeItem(discountItem, sDiscountItem, tObj, relations);
                    return;
                }
            } else {
                //没有折扣行时合并被折扣行，折扣行新增在其后
                DynamicObject beNormalMerItem = (DynamicObject) OrmUtils.clone(tItem, false, false);
                // With no discount row on the target, the cumulative check counts one extra row,
                // because the source's discount row will be inserted right after it.
                if (checkMergeItem(beNormalMerItem, sBeDisountItem, tObj) && checkBwMergeItem(beNormalMerItem, tObj, taxDiffEnum, true)) {
                    doMergeItem(tItem, sBeDisountItem, tObj, relations);
                    //多新增一行
                    addNewItem(sDiscountItem, tObj, relations, i + 1);
                    return;
                }
            }
        }
        // 没找到合适的行，新增一行
        addNewItem(sBeDisountItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
        addNewItem(sDiscountItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
    }

    /**
     * 检查折扣行合并后的尾差
     *
     * @param beDiscountMergeItem
     * @param sDiscountItem
     * @param tObj
     */
    private boolean checkRpaDiscountMergeItem(DynamicObject beDiscountMergeItem, DynamicObject sDiscountItem, DynamicObject tObj) {
        // Merges into the supplied clone without relations, so only the trial copy changes before
        // the DIFF_01 check.
        doMergeItem(beDiscountMergeItem, sDiscountItem, tObj, null);
        return BillCheckMethod.checkItemIsMoreThanDeviation(beDiscountMergeItem, tObj, InvoiceConstant.DIFF_01);
    }

    /**
     * 判断指定行是否为被折扣行
     *
     * @param detailList
     * @param mergeRule
     * @param taxDeviationNearIndex
     * @return
     */
    public static boolean isBeDisount(List<DynamicObject> detailList, DynamicObject mergeRule, int taxDeviationNearIndex) {
        // The last row has no successor, so it cannot be a discounted row.
        if (taxDeviationNearIndex + 1 == detailList.size()) {
            return false;
        }
        //后一行是折扣行，并且合并key相同
        DynamicObject nextItem = detailList.get(taxDeviationNearIndex + 1);
        String nextItemKey = BillMergeMethod.getMergeBillDetailKey(nextItem, null, mergeRule, true);
        String itemKey = BillMergeMethod.getMergeBillDetailKey(detailList.get(taxDeviationNearIndex), null, mergeRule, true);
        // A row counts as discounted only when the next row is a discount row (rowtype "1") with
        // the same merge key, so an unrelated discount row that follows does not count.
        return "1".equals(nextItem.getString("rowtype")) && nextItemKey.equals(itemKey);
    }

    /**
     * 获取最接近尾差的行
     *
     * @param taxDeviationMap
     * @param rowType
     * @param taxDeviation
     * @return
     */
    private Integer getTaxDeviationNear(Map<Integer, MergeTaxDeviationDTO> taxDeviationMap, String rowType, BigDecimal taxDeviation) {
        // Only candidates with the same rowtype qualify, so a discount row is only matched with
        // discount rows.
        Set<Map.Entry<Integer, MergeTaxDeviationDTO>> entries = taxDeviationMap.entrySet();
        // 获取行类型一样的尾差数据
        List<Map.Entry<Integer, MergeTaxDeviationDTO>> taxDeviationList = entries.stream()
                .filter(o->o.getValue().getRowType().equals(rowType))
                .collect(Collectors.toList());
        return getTaxDeviationNear(taxDeviationList,taxDeviation);
    }

    /**
     * Returns the key whose deviation is closest to the target, or null when the list is empty.
     * Example: target 0.03 with candidates 0.01 and 0.02 gives differences 0.02 and 0.01, so the
     * 0.02 entry wins. Ties keep the earlier entry because the comparison is strict.
     */
    public static Integer getTaxDeviationNear(List<Map.Entry<Integer,MergeTaxDeviationDTO>> taxDeviationList,BigDecimal taxDeviation){
        if(taxDeviationList.size()==0){
            return null;
        }
        Map.Entry<Integer, MergeTaxDeviationDTO> findEntry = taxDeviationList.get(0);
        BigDecimal findDiff = taxDeviation.subtract(findEntry.getValue().getTaxDeviation()).abs();
        for (Map.Entry<Integer, MergeTaxDeviationDTO> entry : taxDeviationList) {
            BigDecimal abs = taxDeviation.subtract(entry.getValue().getTaxDeviation()).abs();
            if (abs.compareTo(findDiff) < 0) {
                findDiff = abs;
                findEntry = entry;
            }
        }
        return findEntry.getKey();
    }

    /**
     * 倒序查找行类型相同的明细行
     */
    private DynamicObject findLastSameItem(DynamicObject tObj, int tItemSize, DynamicObject sItem) {
        // Scans backwards and stops at tItemSize inclusive, returning null when this group has no
        // row of that rowtype yet.
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = tItems.size() - 1; i >= tItemSize; i--) {
            DynamicObject item = tItems.get(i);
            if (sItem.getString("rowtype").equals(item.getString("rowtype"))) {
                return item;
            }
        }
        return null;
    }

    private void addNewItem(DynamicObject nowItem, DynamicObject tObj, List<BillRelationDTO> relations, int index) {
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        BigDecimal remainValidAmount = nowItem.getBigDecimal("remainvalidamount");
        BigDecimal remainValidTax = nowItem.getBigDecimal("remainvalidtax");
        BigDecimal amount = "1".equals(tObj.getString("hsbz")) ? remainValidAmount.subtract(remainValidTax) : remainValidAmount;
        // The instance is inserted at the requested index before its fields are filled, so its
        // position is fixed even when it lands between existing rows.
        DynamicObject tItem = (DynamicObject) tItems.getDynamicObjectType().createInstance();
        //插入到指定位置
        tItems.add(index, tItem);
        DynamicObjectUtil.copyDynamicObject(nowItem, tItem);
        // A new id is needed because relations point to target rows by id.
        tItem.set("id", DBServiceHelper.genGlobalLongId());
        // Stored tax-inclusive, like the rows built in createNormalItem and doMergeItem.
        tItem.set("remainvalidamount", amount.add(remainValidTax));
        // A zero-amount source contributes no remaining quantity.
        if (isZero(nowItem)) {
            tItem.set("remainvalidnum", BigDecimal.ZERO);
        }
        addRelation(relations, nowItem, tObj, tItem, amount);
    }

    private void addRelation(List<BillRelationDTO> relations, DynamicObject nowItem, DynamicObject tObj, DynamicObject tItem, BigDecimal amount) {
        Long sDetailId = nowItem.getLong("id");
        DynamicObject sObj = detailId2BillMap.get(sDetailId);
        Long sBillId = sObj.getLong("id");
        BillRelationDTO billRelation = new BillRelationDTO(sBillId, sObj.getString("billno"), sDetailId, tObj.getLong("id"), "", tItem.getLong("id"), amount,
                nowItem.getBigDecimal("remainvalidtax"), nowItem.getBigDecimal("remainvalidnum"), nowItem.getBigDecimal("unitprice"), "sim_vatinvoice");
        billRelation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(sObj.get("orgid")));
        // The relation is flagged as zero push whenever the source amount is zero.
        if (nowItem.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
            billRelation.setPushZero(true);
        }
        relations.add(billRelation);
    }

    private void subItem(boolean isTax, DynamicObject item, DynamicObject subItem, List<BillRelationDTO> relations) {
        //删除被减去明细原有的关联关系
        relations.removeIf(relation -> relation.getsDetailId().equals(subItem.getLong("id")));
        item.set("amount", BigDecimalUtil.subtract(item.getBigDecimal("amount"), subItem.getBigDecimal("amount")));
        item.set("taxamount", BigDecimalUtil.subtract(item.getBigDecimal("taxamount"), subItem.getBigDecimal("taxamount")));
        item.set("tax", BigDecimalUtil.subtract(item.getBigDecimal("tax"), subItem.getBigDecimal("tax")));
        item.set("num", BigDecimalUtil.subtract(item.getBigDecimal("num"), subItem.getBigDecimal("num")));
        // The amount subtracted from remainvalidamount is tax-inclusive, matching how rows store
        // it. Example: hsbz "0", source remainvalidamount 100 and tax 13 take 113 off the row and
        // 13 off its remainvalidtax.
        BigDecimal remainValidAmount = BigDecimalUtil.add(subItem.getBigDecimal("remainvalidamount"), isTax ? BigDecimal.ZERO : subItem.getBigDecimal("remainvalidtax"));
        item.set("remainvalidamount", BigDecimalUtil.subtract(item.getBigDecimal("remainvalidamount"), remainValidAmount));
        item.set("remainvalidtax", BigDecimalUtil.subtract(item.getBigDecimal("remainvalidtax"), subItem.getBigDecimal("remainvalidtax")));
        item.set("remainvalidnum", BigDecimalUtil.subtract(item.getBigDecimal("remainvalidnum"), subItem.getBigDecimal("remainvalidnum")));
        item.set("itemdeduction", BigDecimalUtil.subtract(item.getBigDecimal("itemdeduction"), subItem.getBigDecimal("itemdeduction")));
    }

    /**
     * 合并明细后校验一遍误差
     *
     * @param beMergeItem
     * @param nowItem
     * @param tObj
     */
    private boolean checkMergeItem(DynamicObject beMergeItem, DynamicObject nowItem, DynamicObject tObj) {
        // Mutates beMergeItem, so callers pass a clone; with null relations no link is recorded
        // for the trial.
        doMergeItem(beMergeItem, nowItem, tObj, null);
        boolean checkRes = BillCheckMethod.checkItemIsMoreThanDeviation(beMergeItem, tObj, InvoiceConstant.DIFFF_06);
        return checkRes;
    }

    /**
     * 合并明细
     *
     * @param beMergeItem 被合并的明细
     * @param nowItem
     * @param tObj
     * @param relations
     */
    private void doMergeItem(DynamicObject beMergeItem, DynamicObject nowItem,
                             DynamicObject tObj, List<BillRelationDTO> relations) {
        // Adds the source's figures to the row. The amount used for the relation is tax-exclusive,
        // while remainvalidamount grows by the tax-inclusive total.
        boolean isTax = "1".equals(tObj.getString("hsbz"));
        BigDecimal remainValidAmount = nowItem.getBigDecimal("remainvalidamount");
        BigDecimal remainValidTax = nowItem.getBigDecimal("remainvalidtax");
        BigDecimal amount = isTax ? remainValidAmount.subtract(remainValidTax) : remainValidAmount;
        beMergeItem.set("amount", beMergeItem.getBigDecimal("amount").add(nowItem.getBigDecimal("amount")));
        beMergeItem.set("taxamount", beMergeItem.getBigDecimal("taxamount").add(nowItem.getBigDecimal("taxamount")));
        beMergeItem.set("tax", beMergeItem.getBigDecimal("tax").add(nowItem.getBigDecimal("tax")));
        // Zero-amount sources add no quantity, so a zero row merged in leaves num and
        // remainvalidnum unchanged.
        if (!isZero(nowItem)) {
            beMergeItem.set("num", beMergeItem.getBigDecimal("num").add(nowItem.getBigDecimal("num")));
            beMergeItem.set("remainvalidnum", beMergeItem.getBigDecimal("remainvalidnum").add(nowItem.getBigDecimal("remainvalidnum")));
        }
        beMergeItem.set("remainvalidtax", beMergeItem.getBigDecimal("remainvalidtax").add(remainValidTax));
        beMergeItem.set("remainvalidamount", beMergeItem.getBigDecimal("remainvalidamount").add(amount.add(remainValidTax)));
        beMergeItem.set("itemdeduction", beMergeItem.getBigDecimal("itemdeduction").add(nowItem.getBigDecimal("itemdeduction")));
        // Null relations marks a trial merge on a clone, and no link is added.
        if (relations != null) {
            addRelation(relations, nowItem, tObj, beMergeItem, amount);
        }
    }

    private LinkedHashMap<String, List<DynamicObject>> getBillDetailMergeMap(boolean mergeBillDetail, DynamicObjectCollection collection, DynamicObject mergeRule) {
        LinkedHashMap<String, List<DynamicObject>> billDetailMaps = new LinkedHashMap<>(collection.size());
        // With detail merging the rule decides the groups. Otherwise all details form one group
        // under "no_merge", in their original order.
        if (mergeBillDetail) {
            billDetailMaps = BillMergeMethod.getMergeBillDetailMap(collection, detailId2BillMap, mergeRule);
        } else {
            billDetailMaps.put("no_merge", collection);
        }
        return billDetailMaps;
    }
}
