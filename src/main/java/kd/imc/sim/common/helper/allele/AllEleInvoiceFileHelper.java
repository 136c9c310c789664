/*
 * Records where an all-electric invoice's OFD, PDF and XML files are stored, with one
 * sim_vatinvoice_file row per invoice number and file type. A new URL replaces the older row for
 * that number and type. The class also reads an input stream fully into a byte array.
 */
package kd.imc.sim.common.helper.allele;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电发票文件记录（sim_vatinvoice_file）：发票号码的 ofd、pdf、xml 文件地址及来源
 */
public class AllEleInvoiceFileHelper {

    private AllEleInvoiceFileHelper() {
    }

    /**
     * 记录发票的文件地址（同号同类型的旧记录替换）
     *
     * @param source 文件来源：rpa 数电平台、virtual 虚拟账号、lqpt 乐企
     */
    public static void addFileRecord(DynamicObject invoice, String source) {
        String invoiceNo = invoice.getString("invoiceno");
        // Rows are keyed by invoice number, so an invoice without one writes nothing.
        if (StringUtils.isBlank(invoiceNo)) {
            return;
        }
        // Each pair links a file type to the invoice field that holds its URL.
        String[][] files = {{"ofd", "fileurl"}, {"pdf", "pdffileurl"}, {"xml", "xmlfileurl"}};
        List<DynamicObject> records = new ArrayList<>(files.length);
        for (String[] file : files) {
            String url = invoice.getString(file[1]);
            // A type with no URL is left alone, so any existing row for that type stays.
            if (StringUtils.isBlank(url)) {
                continue;
            }
            // Old rows are deleted one type at a time inside the loop. The new rows are saved
            // together after the loop.
            DeleteServiceHelper.delete("sim_vatinvoice_file",
                    new QFilter("invoiceno", "=", invoiceNo).and("filetype", "=", file[0]).toArray());
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_file");
            record.set("invoiceno", invoiceNo);
            record.set("orderno", invoice.getString("orderno"));
            record.set("filetype", file[0]);
            record.set("fileurl", url);
            record.set("source", source);
            record.set("createtime", new Date());
            records.add(record);
        }
        // Saves only when at least one URL was found.
        if (!records.isEmpty()) {
            ImcSaveServiceHelper.save(records);
        }
    }

    /**
     * Copies the stream in 8 KB chunks until read reports no more bytes. The stream is not closed
     * here, so closing stays with the caller.
     */
    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
