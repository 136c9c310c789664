/*
 * Runs list and platform scenarios for printing, downloading, mailing and exporting invoices. Each
 * test checks what reached the tax platform or mail server, what the list saved, and which URL or
 * form was opened. Every test except lqptInvoiceGetsItsFiles goes through run(), which fails on
 * any event error. That test drives IssuePlatformFixture instead, submitting one invoice and
 * running the upload task. Two tests fetch the produced file, from the attachment file service or
 * the invoice's own URL, and count its pages with PDFBox.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostRunner;
import kd.imc.sim.task.IssuePlatformFixture;

/**
 * 发票查询列表的输出：纸票打印、电票打印（合并PDF）、下载数电发票文件、邮件重发；乐企发票的文件
 */
public class InvoiceOutputJobsTest {

    /**
     * Runs a scenario and fails with the errors array as text if any event errored.
     */
    private static JSONObject run(String scenarioText) {
        JSONObject result = HostRunner.run(scenarioText);
        assertTrue(result.getJSONArray("errors").isEmpty(), result.getString("errors"));
        return result;
    }

    /**
     * The last form the view opened, meaning the newest dialog or page.
     */
    private static JSONObject lastForm(JSONObject result) {
        JSONArray forms = result.getJSONObject("view").getJSONArray("forms");
        return forms.getJSONObject(forms.size() - 1);
    }

    @Test
    void paperPrintOne() throws IOException {
        JSONObject result = run(scenario("paper-print.json"));
        // The TaxPlatformServer log holds one entry per print request; one invoice gives one
        // entry.
        JSONArray prints = result.getJSONObject("servers").getJSONObject("TaxPlatformServer").getJSONArray("prints");
        assertEquals(1, prints.size());
        assertEquals("00000201", prints.getJSONObject(0).getString("fphm"));
        assertEquals("HP LaserJet 1020", prints.getJSONObject(0).getString("printer_name"));
        // printflag "1" marks success; the failing print in printRefusals gets "2" instead.
        assertEquals("1", result.getJSONObject("saved").getJSONArray("sim_vatinvoice").getJSONObject(0).getString("printflag"));
        assertEquals("发票打印成功", lastForm(result).getString("caption"));
    }

