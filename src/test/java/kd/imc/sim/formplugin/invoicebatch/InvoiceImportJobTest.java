/*
 * Runs invoice import scenarios through HostRunner and inspects the saved sim_vatinvoice or
 * sim_vatinvoice_vehicles records and the result form opened afterwards. Several tests build their
 * input on the fly. They copy a resource workbook into a JUnit temp directory, change cells with
 * Apache POI, and point the scenario at the new file, either by text replacement or through the
 * first event's file. Errors come back in errMap, keyed by row and column.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.lastSavedBy;
import static kd.imc.sim.formplugin.bill.originalbill.SubmitOriginalBillsJobTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/**
 * 发票导入：导入模板（折扣拆行、错误行）、税局导出文件、机动车发票引入，以及模板导入的校验规则
 */
public class InvoiceImportJobTest {

    /**
     * Saved invoices keyed by invoiceno through the shared helper.
     */
    private static Map<String, JSONObject> invoicesByNo(JSONObject result) {
        return lastSavedBy(result, "sim_vatinvoice", "invoiceno");
    }

    private static JSONObject importResult(JSONObject result) {
        // Asserts that the first form opened is the import result page and returns the parameters
        // passed to it, where errMap sits.
        JSONArray forms = result.getJSONObject("view").getJSONArray("forms");
        assertEquals("sim_inv_import_result", forms.getJSONObject(0).getString("formId"));
        return forms.getJSONObject(0).getJSONObject("customParams");
    }

