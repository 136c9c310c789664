/*
 * Re-queues invoices for issuing and builds the workbench view of invoices issued from original
 * bills. For resubmission, a JSON array of invoice ids is loaded with every sim_vatinvoice field
 * and passed to IssueInvoiceMqHelper. The result view either loads one invoice by id or follows
 * sim_bill_inv_relation rows from bill ids to their invoices. It then adds each invoice's bill
 * number, counts invoices in a final state, and returns the list with a completeness flag and the
 * seller's cached credit quota.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

public class BillSplitIssueResultTabCustomEventUtil {

    private static Log LOGGER = LogFactory.getLog(BillSplitIssueResultTabCustomEventUtil.class);

    /**
     * 重新提交开票(工作台)
     */
    public static void resendIssus(String params) {
        DynamicObject[] invObjs = getInvObjsByInvId(params);
        IssueInvoiceMqHelper.submitInvoice2MQ(invObjs);
    }

    /**
     * 根据发票ID加载发票(工作台)
     */
    public static DynamicObject[] getInvObjsByInvId(String params) {

        // params must be a JSON array of ids such as [101,102]; it is parsed, re-serialized and
        // parsed again to get a List<Long> for the in filter.
        List<Long> array = JSONArray.parseArray(JSON.parseArray(params).toJSONString(), Long.class);
        QFilter filter = new QFilter("id", "in", array);
        // Selects the full property list of sim_vatinvoice, unlike the short field list used in
        // workBenchSplitBuildResult.
        String selFields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
        return BusinessDataServiceHelper.load("sim_vatinvoice", selFields, filter.toArray());
    }

    /**
     * 获取批量原始单据查看关联发票信息
     *
     */
    public static Map<String, Object> workBenchSplitBuildResult(String currentSalerTaxNo, String params) {
        JSONObject paramsJSON = JSONObject.parseObject(params);
        Long invoiceid = paramsJSON.getLong("invoiceid");
        List<Map<String, Object>> allList = Lists.newArrayList();

        // A direct invoiceid takes priority: billpks is then ignored and the whole invoice entity
        // is loaded by primary key.
        if (null != invoiceid) {// 有invoiceid时直接查询对应发票
            ArrayList<Long> objects = new ArrayList<>();
            objects.add(invoiceid);
            DynamicObject[] load = BusinessDataServiceHelper.load(objects.toArray(),
                EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            List<Map<String, Object>> listMap = DynamicObjectUtil.dynamicObjects2ListMap(load, true);
            listMap.forEach(
                inv -> inv.put("billno", BillIssueResultTabCustomEventUtil
                    .getBillNo(Long.parseLong(String.valueOf(inv.get("id"))), "sim_vatinvoice")));
            allList.addAll(listMap);
        } else {
            List<Long> array = JSONArray.parseArray(paramsJSON.getJSONArray("billpks").toJSONString(), Long.class);
            // Relation rows flagged isdelete Y are excluded, so removed links are not shown.
            QFilter rFilter = new QFilter("sbillid", "in", array).and("isdelete", "!=", "Y");
            String selFields = "tbillid".concat(",").concat("ttable").concat(",").concat("sbillid").concat(",")
                .concat("sbillno");
            // 查询关联关系表
            DynamicObject[] relationObjs =
                BusinessDataServiceHelper.load("sim_bill_inv_relation", selFields, rFilter.toArray());
            // If no bill has a live relation, the bill ids are logged and the request ends with a
            // business exception.
            if (null == relationObjs || relationObjs.length <= 0) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("根据原始单据ID获取发票数据异常:%s", JSON.toJSONString(array)));
                }
                throw new KDBizException(
                    ResManager.loadKDString("原始单据未找到对应关系", "BillSplitIssueResultTabCustomEventUtil_0", "imc-sim-service"));
            }
            // Relations may target other tables; only rows whose ttable is sim_vatinvoice supply
            // invoice ids through tbillid, and if none do the list stays empty.
            List<DynamicObject> invObjList = Arrays.stream(relationObjs)
                .filter(r -> "sim_vatinvoice".equals(r.getString("ttable"))).collect(Collectors.toList());

            String selectFields =
                "id,invoiceno,invoicecode,totalamount,invoicetype,buyername,result";
            if (!invObjList.isEmpty()) {
                List<Long> invIdList = new ArrayList<>(invObjList.size());
                invObjList.forEach(inv -> invIdList.add(inv.getLong("tbillid")));
                QFilter filter = new QFilter("id", "in", invIdList);
                // 查询统一发票表数据
                DynamicObject[] invObjs = BusinessDataServiceHelper.load("sim_vatinvoice",
                    selectFields.concat(",issuestatus").concat(",result"), filter.toArray());

                if (null != invObjs && invObjs.length > 0) {
                    List<Map<String, Object>> listMap = DynamicObjectUtil.dynamicObjects2ListMap(invObjs, true);
                    listMap.forEach(
                        inv -> inv.put("billno", BillIssueResultTabCustomEventUtil.getBillNo(Long.parseLong(String.valueOf(inv.get("id"))), "sim_vatinvoice")));
                    allList.addAll(listMap);
                }
            }
        }

        // count holds how many invoices are in a final state: issued ok, failed, or marked -9999
        // below.
        int count = 0;
        if (!allList.isEmpty()) {
            for (Map<String, Object> invoiceMap : allList) {
                String issuestatus = (String) invoiceMap.get("issuestatus");
                // totalamount is read through its string form, so it must be present and numeric;
                // a null becomes the text null, which the BigDecimal constructor rejects.
                double totalAmount = new BigDecimal(String.valueOf(invoiceMap.get("totalamount"))).doubleValue();
                String invType = String.valueOf(invoiceMap.get("invoicetype"));
                invoiceMap.put("issuestatus", issuestatus);

                // A negative paper or electronic special invoice, for example one of -100.00, gets
                // issuestatus -9999 whatever its stored status, so it counts as final.
                if (totalAmount < 0 && (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invType)
                    || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invType))) {
                    invoiceMap.put("issuestatus", "-9999");
                }
                issuestatus = (String) invoiceMap.get("issuestatus");
                invoiceMap.put("invoicetype", String.valueOf(invoiceMap.get("invoicetype")));
                if (IssueStatusEnum.ok.getCode().equals(issuestatus)
                    || IssueStatusEnum.failed.getCode().equals(issuestatus) || "-9999".equals(issuestatus)) {
                    count++;
                }
            }
            // Reversing after counting returns the invoices in the opposite of their load order.
            Collections.reverse(allList);
        }

        Map<String, Object> rMap = Maps.newHashMap();
        // Example: statuses ok, failed and one pending give count 2 of 3, so isComplete is false;
        // an empty list gives 0 of 0 and is reported complete.
        if (count == allList.size()) {
            rMap.put("isComplete", Boolean.TRUE);
        } else {
            rMap.put("isComplete", Boolean.FALSE);
        }
        rMap.put("result", allList);
        // The quota is read from cache under creditQuota_ followed by the seller tax number.
        rMap.put("creditQuota", CacheHelper.get("creditQuota_" + currentSalerTaxNo));
        return rMap;
    }

}
