/*
 * Holds split logic shared by the bill split services. getLimitMap turns the device limit DTO into
 * a lookup by invoice type code, and checkLimit uses it to reject a bill whose type has no limit.
 * getMergeBillNoFirst reduces a merged bill number to its first source number.
 * buildMainInvoiceData resets the issue fields of a freshly copied invoice so it starts as a new,
 * unissued invoice.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.split.IBillSplitService;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据拆分公共逻辑：开票限额、发票主信息
 */
public abstract class AbstractBillSplitServiceImpl implements IBillSplitService {

    /**
     * 各发票类型的单张发票限额，key 为发票类型编码
     */
    public static Map<String, BigDecimal> getLimitMap(LimitAmountsDTO limitAmounts) {
        // A new map is built on each call and covers seven invoice types; a type outside these has
        // no entry.
        Map<String, BigDecimal> limitMap = new HashMap<>(16);
        limitMap.put(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), limitAmounts.getPaperSpecialLimitAmount());
        limitMap.put(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), limitAmounts.getPaperCommonLimitAmount());
        limitMap.put(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), limitAmounts.getPaperVolumeLimitAmount());
        limitMap.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), limitAmounts.getEleCommonLimitAmount());
        limitMap.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), limitAmounts.getEleSpecialLimitAmount());
        limitMap.put(InvoiceType.ALL_E_NORMAL.getTypeCode(), limitAmounts.getAllEleCommonLimitAmount());
        limitMap.put(InvoiceType.ALL_E_SPECIAL.getTypeCode(), limitAmounts.getAllEleSpecialLimitAmount());
        return limitMap;
    }

    /**
     * 取单据发票类型的单张限额，限额为空或0时不允许拆分
     */
    protected BigDecimal checkLimit(LimitAmountsDTO limitAmounts, DynamicObject bill) {
        String invoiceType = bill.getString("invoicetype");
        BigDecimal limitAmount = getLimitMap(limitAmounts).get(invoiceType);
        // Both a missing limit and a zero limit stop the split with a localized message naming the
        // invoice type, so callers never divide by a zero limit.
        if (MathUtils.isNullOrZero(limitAmount)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s限额不能为0", "AbstractBillSplitServiceImpl_0", "imc-sim-service"),
                    InvoiceType.getInvoiceDescription(invoiceType)));
        }
        return limitAmount;
    }

    /**
     * 合并单据的单据编号为逗号分隔的原单编号，取第一个
     */
    protected String getMergeBillNoFirst(String billNo) {
        // For example, "B001,B002" yields "B001"; a null, empty or blank number is returned as it
        // is.
        return StringUtils.isBlank(billNo) ? billNo : billNo.split(",")[0];
    }

    /**
     * 新生成的待开发票：新的流水号，未开票，清除发票代码号码
     */
    public static void buildMainInvoiceData(DynamicObject invoice) {
        // A new order number and an issue status of none keep the new invoice apart from the bill
        // or invoice it was copied from. Clearing the code, number and issue time removes issue
        // data carried over by the copy.
        invoice.set("orderno", UUID.next());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("issuetime", null);
        invoice.set("createtime", new Date());
    }
}
