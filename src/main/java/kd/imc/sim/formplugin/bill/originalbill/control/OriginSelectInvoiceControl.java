/*
 * Serves a dialog for reversal operations on original bills: red-flush, void, reopen and their
 * combinations. initData fills the grid from the caller's invoice list and caches the operation
 * key. geFilterInvoice, built on getDynamicObjectByKeys, turns bill ids into candidate invoices
 * through the relation tables. For reopen it returns pushed-back bills instead. opRedWorkbench
 * checks the selected rows, maps them back to source bills, returns the pairs to the parent view
 * and closes it. It reads the operation key from the page cache, so initData must have run on the
 * same page first.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.FiArFinArBillHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 单据选择发票控制
 */
public class OriginSelectInvoiceControl {

    private static final Log LOGGER = LogFactory.getLog(OriginSelectInvoiceControl.class);

    /**
     * Entry field that holds each row's primary key. For reopen this is a bill id rather than an
     * invoice id, and opRedWorkbench reads it back per selected row.
     */
    public static final String INVOICE_PK = "invoicepk";
    public static final String SIM_BILL_PROCESS_REVERSE = "sim_bill_process_reverse";
    /**
     * Used as the custom show-parameter name, as the page-cache key and as a key in the map
     * returned to the parent.
     */
    public static final String OPERATE_KEY = "operateKey";

    /**
     * Every operation handled here. invalidSet and redSet are disjoint subsets of it, and
     * bill_reopen is in neither, so reopen always takes its own branches.
     */
    public static Set<String> operationSet = Sets.newHashSet("bill_red", "bill_red_reopen", "bill_invalid",
            "bill_invalid_reopen", "bill_reopen");

    public static Set<String> invalidSet = Sets.newHashSet("bill_invalid", "bill_invalid_reopen");
    public static Set<String> redSet = Sets.newHashSet("bill_red", "bill_red_reopen");

    /**
     * initData:初始化数据. <br/>
     */
    public static void initData(AbstractFormPlugin that) {
        FormShowParameter parameter = that.getView().getFormShowParameter();
        String operateKey = (String) parameter.getCustomParam(OPERATE_KEY);

        // Each item's orgid is a nested JSON object carrying an id.
        List<JSONObject> invoiceList = (List<JSONObject>) parameter.getCustomParam("invoiceList");
        // Stored so that opRedWorkbench, triggered later on the same page, can read the operation.
        // It is written only here.
        that.getPageCache().put(OPERATE_KEY, operateKey);

        // With no invoices the parent still receives an empty invoicePairList, the same shape as a
        // normal confirm, and the dialog closes at once.
        if (CollectionUtils.isEmpty(invoiceList)) {
            Map<String, Object> param = new HashMap<>(8);
            param.put("invoicePairList", new ArrayList<>());
            that.getView().returnDataToParent(param);
            that.getView().close();
            return;
        }
        // Rows are created up front so that index i in the loop addresses the row for the i-th
        // invoice.
        that.getView().getModel().batchCreateNewEntryRow("entryentity", invoiceList.size());
        for (int i = 0; i < invoiceList.size(); i++) {
            JSONObject invoice = invoiceList.get(i);
            that.getView().getModel().setValue("orgid", invoice.getJSONObject("orgid").getLong("id"), i);
            that.getView().getModel().setValue("invoicepk", invoice.getLong("id"), i);
            // Every row is marked as issued whatever the source data says.
            that.getView().getModel().setValue("issuestatus", IssueStatusEnum.ok.getCode(), i);
            that.getView().getModel().setValue("invoiceno", invoice.getString("invoiceno"), i);
            that.getView().getModel().setValue("invoicecode", invoice.getString("invoicecode"), i);
            that.getView().getModel().setValue("invoicetype", invoice.getString("invoicetype"), i);
            that.getView().getModel().setValue("issuetime", invoice.getString("issuetime"), i);
            that.getView().getModel().setValue("invoiceamount", invoice.getBigDecimal("invoiceamount"), i);
            that.getView().getModel().setValue("totaltax", invoice.getBigDecimal("totaltax"), i);
            that.getView().getModel().setValue("totalamount", invoice.getBigDecimal("totalamount"), i);

            // 蓝票重开
            if ("bill_reopen".equals(operateKey) && "B".equals(invoice.getString("billsourcetype"))) {
                // Overwrites the values set above with the blue invoice's details and negated
                // amounts; for example, an invoiceamount of -100.00 displays as 100.00. Rows with
                // another source type keep the plain values.
                that.getView().getModel().setValue("invoiceno", invoice.getString("blueinvoiceno"), i);
                that.getView().getModel().setValue("invoicecode", invoice.getString("blueinvoicecode"), i);
                that.getView().getModel().setValue("invoicetype", invoice.getString("blueinvoicetype"), i);
                that.getView().getModel().setValue("issuetime", invoice.getString("originalissuetime"), i);
                that.getView().getModel().setValue("invoiceamount", invoice.getBigDecimal("invoiceamount").negate(), i);
                that.getView().getModel().setValue("totaltax", invoice.getBigDecimal("totaltax").negate(), i);
                that.getView().getModel().setValue("totalamount", invoice.getBigDecimal("totalamount").negate(), i);
            }
        }

    }

