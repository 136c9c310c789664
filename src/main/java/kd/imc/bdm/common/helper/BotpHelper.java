/*
 * Checks on sim_original_bill bills created by push-down from receivables. The source is judged by
 * systemsource, ignoring case. Switches are read from the sim_botp config on every call. Source
 * and target links come from the BF tracker, and invoice-to-bill links come from
 * sim_bill_inv_relation, where tbillid holds the invoice and sbillid the bill.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 由应收（AR）等源单下推（BOTP）生成的开票申请单的相关判断。
 * 系统来源 AR 为应收下推，ARZANGU 为应收暂估下推；开关在参数配置 sim_botp 中（值为 1 开启）。
 */
public class BotpHelper {

    private static final String BILL = "sim_original_bill";

    private static final String SOURCE_AR = "AR";

    private static final String SOURCE_AR_ZANGU = "ARZANGU";

    private static final String CONFIG_TYPE = "sim_botp";

    private BotpHelper() {
    }

    /** 系统来源是否为应收（含应收暂估） */
    public static boolean isFromAr(Object systemSource) {
        // Case-insensitive, so "ar" and "ArZanGu" are both true. Null is false.
        return systemSource != null && (SOURCE_AR.equalsIgnoreCase(systemSource.toString()) || isFromArZANGU(systemSource));
    }

    /** 系统来源是否为应收暂估 */
    public static boolean isFromArZANGU(Object systemSource) {
        return systemSource != null && SOURCE_AR_ZANGU.equalsIgnoreCase(systemSource.toString());
    }

    /** 是否强制匹配商品编码（开启时下推单据的商品信息不可改） */
    public static boolean isForceGoodsMatch() {
        return isOn("force_goods_match");
    }

    /** 单位换算后单价有误差时是否以金额反算单价 */
    public static boolean needReCalAmount() {
        return isOn("need_recal_amount");
    }

    /** 应收下推的单据提交时是否只做提交校验（不校验明细） */
    public static boolean onlySubmitCheck(DynamicObject bill) {
        // bill must not be null. The source is tested first, so the config is read only for
        // receivable bills.
        return isFromAr(bill.getString("systemsource")) && isOn("only_submit_check");
    }

    /** 当前单据是否由源单下推生成 */
    public static boolean isBotpCreateBill(AbstractFormPlugin plugin) {
        // An unsaved bill (id null or Long 0) returns false without querying the tracker.
        Object pk = plugin.getView().getModel().getValue("id");
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            return false;
        }
        return !BFTrackerServiceHelper.findSourceBills(BILL, new Long[]{Long.valueOf(pk.toString())}).isEmpty();
    }

    /**
     * 合并开票时，同一张源单下推生成的开票申请单必须一起提交
     */
    public static void checkBillsComplete(DynamicObject[] bills) {
        // All selected ids are collected before any check, so the result does not depend on the
        // order of bills.
        Set<Long> selected = new HashSet<>();
        for (DynamicObject bill : bills) {
            selected.add(bill.getLong("id"));
        }
        for (DynamicObject bill : bills) {
            // For each bill, find its source bills and then every target row pushed from them.
            // Example: if source S pushed bills 1 and 2 and only 1 is selected, the target rows
            // include bill 2, and the exception names bill 1's billno.
            Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(BILL, new Long[]{bill.getLong("id")});
            for (Map.Entry<String, HashSet<Long>> source : sources.entrySet()) {
                List<BFRow> rows = BFTrackerServiceHelper.loadTargetRowIds(source.getKey(), source.getValue().toArray(new Long[0]), null);
                for (BFRow row : rows) {
                    if (!selected.contains(row.getId().getBillId())) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                "单据%s的源单还下推了其他未选择的开票申请单，合并开票时请一起提交", "BotpHelper_0", "imc-bdm-common"),
                                bill.getString("billno")));
                    }
                }
            }
        }
    }

    /**
     * 作废/红冲发票前，找出发票关联的、由应收下推的开票申请单（需冲销其财务应收单）
     *
     * @return billPks 开票申请单主键，billPksSize 数量，invoicePks 发票主键，type 动作
     */
    public static JSONObject cancelOrRedArInvoice(DynamicObject[] invoices, CancelRedEum type) {
        // invoicePks keeps the input order. billPks holds each related receivable bill once,
        // because bill ids are deduplicated in arBillsOfInvoices, and billPksSize equals its
        // length.
        List<Object> invoicePks = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            invoicePks.add(invoice.getPkValue());
        }
        List<Long> billPks = new ArrayList<>();
        for (DynamicObject bill : arBillsOfInvoices(invoicePks)) {
            billPks.add(bill.getLong("id"));
        }
        JSONObject param = new JSONObject();
        param.put("type", type.name());
        param.put("invoicePks", invoicePks);
        param.put("billPks", billPks);
        param.put("billPksSize", billPks.size());
        return param;
    }

    /** 发票关联的应收下推单据的源单是否已被冲销（单据上标记 srccancelredmark 为 1） */
    public static boolean isSrcCancelRedMarked(DynamicObject invoice) {
        // True as soon as any related receivable bill has the mark "1". An invoice with no related
        // bills gives false.
        for (DynamicObject bill : arBillsOfInvoices(Arrays.asList(invoice.getPkValue()))) {
            if ("1".equals(bill.getString("srccancelredmark"))) {
                return true;
            }
        }
        return false;
    }

    private static List<DynamicObject> arBillsOfInvoices(List<Object> invoicePks) {
        // Several relation rows may point to the same bill, so the ids go into a set.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "in", invoicePks).toArray());
        Set<Long> billIds = new HashSet<>();
        for (DynamicObject relation : relations) {
            billIds.add(relation.getLong("sbillid"));
        }
        List<DynamicObject> arBills = new ArrayList<>();
        // Returns early so no query runs with an empty "in" list.
        if (billIds.isEmpty()) {
            return arBills;
        }
        // Only systemsource and srccancelredmark are requested. The callers here read just those
        // fields and id.
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "systemsource,srccancelredmark",
                new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            if (isFromAr(bill.getString("systemsource"))) {
                arBills.add(bill);
            }
        }
        return arBills;
    }

    /**
     * Only the exact value "1" turns a switch on. Null, "true" or " 1" all mean off.
     */
    private static boolean isOn(String key) {
        return "1".equals(ImcConfigUtil.getValue(CONFIG_TYPE, key));
    }
}
