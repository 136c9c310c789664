/*
 * Collects static checks and edits used on invoicing request bills. The starting status comes from
 * a config value keyed by table name. Red (negative) bills are routed either to the red
 * information form or to the red confirmation form, by invoice type and the electronic-paper flag,
 * and isFilledBlue tells whether such a bill already carries its original blue invoice data. Other
 * helpers clear red data, release workbench cache entries, build the not-cancelled relation
 * filter, pad batch suffixes and check special goods remarks over a split-invoice JSON request.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.ErrorMsgDTO;

/**
 * 开票申请单（sim_original_bill）公共判断与处理
 */
public class BillHelper {

    /** 需要审批的单据来源配置：配置类型，配置键为表名，配置值为需审批的来源（逗号分隔，*为全部） */
    private static final String BILL_APPROVAL_CONFIG = "sim_bill_approval";

    /**
     * 新生成数据的单据状态：表的该来源配置为需审批时为暂存，否则为无需审核
     *
     * @param tableName 表名
     * @param source    数据来源
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        // A blank or missing config value means no source needs approval, so the bill skips
        // approval.
        String approvalSources = ImcConfigUtil.getValue(BILL_APPROVAL_CONFIG, tableName);
        if (StringUtils.isNotBlank(approvalSources)) {
            // Sources are split on commas without trimming, so "A, B" holds " B" and does not
            // match source "B"; with "A,B" and source "B", or with "*", the bill starts as
            // temporarily saved.
            List<String> sources = Arrays.asList(approvalSources.split(","));
            if (sources.contains("*") || sources.contains(source)) {
                return BillStatusEnum.TEMP_SAVE.getCode();
            }
        }
        return BillStatusEnum.NO_APPROVAL_REQUIRED.getCode();
    }

    /**
     * 负数的专票单据（非数电纸票），按红字信息表开具
     */
    public static boolean isRedInfo(DynamicObject bill) {
        // An electronic-paper red bill is excluded here and returns true from isAllERedConfirm
        // instead.
        return isRed(bill) && InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
    }

    /**
     * 负数的数电票或数电纸票单据，按红字确认单开具
     */
    public static boolean isAllERedConfirm(DynamicObject bill) {
        return isRed(bill) && (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(bill.getString("iselepaper")));
    }

    /**
     * 负数单据是否已补充原蓝票信息：有红字信息表/确认单编号，或数电票有原蓝票号码，或其他票有原蓝票代码和号码
     */
    public static boolean isFilledBlue(DynamicObject bill) {
        // A red info form or confirmation number alone counts as filled, whatever the invoice
        // type; otherwise all-electronic invoices need only the blue number, and other types need
        // both code and number.
        if (StringUtils.isNotBlank(bill.getString("infocode"))) {
            return true;
        }
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
            return StringUtils.isNotBlank(bill.getString("blueinvoiceno"));
        }
        return StringUtils.isNotBlank(bill.getString("blueinvoicecode")) && StringUtils.isNotBlank(bill.getString("blueinvoiceno"));
    }

    /**
     * 单据关联发票中未取消关联的
     */
    public static QFilter notCancelFilter() {
        return new QFilter("iscancel", "!=", BillRelateInvoicesConstant.IsCancelEnum.YES);
    }

    /**
     * 批次内单据序号后缀，4位补零
     */
    public static String getBatchNumbersuffix(int index) {
        // Pads to at least four digits: 7 becomes "0007", while 12345 stays "12345" because the
        // format never truncates.
        return String.format("%04d", index);
    }

    /**
     * 释放工作台对单据的占用
     */
    public static void clearWorkbench(Object[] pks) {
        for (Object pk : pks) {
            // The cache key is the primary key's string form followed by "workbench"; removing it
            // releases the entry stored under that same key.
            CacheHelper.remove(pk + "workbench");
        }
    }

    /**
     * 清除单据上的冲红信息（原蓝票、红字信息表/确认单、冲红原因）
     */
    public static void clearRedInvoiceData(DynamicObject bill) {
        // All seven fields are nulled together; isFilledBlue then reads the bill as unfilled,
        // since it checks infocode, blueinvoicecode and blueinvoiceno.
        bill.set("infocode", null);
        bill.set("blueinvoicecode", null);
        bill.set("blueinvoiceno", null);
        bill.set("blueinvoicetype", null);
        bill.set("originalissuetime", null);
        bill.set("originaletaxinvoiceno", null);
        bill.set("redreason", null);
    }

    /**
     * 检查拆分后发票明细的特殊商品编码备注
     *
     * @param ars    工作台请求（workbench时发票在data下按合并单据分组，否则请求即为分组）
     * @param source 来源
     * @return 第一个不满足的提示，都满足时为null
     */
    public static ErrorMsgDTO checkSplitSpecialGoodCodeRemark(String ars, String source) {
        JSONObject request = JSONObject.parseObject(ars);
        // Only the workbench wraps the groups under "data"; if that key is absent the method
        // returns null, which reads as passed.
        JSONObject billInvoices = "workbench".equals(source) ? request.getJSONObject("data") : request;
        if (billInvoices == null) {
            return null;
        }
        // Each key is one merged-bill group holding an array of split invoices; invoices without
        // items are skipped.
        for (String key : billInvoices.keySet()) {
            JSONArray invoices = billInvoices.getJSONArray(key);
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                JSONArray items = invoice.getJSONArray("items");
                if (items == null) {
                    continue;
                }
                // The remark belongs to the whole invoice, so one non-blank remark satisfies every
                // special goods code on it.
                String remark = StringUtils.defaultString(invoice.getString("remark"));
                for (int j = 0; j < items.size(); j++) {
                    String goodsCode = items.getJSONObject(j).getString("goodscode");
                    if (StringUtils.isBlank(goodsCode)) {
                        continue;
                    }
                    // Line numbers restart at 1 for each invoice, and the first failing line
                    // across all groups ends the scan.
                    ErrorMsgDTO errorMsg = BillSpecialGoodsRemarkCheckHelper.checkSpecialGoodCodeRemark(j + 1, goodsCode, remark);
                    if (errorMsg != null) {
                        return errorMsg;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isRed(DynamicObject bill) {
        // Zero counts as not red, so a zero-amount bill matches neither red routing check.
        return bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0;
    }
}