    @Test
    void importTemplateSplitsDiscountRowAndReportsBadRow() throws IOException {
        JSONObject result = HostRunner.run(scenario("import-invoices.json"));
        Map<String, JSONObject> invoices = invoicesByNo(result);
        assertEquals(2, invoices.size());
        JSONObject laptop = invoices.get("00000101");
        assertEquals("026", laptop.getString("invoicetype"));
        // The template's discount becomes its own row at index 1, with rowtype 1 and a negative
        // amount and tax. compareTo ignores scale, so -1000 and -1000.00 both pass.
        JSONArray items = laptop.getJSONArray("items");
        assertEquals(3, items.size());
        assertEquals("1", items.getJSONObject(1).getString("rowtype"));
        assertEquals(0, new BigDecimal("-1000").compareTo(items.getJSONObject(1).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("-130").compareTo(items.getJSONObject(1).getBigDecimal("tax")));
        assertEquals("007", invoices.get("00000102").getString("invoicetype"));
        // The bad row gives an errMap entry keyed by row 6, column D.
        assertEquals("发票种类内容填写错误", importResult(result).getJSONObject("errMap").getString("第06行D列"));
    }

    @Test
    void importTaxExportGroupsDetailsByInvoice() throws IOException {
        JSONObject result = HostRunner.run(scenario("import-tax-export.json"));
        Map<String, JSONObject> invoices = invoicesByNo(result);
        assertEquals(2, invoices.size());
        JSONObject normal = invoices.get("26442000000000001001");
        assertEquals("082", normal.getString("invoicetype"));
        assertEquals(2, normal.getJSONArray("items").size());
        JSONObject special = invoices.get("26442000000000001002");
        assertEquals("081", special.getString("invoicetype"));
        // The second invoice keeps invoicestatus 2 and is placed on org 100.
        assertEquals("2", special.getString("invoicestatus"));
        assertEquals(100L, special.getLongValue("orgid"));
        assertEquals("处理成功", result.getJSONObject("view").getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    /** 一张发票不通过时结果页只列它的错误，明细页的合计行与导入一样跳过 */
    @Test
    void importTaxExportReportsOnlyRealRefusals(@TempDir File dir) throws IOException {
        File file = new File(dir, "tax-export.xlsx");
        try (InputStream in = new FileInputStream("src/test/resources/import/tax-export.xlsx");
             Workbook workbook = new XSSFWorkbook(in); OutputStream out = new FileOutputStream(file)) {
            // Row index 2 is the third sheet row and cell index 7 is column H, which gives the key
            // 第03行H列.
            Row row = workbook.getSheetAt(0).getRow(2);
            row.removeCell(row.getCell(7));
            workbook.write(out);
        }
        JSONObject result = HostRunner.run(scenario("import-tax-export.json").replace("src/test/resources/import/tax-export.xlsx", file.getPath()));
        // The whole errMap is compared as text, so any extra entry, for example one for the
        // summary row, fails the check.
        assertEquals("{\"第03行H列\":\"购买方名称不能为空\"}", importResult(result).getString("errMap"));
    }

    @Test
    void importVehicleInvoicesChecksEachRow(@TempDir File dir) throws IOException {
        JSONObject result = HostRunner.run(scenario("import-vehicle-invoices.json"));
        JSONObject ret = result.getJSONObject("return");
        assertEquals(1, ret.getIntValue("success"));
        // logs maps row key 2 to its messages, and that row fails on the invoice code format while
        // success counts 1.
        assertEquals("发票代码格式有误", ret.getJSONObject("logs").getJSONArray("2").getString(0));
        JSONObject vehicle = result.getJSONObject("saved").getJSONArray("sim_vatinvoice_vehicles").getJSONObject(0);
        assertEquals("005", vehicle.getString("invoicetype"));
        assertEquals("1", vehicle.getString("version"));
        // 享受优惠政策写作“使用”并填了优惠内容：照样导入，政策保留
        File file = new File(dir, "policy.xlsx");
        try (InputStream in = new FileInputStream("src/test/resources/import/vehicles.xlsx");
             Workbook workbook = new XSSFWorkbook(in); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Column 23 gets the header zzstsgl, and row 1 sets column 22 to 使用 and fills column
            // 23. The policy text must be saved under zzstsgl, with taxpremark 1.
            sheet.getRow(0).createCell(23).setCellValue("zzstsgl");
            sheet.getRow(1).getCell(22).setCellValue("使用");
            sheet.getRow(1).createCell(23).setCellValue("简易征收");
            workbook.write(out);
        }
        result = HostRunner.run(scenario("import-vehicle-invoices.json").replace("src/test/resources/import/vehicles.xlsx", file.getPath()));
        assertEquals(1, result.getJSONObject("return").getIntValue("success"), result.getString("return"));
        vehicle = result.getJSONObject("saved").getJSONArray("sim_vatinvoice_vehicles").getJSONObject(0);
        assertEquals("1", vehicle.getString("taxpremark"));
        assertEquals("简易征收", vehicle.getString("zzstsgl"));
    }

    @Test
    void importTemplateChecksRejectDuplicateSellerSpecialAndTotals(@TempDir File dir) throws IOException {
        // Five rows, each with one failure. 00000101 duplicates the seeded invoice, 00000104 has
        // another seller tax number, and 00000105 is a paper special invoice with empty buyer
        // address and phone. 00000106 has a header amount of 600 against a 500 detail, and
        // 00000107 gets a non-numeric amount.
        String seller = "91440300MA5EXAMPLE";
        Object[][] rows = {
            {"044002600111", "00000101", "电子普通发票", seller, "", "", 500, 65, 565},
            {"044002600111", "00000104", "电子普通发票", "91110000MA5OTHER01", "", "", 500, 65, 565},
            {"044002600111", "00000105", "纸质专用发票", seller, "", "", 500, 65, 565},
            {"044002600111", "00000106", "电子普通发票", seller, "", "", 600, 65, 665},
            {"044002600111", "00000107", "电子普通发票", seller, "", "", 500, 65, 565}};
        File file = new File(dir, "checks.xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("发票");
            // Rows 0 and 1 hold a title and a header, so data starts at sheet row 2.
            sheet.createRow(0).createCell(0).setCellValue("发票导入模板");
            sheet.createRow(1).createCell(0).setCellValue("表头");
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i + 2);
                Object[] v = rows[i];
                // Each row has 38 cells. The detail is quantity 5 × price 100 = 500, with 65 tax
                // at 13% and 565 in total, matching the header values v[6] to v[8] except in the
                // 600 row.
                Object[] cells = {"", v[0], v[1], v[2], "蓝票", "正常", "2026-12-01", v[3], "广州采购有限公司",
                    "91440101MA5BUYER01", v[4], v[5], "", "普通征税", "", v[6], v[7], v[8], "", "", "", "", "", "",
                    "*计算机*键盘", "1090511030000000000", "", "个", 5, 100, 500, "13%", 65, 565, "", "", "不享受", ""};
                for (int c = 0; c < cells.length; c++) {
                    // Numbers are written as numeric cells and strings as text; the cast fails for
                    // any other type.
                    if (cells[c] instanceof Number) {
                        row.createCell(c).setCellValue(((Number) cells[c]).doubleValue());
                    } else {
                        row.createCell(c).setCellValue((String) cells[c]);
                    }
                }
            }
            // Sheet row 6 is the fifth data row, 00000107, and cell 30 is its detail amount,
            // overwritten with text that uses letters instead of zeros.
            sheet.getRow(6).getCell(30).setCellValue("5OO");
            workbook.write(out);
        }
        JSONObject scenario = JSON.parseObject(scenario("import-invoices.json"));
        scenario.getJSONArray("events").getJSONObject(0).put("file", file.getPath());
        // Replaces the scenario's invoices with one existing invoice, 044002600111/00000101 from
        // this seller, which makes the first row a duplicate.
        scenario.getJSONObject("data").put("sim_vatinvoice", JSON.parseArray(
                "[{\"id\": 9, \"invoicecode\": \"044002600111\", \"invoiceno\": \"00000101\", \"salertaxno\": \"" + seller + "\"}]"));
        JSONObject result = HostRunner.run(scenario.toJSONString());
        // The saved map must have no sim_vatinvoice key, so none of the five rows is stored.
        assertTrue(!result.getJSONObject("saved").containsKey("sim_vatinvoice"), result.getString("saved"));
        // All errMap messages are joined into one string, so each check ignores which row key a
        // message sits under.
        String errors = importResult(result).getJSONObject("errMap").values().toString();
        assertTrue(errors.contains("该发票已存在，请勿重复导入"), errors);
        assertTrue(errors.contains("销方税号与当前组织不一致"), errors);
        assertTrue(errors.contains("专票时购方地址电话必填"), errors);
        assertTrue(errors.contains("明细金额之和与汇总金额不一致"), errors);
        assertTrue(errors.contains("类型转换错误，请填入数字类型"), errors);
    }
}