    /**
     * geFilterInvoice:获取过滤后的发票集合. <br/>
     */
    public static List<DynamicObject> geFilterInvoice(Object[] sbillidArr, String operateKey) {
        DynamicObject[] invoiceArr = getDynamicObjectByKeys(sbillidArr, operateKey);
        // 重开无需过滤
        if ("bill_reopen".equals(operateKey)) {
            // Reopen candidates are already narrowed by queryReverseBill, so they are returned
            // unfiltered.
            return Stream.of(invoiceArr).collect(Collectors.toList());
        }

        List<DynamicObject> returnList = new ArrayList<DynamicObject>(8);
        for (DynamicObject dynamicObject : invoiceArr) {
            // A row is kept only if it is issued, its status is normal or partly red, occupystatus
            // is not "1", and, for red operations, totalamount is at least zero. For example, a
            // total of -50 is dropped for bill_red but kept for bill_invalid, and a total of 0 is
            // kept for both.
            if (IssueStatusEnum.ok.getCode().equals(dynamicObject.getString("issuestatus"))//已出票
                    // 作废、重开只能针对 正常发票
                    && InvoiceStatus.isNormalInvIncludePartRed(dynamicObject.getString("invoicestatus"))
                    // 过滤锁定（服务请求中）
                    && !dynamicObject.getString("occupystatus").equals("1")
                    && (!isRedOperation(operateKey)
                    // 金额小于0的忽略
                    || dynamicObject.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) >= 0)) {
                returnList.add(dynamicObject);
            }
        }
        return returnList;
    }

    /**
     * getDynamicObjectByKeys:获取单据主键对应的发票集合. <br/>
     */
    public static DynamicObject[] getDynamicObjectByKeys(Object[] value, String operateKey) {
        // 重开，查询原始单据未生效的回推数据
        if ("bill_reopen".equals(operateKey)) {
            return queryReverseBill(value);
        }

        List<Object> invoiceIds = Lists.newArrayList();
        // Relations whose sbillid is one of the given bill ids. Their tbillid is either an invoice
        // id or a red info id.
        DynamicObject[] billRelation = loadRelationByBillIds(value);
        if (billRelation.length == 0) {
            return new DynamicObject[0];
        }
        // Void operations first add invoices found through red info records, then the plain
        // tbillid values are appended after them.
        if (isInvalidOperation(operateKey)) {
            getRedInvoice(invoiceIds, billRelation);
        }
        // Every tbillid is appended, including those that point at red info records. The load
        // below is made against the sim_vatinvoice entity with all of them.
        invoiceIds.addAll(Arrays.stream(billRelation).map(o -> o.getLong("tbillid")).collect(Collectors.toList()));
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");

        LOGGER.info(String.format("getDynamicObjectByKeys invoiceIds:%s", SerializationUtils.toJsonString(invoiceIds)));
        return BusinessDataServiceHelper.load(invoiceIds.toArray(), mainEntityType);
    }

    /**
     * Two-hop lookup. Relation type 0 leads from the source bill to its pushed-back bills, and
     * relation type 1 from a pushed-back bill shows it has already been reopened.
     */
    private static DynamicObject[] queryReverseBill(Object[] sbillidArr) {
        QFilter qFilter = new QFilter("sbillid", "in", sbillidArr).and("relationtype", "=", "0");
        // 查询关联关系
        DynamicObject[] billRelation = BusinessDataServiceHelper.load("sim_bill_relation", "tbillid", qFilter.toArray());
        // Without type-0 relations there is nothing to reopen, so the later queries are skipped.
        if (billRelation.length == 0) {
            return new DynamicObject[0];
        }

        // 回推单据id
        Object[] billIds = Stream.of(billRelation).map(o -> o.get("tbillid")).toArray();
        // 查询该回推单据的重开关系
        qFilter = new QFilter("sbillid", "in", billIds).and("relationtype", "=", "1");
        DynamicObject[] reOpenRelation = BusinessDataServiceHelper.load("sim_bill_relation", String.join(",", "tbillid", "sbillid"), qFilter.toArray());
        // Keyed by pushed-back bill id. Collectors.toMap throws IllegalStateException if two
        // type-1 relations share the same sbillid.
        Map<Object, Object> reOpenRelationMap = Stream.of(reOpenRelation).collect(Collectors.toMap(obj -> obj.get("sbillid"), obj -> obj.get("tbillid")));

        // 仅查询来源类型为 B、C 的单据
        String[] billSourceTypeArr = {"B", "C"};
        // 发起重开的单据，用作判断是否已回推，和单据信息，获取发票基本信息
        String selectParams = String.join(",", "invoicecode", "invoiceno", "issuetime"
                , "invoicetype", "blueinvoicecode", "blueinvoiceno", "originalissuetime", "blueinvoicetype", "invoiceamount"
                , "totalamount", "totaltax", "validstate", "orgid", "billsourcetype");
        // Loads the fields that initData shows in the grid, plus validstate and billsourcetype for
        // the test below.
        DynamicObject[] reverseBillArr = BusinessDataServiceHelper.load("sim_original_bill", selectParams,
                new QFilter("id", "in", billIds)
                        .and("billsourcetype", "in", billSourceTypeArr).toArray());

        // 仅返回未生效的数据
        List<DynamicObject> reverseBillList = new ArrayList<>(reverseBillArr.length);
        // 不在重开关系内 并且 未生效
        for (DynamicObject reverseBill : reverseBillArr) {
            // Both tests must pass: a bill with validstate "2" that already has a reopen relation
            // is excluded.
            if (!reOpenRelationMap.containsKey(reverseBill.getPkValue()) && "2".equals(reverseBill.getString("validstate"))) {
                reverseBillList.add(reverseBill);
            }
        }
        return reverseBillList.toArray(new DynamicObject[0]);
    }

    /**
     * getRedInvoice:获取红票信息. <br/>
     */
    private static void getRedInvoice(List<Object> invoiceIds, DynamicObject[] billRelation) {
        // Appends to invoiceIds in place. It returns without any query when no relation targets
        // sim_red_info.
        List<DynamicObject> redInfoRelation = Arrays.stream(billRelation).filter(o -> o.getString("ttable").equals("sim_red_info")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(redInfoRelation)) {
            return;
        }
        Object[] redInfoIds = Arrays.stream(billRelation).map(o -> o.getLong("tbillid")).toArray();
        DynamicObject[] redInfos = BusinessDataServiceHelper.load(redInfoIds, EntityMetadataCache.getDataEntityType("sim_red_info"));
        if (redInfos.length > 0) {
            // Only red info records with both a non-blank infocode and a non-blank invoiceno are
            // resolved to invoices.
            List<DynamicObject> redInfoList = Arrays.stream(redInfos).filter(dy -> StringUtils.isNotBlank(dy.getString("infocode")) && StringUtils.isNotBlank(dy.getString("invoiceno"))).collect(Collectors.toList());
            for (DynamicObject redInfo : redInfoList) {
                DynamicObject dynamicObject = loadInvoiceByRedInfo(redInfo);
                // A null result from loadInvoiceByRedInfo means no matching invoice, and that
                // record is skipped.
                if (dynamicObject != null) {
                    invoiceIds.add(dynamicObject.getPkValue());
                }
            }
        }
    }

    /**
     * loadInvoiceByRedInfo:通过红信息查询发票. <br/>
     */
    private static DynamicObject loadInvoiceByRedInfo(DynamicObject redInfo) {
        // Matches the red info's code, number and org field against an invoice whose status is "3"
        // or any status in NormalStatusArray.
        QFilter qFilter = new QFilter("invoicecode", "=", redInfo.getString("invoicecode"));
        qFilter.and("invoiceno", "=", redInfo.getString("invoiceno"));
        qFilter.and("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org")));
        QFilter qFilter1 = new QFilter("invoicestatus", "=", "3");//红冲成功
        qFilter1.or("invoicestatus", "in", InvoiceStatus.NormalStatusArray);
        qFilter.and(qFilter1);
        // Only the id is loaded, since the caller uses just the primary key.
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", qFilter.toArray());
    }

    /**
     * loadRelationByBillIds:通过单据主键查询关联关系. <br/>
     */
    private static DynamicObject[] loadRelationByBillIds(Object[] ids) {
        // Looks up relations from the bill side, reading every property of the relation entity.
        // loadRelationByInvoiceIds does the same from the target side.
        QFilter qFilter = new QFilter("sbillid", "in", ids);
        // 查询关联关系
        return BusinessDataServiceHelper.load("sim_bill_inv_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"), qFilter.toArray());
    }

    /**
     * loadRelationByInvoiceIds:通过发票主键查询关联关系. <br/>
     */
    private static DynamicObject[] loadRelationByInvoiceIds(Object[] ids) {
        // Target ids can be invoice ids or, after the void substitution in opRedWorkbench, red
        // info ids.
        QFilter qFilter = new QFilter("tbillid", "in", ids);
        // 查询关联关系
        return BusinessDataServiceHelper.load("sim_bill_inv_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"), qFilter.toArray());
    }

    /**
     * opRedWorkbench:红冲，重开，重开作废操作工作台. <br/>
     */
    public static void opRedWorkbench(AbstractFormPlugin that) {
        // Confirm handler. It validates the selection, resolves the source bill for each chosen
        // row, then returns the result to the parent and closes.
        DynamicObjectCollection entryEntity = that.getView().getModel().getEntryEntity("entryentity");
        EntryGrid grid = that.getControl("entryentity");
        String operateKey = that.getPageCache().get("operateKey");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请选择数据进行操作", "OriginSelectInvoiceControl_0", "imc-sim-service", new Object[0]), 3000);
            return;
        }
        List<Object> invoiceIdList = Lists.newArrayListWithExpectedSize(selectRows.length);
        // Validation stops at the first failing row: a tip is shown and the method returns without
        // closing, so the user can reselect and nothing reaches the parent.
        for (int selectRow : selectRows) {
            long pk = ((DynamicObject) entryEntity.get(selectRow)).getLong(OriginSelectInvoiceControl.INVOICE_PK);
            // 作废只能作废当月发票
            if (isInvalidOperation(operateKey)) {
                Date issueTime = ((DynamicObject) entryEntity.get(selectRow)).getDate("issuetime");
                // For example, when run mid-month, an invoice issued on the last day of the
                // previous month compares below the first day and is rejected. One issued on the
                // first day compares as 0 and passes.
                Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(new Date());

                if (DateUtils.compare(issueTime, firstDateOfMonth) < 0) {
                    that.getView().showTipNotification(ResManager.loadKDString("只能作废当月发票，请重新选择。", "OriginSelectInvoiceControl_1", "imc-sim-service", new Object[0]), 3000);
                    return;
                }
            }
            if (!"bill_reopen".equals(operateKey)) {
                // 校验上抛是否存在，作废和红冲操作不能选择上抛的发票
                String invoiceCode = ((DynamicObject) entryEntity.get(selectRow)).getString("invoicecode");
                String invoiceNo = ((DynamicObject) entryEntity.get(selectRow)).getString("invoiceno");
                // A non-blank message for this code and number blocks the whole operation and is
                // shown unchanged.
                String errMsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoiceCode, invoiceNo, "");
                if (StringUtils.isNotBlank(errMsg)) {
                    that.getView().showTipNotification(errMsg);
                    return;
                }
            }
            invoiceIdList.add(pk);
        }

        Map<String, Object> param = Maps.newHashMap();
        param.put(OriginSelectInvoiceControl.OPERATE_KEY, operateKey);
        // The org comes from the first grid row, not from the first selected row.
        param.put("orgid", DynamicObjectUtil.getDynamicObjectLongValue(((DynamicObject) entryEntity.get(0)).get("orgid")));
        List<Pair<Long, Long>> pairList = new ArrayList<>(8);
        // 重开返回
        if ("bill_reopen".equals(operateKey)) {
            createOnlyReOpenParam(param, invoiceIdList);
        } else {
            Map<Object, Long> invoiceRedInfoIdMap = new HashMap<>();
            String selectField = String.join(",", "id", "totalamount", "issuetype", "invoicetype", "invoicecode", "invoiceno", "orgid");
            //查询所选发票
            // 作废操作：负数红字发票替换为对应的红字信息表主键
            if (isInvalidOperation(operateKey)) {
                // For void only: each selected invoice that is red info with a negative total has
                // its id swapped for its red info id, because its relation row points at the red
                // info. The map records red info id to invoice id so the pairs can be translated
                // back below.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_vatinvoice", selectField, new QFilter("id", "in", invoiceIdList.toArray()).toArray());
                for (DynamicObject invoice : dynamicObjects) {
                    if (InvoiceUtils.isRedInfo(invoice) && invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0) {
                        DynamicObject redInfo = getRedByInvoice(invoice);
                        invoiceRedInfoIdMap.put(redInfo.getPkValue(), (Long) invoice.getPkValue());
                        invoiceIdList.remove(invoice.getPkValue());
                        invoiceIdList.add(redInfo.getPkValue());
                    }
                }
            }
            //通过发票表查询原始单据
            DynamicObject[] relations = loadRelationByInvoiceIds(invoiceIdList.toArray());
            // No relation found for any selected id ends the operation with a tip, leaving the
            // dialog open.
            if (relations == null || relations.length == 0) {
                that.getView().showTipNotification(ResManager.loadKDString("没有找到相关发票数据", "OriginSelectInvoiceControl_5", "imc-sim-service", new Object[0]), 3000);
                return;
            }
            // Deduplicates relations by an "sbillid_tbillid" string. For example, two rows with
            // sbillid 10 and tbillid 20 yield one pair.
            Set<String> set = new HashSet<>(8);
            for (DynamicObject relation : relations) {
                long sbillid = relation.getLong("sbillid");
                long tbillid = relation.getLong("tbillid");
                if (!set.contains(sbillid + "_" + tbillid)) {
                    Pair<Long, Long> pair;
                    // 关联的是发票
                    if ("sim_vatinvoice".equals(relation.getString("ttable"))) {
                        pair = Pair.of(relation.getLong("sbillid"), relation.getLong("tbillid"));
                    } else {
                        // 关联的是红字信息表，替换为对应的发票主键
                        pair = Pair.of(relation.getLong("sbillid"), invoiceRedInfoIdMap.get(relation.getLong("tbillid")));
                    }
                    pairList.add(pair);
                    set.add(sbillid + "_" + tbillid);
                }
            }
            param.put("invoicePairList", pairList);
        }
        LOGGER.info(String.format("OriginSelectInvoiceControl opRedWorkbench param:%s", SerializationUtils.toJsonString(param)));
        // The parent receives operateKey, orgid and, on every path reaching here, invoicePairList.
        that.getView().returnDataToParent(param);
        that.getView().close();
    }

    /**
     * Queries sim_bill_relation by target id with no relationtype filter. Pairs are ordered
     * (tbillid, sbillid), the reverse of the non-reopen branch.
     */
    private static void createOnlyReOpenParam(Map<String, Object> param, List<Object> invoiceIdList) {
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_relation", String.join(",", "sbillid", "tbillid")
                , new QFilter("tbillid", "in", invoiceIdList).toArray());
        List<Pair<Long, Long>> pairList = new ArrayList<>(8);
        for (DynamicObject billRelation : billRelations) {
            pairList.add(Pair.of(billRelation.getLong("tbillid"), billRelation.getLong("sbillid")));
        }
        param.put("invoicePairList", pairList);
    }

    /**
     * getRedByInvoice:根据发票代码、号码和组织查询对应的红字信息表.<br>
     */
    private static DynamicObject getRedByInvoice(DynamicObject invoice) {
        // The reverse of loadInvoiceByRedInfo. The red info's org field is named org, while the
        // invoice's is orgid.
        QFilter qFilter = new QFilter("invoicecode", "=", invoice.getString("invoicecode"));
        qFilter.and("invoiceno", "=", invoice.getString("invoiceno"));
        qFilter.and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
        return BusinessDataServiceHelper.loadSingle("sim_red_info", "id", qFilter.toArray());
    }

    /**
     * isReverseOperation:是否属于本次处理的操作. <br/>
     */
    public static boolean isReverseOperation(String operation) {
        // The set lookups are case-sensitive and return false for null.
        return operationSet.contains(operation);
    }

    /**
     * isInvalidOperation:是否属于作废操作. <br/>
     */
    public static boolean isInvalidOperation(String operation) {
        return invalidSet.contains(operation);
    }

    /**
     * isRedOperation:是否属于红冲操作. <br/>
     */
    public static boolean isRedOperation(String operation) {
        return redSet.contains(operation);
    }

    /**
     * getReverseOperateName:获取操作名称. <br/>
     */
    public static String getReverseOperateName(String operationKey) {
        // Matching here ignores case, unlike the set checks. For example, "BILL_RED" yields 红冲
        // here while isRedOperation returns false for it. Unknown keys yield an empty string.
        if ("bill_red".equalsIgnoreCase(operationKey)) {
            return "红冲";
        } else if ("bill_red_reopen".equalsIgnoreCase(operationKey)) {
            return "红冲重开";
        } else if ("bill_invalid".equalsIgnoreCase(operationKey)) {
            return "作废";
        } else if ("bill_invalid_reopen".equalsIgnoreCase(operationKey)) {
            return "作废重开";
        } else if ("bill_reopen".equalsIgnoreCase(operationKey)) {
            return "重开";
        }
        return "";

    }
}
