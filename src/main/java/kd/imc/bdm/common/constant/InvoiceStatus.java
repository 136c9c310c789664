/*
 * Tests an invoice status code against the codes counted as normal.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票状态 0：正常 2：部分红冲 3：全额红冲 6：作废
 */
public class InvoiceStatus {

    /** 正常发票（含部分红冲） */
    public static final String[] NormalStatusArray = {"0", "2"};

    /**
     * Scans NormalStatusArray and calls equals on each entry, so a null argument returns false;
     * "2" returns true and "3" returns false.
     */
    public static boolean isNormalInvIncludePartRed(String invoiceStatus) {
        for (String status : NormalStatusArray) {
            if (status.equals(invoiceStatus)) {
                return true;
            }
        }
        return false;
    }
}
