/*
 * Hands out pre-assigned invoice numbers per taxpayer and tracks each one as a record.
 * getInvoiceNo first reuses a number given back after a failed issue; otherwise it takes the next
 * unused number from the configured segments and records it as taken. sendBack and invoiceSuccess
 * later move that record to reusable or issued. Calls on one instance are serialized by
 * synchronized.
 */
package kd.imc.bdm.lqpt.service;

import java.math.BigInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 乐企预赋码发票号码：号段 bdm_lqpt_yfm（nsrsbh、fpqshm 起始号码、fpzzhm 终止号码），
 * 号码使用记录 bdm_lqpt_invoiceno（status 0 占用、1 开具成功、2 退回可再用）
 */
public class InvoiceNoService {

    private static final String NO_ENTITY = "bdm_lqpt_invoiceno";

    /**
     * 取号：先用退回的号码，否则取号段中未用的下一个号码；号段用完返回null
     */
    public synchronized String getInvoiceNo(String taxNo) {
        DynamicObject[] returned = BusinessDataServiceHelper.load(NO_ENTITY, "nsrsbh,fphm,status",
                new QFilter("nsrsbh", "=", taxNo).and("status", "=", "2").toArray());
        if (returned.length > 0) {
            returned[0].set("status", "0");
            ImcSaveServiceHelper.update(returned[0]);
            return returned[0].getString("fphm");
        }
        DynamicObject[] segments = BusinessDataServiceHelper.load("bdm_lqpt_yfm", "nsrsbh,fpqshm,fpzzhm",
                new QFilter("nsrsbh", "=", taxNo).toArray());
        for (DynamicObject segment : segments) {
            BigInteger start = new BigInteger(segment.getString("fpqshm"));
            BigInteger end = new BigInteger(segment.getString("fpzzhm"));
            BigInteger next = start;
            // next ends one past the highest recorded number inside this segment, whatever order
            // the records load in. For segment 101–105 with records 101 and 103, next becomes 104,
            // so the gap at 102 is skipped rather than filled.
            for (DynamicObject used : BusinessDataServiceHelper.load(NO_ENTITY, "fphm", new QFilter("nsrsbh", "=", taxNo).toArray())) {
                BigInteger no = new BigInteger(used.getString("fphm"));
                if (no.compareTo(start) >= 0 && no.compareTo(end) <= 0 && no.compareTo(next) >= 0) {
                    next = no.add(BigInteger.ONE);
                }
            }
            if (next.compareTo(end) <= 0) {
                // Pads to the width of the start number string, so a start of 00000101 with next
                // 104 gives 00000104.
                String invoiceNo = String.format("%0" + segment.getString("fpqshm").length() + "d", next);
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(NO_ENTITY);
                record.set("nsrsbh", taxNo);
                record.set("fphm", invoiceNo);
                record.set("status", "0");
                ImcSaveServiceHelper.save(record);
                return invoiceNo;
            }
        }
        return null;
    }

    /**
     * 退回号码（开具失败），可再次使用
     */
    public void sendBack(String taxNo, String invoiceNo) {
        setStatus(taxNo, invoiceNo, "2");
    }

    /**
     * 号码开具成功
     */
    public void invoiceSuccess(String taxNo, String invoiceNo) {
        setStatus(taxNo, invoiceNo, "1");
    }

    private void setStatus(String taxNo, String invoiceNo, String status) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(NO_ENTITY, "nsrsbh,fphm,status",
                new QFilter("nsrsbh", "=", taxNo).and("fphm", "=", invoiceNo).toArray());
        // An unknown taxpayer/number pair is ignored silently, so callers get no signal that
        // nothing changed.
        if (record != null) {
            record.set("status", status);
            ImcSaveServiceHelper.update(record);
        }
    }
}
