/*
 * Imports invoices from an uploaded spreadsheet. registerListener subscribes the plugin to the
 * upload control, and afterUpload opens the uploaded file from the temp file cache as a POI
 * workbook. The workbook goes either to TaxInvoiceImportUtil or to importInvoices, which parses
 * rows into per-invoice groups and derives discount-row amounts. It then checks each group against
 * the code and number pairs already stored for the current seller tax number and saves the groups
 * that pass as sim_vatinvoice records. Errors from every stage go into one ordered map that is
 * reported at the end.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.issuing.helper.VehicleImportHelper;
import kd.imc.sim.formplugin.issuing.util.InvoiceImportDialogUtil;

/**
 * 发票导入对话框（sim_invoice_import，发票列表以回调 invoice_import 打开）：上传控件 upload 上传文件后按导入类型
 * importtype 导入：tax 为税局导出的发票文件（TaxInvoiceImportUtil）；bill 为按单据编号分组、其余按发票代码号码分组的
 * 发票导入模板（excel_templates/Invoice_IMPORT.json，前两行为标题与表头），每行一条明细，折扣金额或折扣率拆出折扣行，
 * 校验通过的发票存为已开发票，有错误时打开导入结果页。
 */
public class InvoiceImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String UPLOAD = "upload";

    private static final String TAX_FILE = "tax";

    @Override
    public void registerListener(EventObject e) {
        Control upload = getView().getControl(UPLOAD);
        upload.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded URL is read. The file name is the part after the last slash, so
        // .../tmp/a.xlsx gives a.xlsx; with no slash, lastIndexOf returns -1 and the whole URL is
        // kept.
        String url = (String) evt.getUrls()[0];
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        String importType = (String) getModel().getValue("importtype");
        // try-with-resources closes both the workbook and the cache stream after parsing, also
        // when parsing throws.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook workbook = WorkbookFactory.create(in)) {
            if (TAX_FILE.equals(importType)) {
                new TaxInvoiceImportUtil().parseTaxFile(this, workbook, fileName);
            } else {
                importInvoices(workbook, fileName, importType);
            }
        } catch (IOException e) {
            // An IOException becomes a user-facing MsgException carrying the original message;
            // runtime exceptions propagate unchanged.
            throw new MsgException(String.format(ResManager.loadKDString("文件读取失败:%s", "InvoiceImportPlugin_0",
                    "imc-sim-formplugin"), e.getMessage()));
        }
    }

    private void importInvoices(Workbook workbook, String fileName, String importType) throws IOException {
        List<FileField> fields = ExcelHelper.readTemplate("excel_templates", "Invoice_IMPORT.json");
        Map<String, FileField> fieldMap = fields.stream().collect(Collectors.toMap(FileField::getFieldCode, Function.identity()));
        Map<String, String> errMap = new LinkedHashMap<>();
        // doParse groups rows per invoice key, starting at row index 2 to skip the title and
        // header rows. Its parse errors go into errMap, whose insertion order is kept for the
        // result report.
        Map<String, LinkedList<Map<String, Object>>> invoiceRows = InvoiceBatchFileImportUtil.doParse(workbook, fields, 2, errMap, importType);
        Map<String, Map<String, String>> taxNumbers = InvoiceBatchFileImportUtil.queryTaxNumber();
        String salerTaxNo = VehicleImportHelper.getCurrentOrgTaxNo();
        // The concatenated code plus number of every invoice stored under this seller tax number
        // is collected for invoiceBaseCheck; code 0440 with number 0012 would be stored as
        // 04400012.
        ArrayList<String> codeNoList = new ArrayList<>();
        for (DynamicObject issued : QueryServiceHelper.query("sim_vatinvoice", "invoicecode,invoiceno",
                new QFilter("salertaxno", "=", salerTaxNo).toArray())) {
            codeNoList.add(issued.getString("invoicecode") + issued.getString("invoiceno"));
        }
        List<DynamicObject> invoices = new ArrayList<>(invoiceRows.size());
        int failed = 0;
        for (LinkedList<Map<String, Object>> rows : invoiceRows.values()) {
            // Discount amounts are filled in before formatting and checking, so both of those
            // steps see the derived amount, tax and taxamount.
            rows.forEach(InvoiceImportPlugin::fillDiscountRow);
            InvoiceImportDialogUtil.formatExcelData(rows);
            // A new record is created for every group, but only groups that pass both checks are
            // added to the save list.
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            if (InvoiceImportDialogUtil.invoiceBaseCheck(rows, fieldMap, codeNoList, taxNumbers, salerTaxNo, errMap)) {
                // The first row supplies the header fields; every row, including that first one,
                // then becomes one items entry.
                DynamicObjectUtil.map2DynamicObject(rows.getFirst(), invoice);
                DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
                rows.forEach(row -> DynamicObjectUtil.map2DynamicObject(row, items.addNew()));
                // checkDetailAndCount is given the POI Row stored under key row of the group's
                // first line, alongside the filled invoice.
                if (InvoiceImportDialogUtil.checkDetailAndCount(invoice, fieldMap, (Row) rows.getFirst().get("row"), errMap)) {
                    // Saved invoices take the request context's organization and issuestatus 0.
                    invoice.set("orgid", RequestContext.get().getOrgId());
                    invoice.set("issuestatus", "0");
                    invoices.add(invoice);
                    continue;
                }
            }
            // Reached when either check returns false; counts the group as failed for the result
            // view.
            failed++;
        }
        // Passing invoices are saved even when other groups failed; if none passed, an empty array
        // is saved.
        SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        // Success is judged by errMap rather than by failed, so a doParse error alone also leads
        // to the result view.
        if (errMap.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("导入成功", "InvoiceImportPlugin_1", "imc-sim-formplugin"));
        } else {
            InvoiceBatchFileImportUtil.showBatchFileImportResult(workbook, fileName, getView(), invoices.size(), failed, errMap);
        }
    }

    /**
     * 折扣行（doParse 按折扣金额或折扣率拆出）：金额为负的折扣额，税额按被折扣行税率计算
     */
    private static void fillDiscountRow(Map<String, Object> row) {
        // Rows whose rowtype is not 折扣行 are left untouched.
        if (!"折扣行".equals(row.get("rowtype"))) {
            return;
        }
        // The discount is the absolute value of discountamount when that field is filled;
        // otherwise it is amount times discountrate, rounded half-up to 2 places. For example,
        // amount 200 with rate 0.05 gives 10.00.
        BigDecimal discount = StringUtils.isNotBlank(row.get("discountamount"))
                ? new BigDecimal(row.get("discountamount").toString()).abs()
                : new BigDecimal(row.get("amount").toString()).multiply(new BigDecimal(row.get("discountrate").toString()))
                .setScale(2, BigDecimal.ROUND_HALF_UP);
        // countTaxMount receives the negated discount and the row's tax rate; its returned amount
        // and tax are BigDecimals that replace the row's values.
        Map<String, Object> amounts = InvoiceBatchFileImportUtil.countTaxMount("0", null, row.get("taxrate").toString(),
                null, discount.negate().toPlainString(), "1");
        row.put("amount", amounts.get("amount"));
        row.put("tax", amounts.get("tax"));
        // taxamount is rebuilt as amount plus tax so the three values agree; amount -9.43 with tax
        // -0.57 gives -10.00.
        row.put("taxamount", ((BigDecimal) amounts.get("amount")).add((BigDecimal) amounts.get("tax")));
    }
}
