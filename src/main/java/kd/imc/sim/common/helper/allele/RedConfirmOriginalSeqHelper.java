/*
 * Matches blue-invoice item sequence numbers to the platform's 1-based numbering for red
 * confirmation forms. Both public methods use minSeq: when the smallest seq is 0, the items are
 * treated as 0-based and shifted up by one.
 */
package kd.imc.sim.common.helper.allele;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

/**
 * 红字确认单的蓝字明细序号：平台的明细序号从 1 开始，原蓝票明细的 seq 从 0 开始保存时需统一加 1
 */
public class RedConfirmOriginalSeqHelper {

    private RedConfirmOriginalSeqHelper() {
    }

    /**
     * @param invoiceItems 原蓝票明细（seq、id）
     * @return 平台明细序号 -> 原蓝票明细主键
     */
    public static Map<Integer, Long> getOriginalSeqItemIdMap(DynamicObjectCollection invoiceItems) {
        // For example, seqs 0, 1 and 2 become keys 1, 2 and 3, while seqs 1, 2 and 3 stay as they
        // are. An empty collection gives offset 0 and an empty map. If two items share a seq, the
        // later item's id wins.
        int offset = minSeq(invoiceItems) == 0 ? 1 : 0;
        Map<Integer, Long> seqItemIdMap = new HashMap<>(invoiceItems.size());
        for (DynamicObject item : invoiceItems) {
            seqItemIdMap.put(item.getInt("seq") + offset, item.getLong("id"));
        }
        return seqItemIdMap;
    }

    /** 原蓝票明细序号是否需要加 1（明细 seq 从 0 开始） */
    public static boolean checkAddOne(String originalInvoiceCode, String originalInvoiceNo) {
        // Without an original number there is nothing to look up, so no shift is reported.
        if (StringUtils.isBlank(originalInvoiceNo)) {
            return false;
        }
        // Reads only the item seqs of the invoice matching the code and number. An invoice with no
        // items gives false.
        DynamicObjectCollection items = QueryServiceHelper.query("sim_vatinvoice", "items.seq as seq",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
        return !items.isEmpty() && minSeq(items) == 0;
    }

    private static int minSeq(DynamicObjectCollection items) {
        // Starts at Integer.MAX_VALUE, which is also the result for an empty collection.
        int min = Integer.MAX_VALUE;
        for (DynamicObject item : items) {
            min = Math.min(min, item.getInt("seq"));
        }
        return min;
    }
}
