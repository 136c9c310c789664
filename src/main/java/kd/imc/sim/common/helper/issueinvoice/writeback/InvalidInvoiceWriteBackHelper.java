/*
 * Runs the shared write-back with sign -1, then sets the status to 1. The status is set even when
 * writeBack finds no relations, and the invoice itself is not saved here.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票作废后，按单据与发票的关联关系（sim_bill_inv_relation）从原始单据明细的已开字段中减回作废发票开具的金额、税额、数量
 * （IssuedInvoiceWriteBackHelper 的反向），并把发票的作废回写状态（abolishwritebackstatus：2 待回写）置为 1 已回写
 */
public class InvalidInvoiceWriteBackHelper {

    private InvalidInvoiceWriteBackHelper() {
    }

    /**
     * 回写原始单据；发票的状态由调用方保存
     */
    public static void writeBack2OriginBillByInvalid(DynamicObject invoice) {
        // The already-written-back guard in writeBack applies only to positive signs, so voiding
        // always subtracts.
        IssuedInvoiceWriteBackHelper.writeBack(invoice, BigDecimal.ONE.negate());
        invoice.set("abolishwritebackstatus", "1");
    }
}
