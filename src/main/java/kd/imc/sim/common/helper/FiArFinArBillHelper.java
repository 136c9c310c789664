/*
 * Looks up finance receivable bills that hold a given invoice and turns any found into a message
 * blocking voiding or red-issuing; an empty string means the invoice may proceed.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 财务应收单（ar_finarbill）：发票已上抛到财务应收单时，不能再作废或红冲
 */
public class FiArFinArBillHelper {

    private static final String FIN_AR_BILL = "ar_finarbill";

    private FiArFinArBillHelper() {
    }

    /**
     * @param invoice  发票（取发票代码、号码）
     * @param arBillNo 发起作废/红冲的财务应收单编号（它本身不算），没有时传空
     * @return 不能作废、红冲的原因，可以时为空串
     */
    public static String isCanRedOrCancelNew(DynamicObject invoice, String arBillNo) {
        return isCanRedOrCancelNew(invoice.getString("invoicecode"), invoice.getString("invoiceno"), arBillNo);
    }

    /**
     * @param invoiceCode 发票代码（数电票为空）
     * @param invoiceNo   发票号码
     * @param arBillNo    发起作废/红冲的财务应收单编号（它本身不算），没有时传空
     * @return 不能作废、红冲的原因，可以时为空串
     */
    public static String isCanRedOrCancelNew(String invoiceCode, String invoiceNo, String arBillNo) {
        // With no invoice number there is nothing to look up, so the answer is allowed.
        if (StringUtils.isBlank(invoiceNo)) {
            return "";
        }
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // A blank code leaves the match on the number alone, which is how invoices without a code
        // are found.
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        if (StringUtils.isNotBlank(arBillNo)) {
            filter.and("billno", "!=", arBillNo);
        }
        List<String> billNos = new ArrayList<>();
        // Every matching bill is listed; two bills AR001 and AR002 appear as "AR001、AR002".
        for (DynamicObject bill : QueryServiceHelper.query(FIN_AR_BILL, "billno", filter.toArray())) {
            billNos.add(bill.getString("billno"));
        }
        if (billNos.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s已上抛至财务应收单%3$s，不能作废或红冲",
                "FiArFinArBillHelper_0", "imc-sim-common"), StringUtils.defaultString(invoiceCode), invoiceNo,
                String.join("、", billNos));
    }
}