    @Test
    void elecPrintTwoIntoOnePdf() throws IOException {
        // The first URL the view opened points at the merged PDF.
        String url = run(scenario("elec-print.json")).getJSONObject("view").getJSONArray("urls").getString(0);
        // The path runs from just after "path=" (five characters) to the first '&'. The URL must
        // therefore list path before any other '&'-separated parameter.
        String path = url.substring(url.indexOf("path=") + 5, url.indexOf('&'));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
             PDDocument merged = PDDocument.load(in)) {
            // Two invoices merged into one file give two pages.
            assertEquals(2, merged.getNumberOfPages());
        }
    }

    @Test
    void downloadAllElectronicFile() throws IOException {
        JSONObject result = run(scenario("download-allele-file.json"));
        // The view opens the file by its generated name; the saved invoice then records the PDF
        // address and downloadflag "2".
        assertTrue(result.getJSONObject("view").getJSONArray("urls").getString(0).endsWith("26440000000000000401_2000.00_20261201100500.pdf"));
        JSONArray saved = result.getJSONObject("saved").getJSONArray("sim_vatinvoice");
        JSONObject invoice = saved.getJSONObject(saved.size() - 1);
        assertTrue(invoice.getString("pdffileurl").endsWith("/files/ORD-E2.pdf"));
        assertEquals("2", invoice.getString("downloadflag"));
    }

    @Test
    void resendOneByMail() throws IOException {
        JSONObject result = run(scenario("resend-mail.json"));
        // The first mail sent through MessageServer; its body must carry both the invoice number
        // and the PDF link.
        JSONObject mail = result.getJSONObject("servers").getJSONObject("MessageServer").getJSONArray("mails").getJSONObject(0);
        assertEquals("buyer@example.com", mail.getString("to"));
        assertTrue(mail.getString("body").contains("号码00000301") && mail.getString("body").contains("/files/ORD-R1.pdf"));
    }

    /** 未选行导出时按列表的查询条件导出 */
    @Test
    void exportUsesTheListFilter() throws IOException {
        // OrderedField keeps the keys in file order when the edited object is written back to
        // text.
        JSONObject scenario = JSON.parseObject(scenario("void-from-list.json"), Feature.OrderedField);
        // Reuses the void-from-list scenario; clearing its selected rows sends the export down the
        // filter path.
        scenario.getJSONObject("form").put("selected", new JSONArray());
        // Replaces the user's first permission item with sim_bdm_derive before the run.
        scenario.getJSONObject("data").getJSONArray("perm_user_permitem").getJSONObject(0).put("permitem", "sim_bdm_derive");
        // Replaces all events: set two filters, on orgid and on issuetime, then click tblexport.
        scenario.put("events", JSON.parseArray("[{\"event\": \"setFilter\", \"filters\": [[\"orgid\", \"=\", 100], "
                + "[\"issuetime\", \">=\", \"2026-12-01\"]]}, {\"event\": \"itemClick\", \"key\": \"tblexport\"}]"));
        JSONObject dialog = lastForm(run(scenario.toJSONString()));
        assertEquals("sim_export_invoice_dialog", dialog.getString("formId"));
        // search_date carries the value of the issuetime filter.
        assertEquals("2026-12-01", dialog.getJSONObject("customParams").getString("search_date"));
        // exportFilters arrives as a JSON string. Its second entry is the issuetime filter, so the
        // filters keep the order in which they were set.
        JSONArray filters = JSON.parseArray(dialog.getJSONObject("customParams").getString("exportFilters"));
        assertEquals("issuetime", filters.getJSONObject(1).getString("property"));
    }

    /** 乐企发票上传成功时带回版式文件地址：发票有文件地址与文件记录，平台按地址提供文件 */
    @Test
    void lqptInvoiceGetsItsFiles() throws Exception {
        // try-with-resources closes the fixture when the test ends, whether it passes or fails.
        try (IssuePlatformFixture platform = new IssuePlatformFixture()) {
            // Loads the lqpt data set; the ${stub} prefix is passed to the fixture to resolve.
            platform.load(IssuePlatformFixture.lqptData("${stub}/lqpt"));
            // Submits invoice 41 first, then runs the lqpt task that uploads it.
            platform.submit(41L);
            platform.runLqptTask();

            DynamicObject invoice = platform.row("sim_vatinvoice", 41L);
            assertEquals("0", invoice.getString("issuestatus"));
            assertTrue(invoice.getString("pdffileurl").endsWith("/files/ORD-TG-0001.pdf"));
            // Three sim_vatinvoice_file rows are written.
            assertEquals(3, platform.rows("sim_vatinvoice_file").size());
            // Reads the PDF straight from pdffileurl, so the platform must serve that address; the
            // file holds one page.
            try (InputStream in = new URL(invoice.getString("pdffileurl")).openStream(); PDDocument pdf = PDDocument.load(in)) {
                assertEquals(1, pdf.getNumberOfPages());
            }
        }
    }

    /** 设备未连接所选打印机时打印失败；电票打印只收电子发票 */
    @Test
    void printRefusals() throws IOException {
        // Swaps the selected printer for a name the device is not connected to. The replace only
        // hits if the scenario text has exactly this spacing.
        JSONObject failed = run(scenario("paper-print.json").replace("\"value\": \"HP LaserJet 1020\"", "\"value\": \"Canon LBP2900\""));
        assertEquals("2", failed.getJSONObject("saved").getJSONArray("sim_vatinvoice").getJSONObject(0).getString("printflag"));
        JSONObject page = lastForm(failed);
        assertEquals("发票打印失败", page.getString("caption"));
        assertTrue(page.getJSONObject("customParams").getString("printErrorMsg").contains("未连接打印机Canon LBP2900"));

        // Changes invoicetype from 026 to 007 in the scenario text. The electronic print then
        // refuses the invoice with a message naming its code and number.
        JSONObject paper = run(scenario("elec-print.json").replace("\"invoicetype\": \"026\"", "\"invoicetype\": \"007\""));
        assertEquals("发票代码：044002602611，发票号码：00000301非电票不能电票打印",
                paper.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
    }
}
