/*
 * Reads Excel import files against a JSON column template and reports errors back to the user.
 * readTemplate loads the column definitions. doParseAndWriteError walks the sheet from a start
 * row, reads each cell as text, applies defaults and checkValue, then both comments bad cells and
 * records them in errMap. showErrorResult writes the annotated workbook to a temporary file URL
 * and opens a modal result form with the counts and errors. The tax-rate helpers normalize rate
 * text through TaxRateUtil.
 */
package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.model.RowValue;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.TaxRateUtil;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 导入：按模板解析校验、出错单元格加批注、导入结果页，单元格取值与税率格式
 */
public class ExcelHelper {

    /** 增值税税率及征收率 */
    private static final List<String> TAX_RATES = Arrays.asList("0", "0.01", "0.015", "0.03", "0.05", "0.06", "0.09", "0.1",
            "0.11", "0.13", "0.16", "0.17");

    private ExcelHelper() {
    }

    /**
     * 行中是否有非空单元格
     */
    public static boolean isRowNotEmpty(Row row) {
        if (row == null) {
            return false;
        }
        // Iterates only the cells present in the row; a row whose cells all read blank counts as
        // empty.
        for (Cell cell : row) {
            if (StringUtils.isNotBlank(getStringValueFromCell(cell))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 单元格的文本值：日期为 yyyy-MM-dd，数值不带科学计数法与多余的小数0，空单元格为空串
     */
    public static String getStringValueFromCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType cellType = cell.getCellType();
        // Formula cells are read by their cached result type, so the last computed value is used
        // without re-evaluating.
        if (cellType == CellType.FORMULA) {
            cellType = cell.getCachedFormulaResultType();
        }
        switch (cellType) {
            case STRING:
                return cell.getStringCellValue().trim();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // Date-formatted numbers become yyyy-MM-dd text.
                    return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(cell.getDateCellValue());
                }
                // Other numbers lose the exponent and trailing zeros: 1.0E10 becomes 10000000000
                // and 12.50 becomes 12.5.
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            // Blank, error and any other cell types read as an empty string.
            default:
                return "";
        }
    }

    /**
     * 出错的单元格加批注（单元格不存在时新建）
     */
    public static void setCellErrorComment(Cell cell, String errMsg, Row row, int index) {
        // A missing cell is created at the index so the comment has a host.
        Cell target = cell == null ? row.createCell(index) : cell;
        // Any previous comment is removed before the new one is attached.
        target.removeCellComment();
        Sheet sheet = row.getSheet();
        CreationHelper factory = sheet.getWorkbook().getCreationHelper();
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = factory.createClientAnchor();
        // The comment box spans three columns and three rows, starting from the cell.
        anchor.setCol1(index);
        anchor.setCol2(index + 3);
        anchor.setRow1(row.getRowNum());
        anchor.setRow2(row.getRowNum() + 3);
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(factory.createRichTextString(errMsg));
        target.setCellComment(comment);
    }

    /**
     * 列号（从1开始）转列名：1 -> A，27 -> AA
     */
    public static String excelColIndexToStr(int columnIndex) {
        StringBuilder name = new StringBuilder();
        int index = columnIndex;
        while (index > 0) {
            // Bijective base 26: subtracting 1 at each step maps 26 to Z rather than A0. For 28,
            // remainder 1 gives B, then index 1 gives A, so the result is AB. Zero or a negative
            // number gives an empty string.
            int remainder = (index - 1) % 26;
            name.insert(0, (char) ('A' + remainder));
            index = (index - 1) / 26;
        }
        return name.toString();
    }

    /**
     * 读取导入模板（类路径 templateDir/fileName，JSON 数组）的列定义
     */
    public static List<FileField> readTemplate(String templateDir, String fileName) {
        String path = templateDir + "/" + fileName;
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(path)) {
            // A missing resource and an IO failure both become a MsgException that names the path.
            if (in == null) {
                throw new MsgException(String.format(ResManager.loadKDString("导入模板[%s]不存在", "ExcelHelper_0",
                        "imc-bdm-common"), path));
            }
            // The file is read as UTF-8 and parsed as an array of FileField.
            return JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8), FileField.class);
        } catch (IOException e) {
            throw new MsgException(String.format(ResManager.loadKDString("导入模板[%s]读取失败", "ExcelHelper_1",
                    "imc-bdm-common"), path));
        }
    }

    /**
     * 从 startRow 行起按模板列解析每个非空行并校验（必填、长度、格式、可选值），
     * 不通过的单元格加批注并记入 errMap（第xx行xx列 -> 原因）
     */
    public static List<RowValue> doParseAndWriteError(Sheet sheet, List<FileField> fields, int startRow,
                                                      Map<String, String> errMap) {
        // getLastRowNum is zero-based and inclusive, hence the +1 capacity and the <= bound.
        List<RowValue> rows = new ArrayList<>(sheet.getLastRowNum() + 1);
        for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            // 合计行（序号列为“合计”）导入时不取，不校验
            if (!isRowNotEmpty(row) || getStringValueFromCell(row.getCell(0)).contains("合计")) {
                continue;
            }
            boolean right = true;
            List<RowValue.CellValue> cells = new ArrayList<>(fields.size());
            for (FileField field : fields) {
                // Template column indexes are one-based; POI cell indexes are zero-based.
                int index = field.getColIndex() - 1;
                String value = getStringValueFromCell(row.getCell(index));
                // A blank cell takes the template default before validation, so defaults are
                // checked like user input.
                if (StringUtils.isBlank(value) && StringUtils.isNotBlank(field.getDefaultValue())) {
                    value = field.getDefaultValue();
                }
                String errMsg = checkValue(field, value);
                if (errMsg != null) {
                    right = false;
                    // The comment goes on the original cell, which is created if missing.
                    setCellErrorComment(row.getCell(index), errMsg, row, index);
                    String prefix = row.getRowNum() < 9 ? "0" : "";
                    errMap.put(String.format(ResManager.loadKDString("第%1$s%2$s行%3$s列", "ExcelHelper_2", "imc-bdm-common"),
                            prefix, row.getRowNum() + 1, excelColIndexToStr(index + 1)), errMsg);
                }
                // Values are kept even when invalid; the row's right flag tells callers whether
                // the row may be used.
                cells.add(new RowValue.CellValue(field.getFieldCode(), value));
            }
            rows.add(new RowValue(right, cells));
        }
        return rows;
    }

    /**
     * @return 校验不通过的原因（模板有提示时用模板的提示），通过为null
     */
    private static String checkValue(FileField field, String value) {
        // When the template has its own error message, it replaces every default message below.
        String errMsg = field.getRegexErrorMsg();
        // A blank value fails only when the field is required, and it skips the remaining checks.
        if (StringUtils.isBlank(value)) {
            if (Boolean.TRUE.equals(field.getRequired())) {
                return StringUtils.isNotBlank(errMsg) ? errMsg : String.format(ResManager.loadKDString("%s不能为空",
                        "ExcelHelper_3", "imc-bdm-common"), field.getFieldName());
            }
            return null;
        }
        // Length is counted in GBK bytes, so each Chinese character counts as two: ten of them
        // exceed a maximum length of 19.
        if (field.getMaxLength() != null && value.getBytes(java.nio.charset.Charset.forName("GBK")).length > field.getMaxLength()) {
            return StringUtils.isNotBlank(errMsg) ? errMsg : String.format(ResManager.loadKDString("%1$s长度不能大于%2$s个字符",
                    "ExcelHelper_4", "imc-bdm-common"), field.getFieldName(), field.getMaxLength());
        }
        // Pattern.matches requires the whole value to match, not just a part.
        if (StringUtils.isNotBlank(field.getRegex()) && !Pattern.matches(field.getRegex(), value)) {
            return StringUtils.isNotBlank(errMsg) ? errMsg : String.format(ResManager.loadKDString("%s数据格式错误",
                    "ExcelHelper_5", "imc-bdm-common"), field.getFieldName());
        }
        // Allowed values are separated by ~~~ and compared exactly, including case.
        if (StringUtils.isNotBlank(field.getContainsContent())
                && !Arrays.asList(field.getContainsContent().split("~~~")).contains(value)) {
            return StringUtils.isNotBlank(errMsg) ? errMsg : String.format(ResManager.loadKDString("%s内容填写错误",
                    "ExcelHelper_6", "imc-bdm-common"), field.getFieldName());
        }
        return null;
    }

    /**
     * 导入有失败行时：带批注的文件存为临时文件，打开导入结果页（总行数、成功、失败、下载地址、错误信息）
     *
     * @param actionId 结果页关闭时回调的标识
     * @param formId   结果页
     */
    public static void showErrorResult(Workbook workbook, int total, int success, Map<String, String> errMap, String fileName,
                                       AbstractFormPlugin plugin, String actionId, String formId) {
        String url;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // Saves the annotated workbook in the temporary file cache, with timeout argument
            // 5000, and gets a download URL for it.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new MsgException(String.format(ResManager.loadKDString("导入结果文件生成失败:%s", "ExcelHelper_7",
                    "imc-bdm-common"), e.getMessage()));
        }
        // The result form reads these keys; failed lines are derived as total minus success.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("totalline", total);
        customParams.put("successline", success);
        customParams.put("failline", total - success);
        customParams.put("url", url);
        customParams.put("errMap", errMap);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the modal form calls back the plugin with actionId.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 税率是否为增值税税率或征收率（13%、13、0.13 均可）
     */
    public static boolean isNormalTaxRate(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return false;
        }
        // percent2Point turns percent text into a decimal string before the number check, and
        // convertTaxRate then yields the text that is compared with TAX_RATES.
        String rate = TaxRateUtil.percent2Point(taxRate.trim());
        return BigDecimalUtil.isNumber(rate) && TAX_RATES.contains(TaxRateUtil.convertTaxRate(rate));
    }

    /**
     * 存库的税率格式（小数）：13%、13 -> 0.13
     */
    public static String getDBTaxRate(String taxRate) {
        return TaxRateUtil.okTaxRate(taxRate);
    }
}
