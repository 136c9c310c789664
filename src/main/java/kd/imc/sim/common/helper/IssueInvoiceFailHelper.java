/*
 * Records failed automatic issues keyed by the invoice serial number orderno: the row found by
 * orderno is updated, or a new one is created, and each call raises its failure count and
 * overwrites the latest error.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.GBKUtils;

/**
 * 自动开票失败记录（sim_issue_fail_record）：一张发票（流水号）一条，记最近一次失败原因与失败次数
 */
public class IssueInvoiceFailHelper {

    private static final String FAIL_ENTITY = "sim_issue_fail_record";

    private IssueInvoiceFailHelper() {
    }

    public static void createFailAutoIssueRecord(DynamicObject invoice, String errorMsg, String errorCode) {
        String orderNo = invoice.getString("orderno");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(FAIL_ENTITY,
                "invoiceid,orderno,salertaxno,invoicetype,totalamount,errcode,errormsg,failcount,failtime",
                new QFilter("orderno", "=", orderNo).toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(FAIL_ENTITY);
            record.set("orderno", orderNo);
        }
        record.set("invoiceid", invoice.getPkValue());
        record.set("salertaxno", invoice.getString("salertaxno"));
        record.set("invoicetype", invoice.getString("invoicetype"));
        record.set("totalamount", invoice.getBigDecimal("totalamount"));
        record.set("errcode", errorCode);
        // The message is shortened by GBKUtils.cutGBKString with a limit of 500 before saving.
        record.set("errormsg", GBKUtils.cutGBKString(errorMsg, 500));
        // Adds one to the stored count on each call, so a row holding 2 holds 3 after this call.
        record.set("failcount", record.getInt("failcount") + 1);
        record.set("failtime", new Date());
        ImcSaveServiceHelper.save(record);
    }
}
