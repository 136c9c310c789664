/*
 * Parses the first sheet of an invoice import workbook into groups of validated row maps and
 * builds the related tax figures and error report. doParse drives the flow: checkRowData groups
 * the sheet's rows by invoice code plus number (or by bill number when passType is "bill"), then
 * parseRows checks each cell against its FileField. Any failure goes to setBaseErrorMessage, which
 * writes a cell comment and an entry in the caller's errMap. Rates are then normalised and
 * discounted rows are split into pairs. Separately, countTaxMount derives amount and tax,
 * queryTaxNumber loads the org's goods, and showBatchFileImportResult shows the annotated workbook
 * in a modal form.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static java.math.BigDecimal.ROUND_HALF_UP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class InvoiceBatchFileImportUtil {

    private static final Log LOGGER = LogFactory.getLog(InvoiceBatchFileImportUtil.class);

    /**
     * Returns group key to validated rows; a row with any field error is dropped because parseRows
     * returns null, but its errors stay in errMap, and a group with no surviving rows is left out.
     * starRow is the zero-based index of the first data row.
     */
    public static Map<String, LinkedList<Map<String, Object>>> doParse(Workbook workbook, List<FileField> fields,
                                                                      int starRow, Map<String, String> errMap,String passType) {
        Sheet sheet = workbook.getSheetAt(0);
        Map<String, LinkedList<Map<String, Object>>> list = new HashMap<>(sheet.getLastRowNum());

        Map<String, LinkedList<Row>> mapSheet = checkRowData(sheet, fields, starRow, passType);
        for (Map.Entry<String, LinkedList<Row>> entry : mapSheet.entrySet()) {
            LinkedList<Map<String, Object>> rowListMap = new LinkedList<>();
            for (Row hss : entry.getValue()) {
                if (ExcelHelper.isRowNotEmpty(hss)) {
                    Map<String, Object> rowMap = parseRows(hss, fields, errMap);
                    if(null != rowMap){

                        // Taxrate is always rewritten, so a blank rate becomes "" and any other
                        // rate goes through formartRate1 to a decimal form.
                        rowMap.put("taxrate", formartRate1(rowMap.get("taxrate")));
                        if(StringUtils.isNotBlank(rowMap.get("discountrate"))){
                            // Discount rate becomes a fraction, e.g. "10%" or "10" gives "0.1"
                            // while "0.9" is kept as is.
                            rowMap.put("discountrate", formartRate(rowMap.get("discountrate")));
                        }
                        rowListMap.add(rowMap);
                        //拆行
                        if(StringUtils.isNotBlank(rowMap.get("discountamount"))){
                            Object str = rowMap.get("discountamount");
                            Object amount = rowMap.get("amount");
                            // Both values are compared as absolute floats, so a discount of -30
                            // against an amount of 100 passes and splits the row, while 0 adds no
                            // discount row; a larger discount throws MsgException and ends the
                            // whole parse, not just this row.
                            if(Math.abs(Float.parseFloat(str.toString())) > Math.abs(Float.parseFloat(amount.toString()))){
                                throw new MsgException(ResManager.loadKDString("折扣金额大于金额！", "InvoiceBatchFileImportUtil_0", "imc-sim-service"));
                            }else if(Math.abs(Float.parseFloat(str.toString())) > 0f){
                                Map<String, Object> newMap = parseDiscountRow(rowMap);
                                // The discounted row was added first, so each discount row
                                // directly follows the row it belongs to; discountamount is
                                // checked before discountrate, so a row holding both splits by the
                                // amount rule only.
                                rowListMap.add(newMap);
                            }
                        }else if(StringUtils.isNotBlank(rowMap.get("discountrate"))){
                            Object str = rowMap.get("discountrate");
                            // Only a fraction strictly between 0 and 1 splits the row, e.g. "0.9"
                            // splits while "1" or "0" leaves the row whole.
                            if(Math.abs(Float.parseFloat(str.toString())) > 0f && Math.abs(Float.parseFloat(str.toString())) < 1f){
                                Map<String, Object> newMap = parseDiscountRow(rowMap);
                                rowListMap.add(newMap);
                            }
                        }
                    }
                }
            }
            if (rowListMap.size() > 0)
                list.put(entry.getKey(), rowListMap);
        }
        return list;
    }

    /**
     * Mutates the given map and returns a shallow copy, so both maps share the same Row and
     * rowIndex. The original is marked as the discounted row with an empty discountrow and its
     * discount rate or amount cleared. The copy is marked as the discount row with discountrow "1"
     * and keeps the discount values for later computation.
     */
    private static Map<String, Object> parseDiscountRow(Map<String, Object> map) {
        HashMap<String, Object> newMap = new HashMap<>(map.size());
        newMap.putAll(map);
        map.put("rowtype", "被折扣行");
        map.put("discountrow", "");
        newMap.put("rowtype", "折扣行");
        newMap.put("discountrow", "1");
        if(StringUtils.isNotBlank(map.get("discountrate"))){
            map.put("discountrate", "");
        }
        if(StringUtils.isNotBlank(map.get("discountamount"))){
            map.put("discountamount", "");
        }
        return newMap;
    }

    /**
     * Turns rate text into a fraction string, with blank giving "0": text with a dot and no
     * percent sign is taken as already a fraction ("0.13"), while "13%" and "13" both give "0.13";
     * non-numeric text throws NumberFormatException.
     */
    private static String formartRate(Object obj) {
        String result = "0";
        if (StringUtils.isBlank(obj)){
            return result;
        }
        String param = obj.toString();
        if (param.contains(".") && !param.contains("%")) {
            result = param;
        } else if (param.contains("%")){
            result = new BigDecimal(param.replace("%", "")).divide(new BigDecimal("100")).toString();
        } else {
            result = new BigDecimal(param).divide(new BigDecimal("100")).toString();
        }
        return result;
    }

    /**
     * Same conversion as formartRate, except blank gives "" and a non-blank result is passed
     * through TaxRate.getRateStr to get the rate string used on the row.
     */
    private static String formartRate1(Object obj) {
        String result = "";
        if (StringUtils.isBlank(obj)){
            return result;
        }
        String param = obj.toString();
        if (param.contains(".") && !param.contains("%")) {
            result = param;
        } else if (param.contains("%")){
            result = new BigDecimal(param.replace("%", "")).divide(new BigDecimal("100")).toString();
        } else {
            result = new BigDecimal(param).divide(new BigDecimal("100")).toString();
        }
        BigDecimal taxRate = new BigDecimal(result);
        return TaxRate.getRateStr(taxRate);
    }
    /**
     * Builds a map of rowIndex, the Row itself and one entry per field code that passes. For each
     * field it applies, in order, the default value, then the required, GBK length, regex and
     * allowed-value checks. The first failing check records an error and skips that field, but the
     * remaining fields are still checked, so one row can report several errors. Returns null if
     * any field failed.
     */
    private static Map<String, Object> parseRows(Row row, List<FileField> fields, Map<String, String> errMap) {
        Map<String, Object> map = new HashMap<>(fields.size(), 1);
        Integer rowNum = row.getRowNum();
        map.put("rowIndex", rowNum);
        // The Row is kept so later steps can comment on the original cells.
        map.put("row", row);

        int index;
        Boolean flag = Boolean.TRUE;
        try {
            for (FileField field : fields) {
                index = -1;
                String errMsg = field.getRegexErrorMsg();
                try {
                    // FileField column indexes are one-based, while POI cells are zero-based.
                    index = field.getColIndex() - 1;
                    String value = getCellValue(row.getCell(index));


                    // The default is applied before the required check, so a field with a default
                    // never fails as empty.
                    if (StringUtils.isBlank(value) && StringUtils.isNotBlank(field.getDefaultValue())) {
                        value = field.getDefaultValue();
                    }
                    if (field.getRequired() && StringUtils.isBlank(value)) {
                        setBaseErrorMessage(row, field, errMap, StringUtils.isNotBlank(errMsg)?errMsg:String.format(ResManager.loadKDString("%s不能为空", "InvoiceBatchFileImportUtil_1", "imc-sim-service"), field.getFieldName()));
                        flag = Boolean.FALSE;
                        continue;
                    }
                    // Length is counted in GBK bytes, so each Chinese character counts as 2: a
                    // two-character Chinese value is 4 bytes and fails a maxLength of 3.
                    if (null != field.getMaxLength() && getStringGBKLength(value) > field.getMaxLength()) {
                        setBaseErrorMessage(row, field, errMap, StringUtils.isNotBlank(errMsg)?errMsg:String.format(ResManager.loadKDString("%s长度不能大于%d个字符", "InvoiceBatchFileImportUtil_2", "imc-sim-service"), field.getFieldName(), field.getMaxLength()));
                        flag = Boolean.FALSE;
                        continue;
                    }
                    if (StringUtils.isNotBlank(field.getRegex()) && StringUtils.isNotBlank(value) && !Pattern.matches(field.getRegex(), value)) {
                        // A buyerphone value that fails the regex is accepted and stored when
                        // phone checking is off for the current org.
                        if ("buyerphone".equals(field.getFieldCode()) && !(MsgAuthSettingCacheHelper.isCheckPhone(RequestContext.get().getOrgId()))){
                            LOGGER.info(String.format("手机号:%s不校验", value));
                        }else{
                            setBaseErrorMessage(row, field, errMap, StringUtils.isNotBlank(errMsg)?errMsg:ResManager.loadKDString("数据格式错误", "InvoiceBatchFileImportUtil_3", "imc-sim-service"));
                            flag = Boolean.FALSE;
                            continue;
                        }
                    }

                    if (StringUtils.isNotBlank(field.getContainsContent()) && StringUtils.isNotBlank(value)) {
                        // Allowed values are separated by "~~~" and must match exactly, e.g.
                        // "A~~~B" accepts only "A" or "B".
                        List<String> arr = Arrays.asList(field.getContainsContent().split("~~~"));
                        if (!arr.contains(value)) {
                            setBaseErrorMessage(row, field, errMap, StringUtils.isNotBlank(errMsg)?errMsg:String.format(ResManager.loadKDString("%s内容填写错误", "InvoiceBatchFileImportUtil_4", "imc-sim-service"), field.getFieldName()));
                            flag = Boolean.FALSE;
                            continue;
                        }
                    }
                    map.put(field.getFieldCode(), value);
                } catch (IllegalArgumentException | java.lang.IllegalStateException e) {
                    errMsg = e.getMessage();
                    setBaseErrorMessage(row, field, errMap, StringUtils.isNotBlank(errMsg)?errMsg:String.format(ResManager.loadKDString("%s对应数据类型不正确", "InvoiceBatchFileImportUtil_5", "imc-sim-service"), field.getFieldName()));
                    flag = Boolean.FALSE;
                }
            }
        } catch (Exception e) {
            // Any other exception fails the whole row and is only logged, with no entry in errMap.
            flag = Boolean.FALSE;
            LOGGER.error(e);
        }
        return flag ? map : null;
    }

    /**
     * Returns "" for a missing cell. Date cells become yyyy-MM-dd, and numbers use Java double
     * text, so 5 gives "5.0" while 1.2345678901E10 is expanded to "12345678901". A formula cell
     * returns its numeric result, or its string result when reading a number throws.
     */
    private static String getCellValue(Cell cell) {
        if (null == cell) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        CellType cellType = cell.getCellType();
        switch (cellType) {
            case STRING:
                return cell.getStringCellValue().trim();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue()).trim();
            case FORMULA:
                try {
                    return String.valueOf(cell.getNumericCellValue());
                } catch (java.lang.IllegalStateException e) {
                    return String.valueOf(cell.getRichStringCellValue());
                }
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return sdf.format(cell.getDateCellValue());
                } else {
                    String cellValue = String.valueOf(cell.getNumericCellValue());
                    if (cellValue.contains("e") || cellValue.contains("E")) {
                        cellValue = new BigDecimal(cellValue).stripTrailingZeros().toPlainString();
                    }
                    return cellValue;
                }
            default:
                return cell.getStringCellValue().trim();
        }
    }

    /**
     * Groups rows from starNum through the last row, in sheet order, by the text of their key
     * cells; null rows are skipped. When a key field is absent, its column defaults to 0 or 1.
     * Rows whose key cells are all blank share the "" group.
     */
    private static Map<String, LinkedList<Row>> checkRowData(Sheet sheet, List<FileField> fields, Integer starNum,String passType) {
        Map<String, LinkedList<Row>> listMap = new HashMap<>();
        //发票/清单代码列号
        Integer first  = 0;
        //发票/清单号列号
        Integer second = 1;
        for (FileField field : fields) {
            if(!"bill".equals(passType)){
                if (field.getFieldCode().equals("invoicecode")) {
                    first = field.getColIndex()-1;
                }
                if (field.getFieldCode().equals("invoiceno")) {
                    second = field.getColIndex()-1;
                }
            }else{
                if (field.getFieldCode().equals("billno")) {
                    first = field.getColIndex()-1;
                    // In bill mode only the first billno field sets the column.
                    break;
                }
            }
        }

        for (int i = starNum; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (null == row) {
                continue;
            } else {
                String billnumberNo=""  ;
                if("bill".equals(passType)){
                    Cell  billnumber = row.getCell(first);
                    billnumberNo = ExcelHelper.getStringValueFromCell(billnumber);
                }else{
                    Cell code = row.getCell(first);
                    Cell no = row.getCell(second);
                    billnumberNo = ExcelHelper.getStringValueFromCell(code)+ExcelHelper.getStringValueFromCell(no)     ;
                }
                // Rows with the same key join the existing list, so all lines of one invoice end
                // up in one group.
                List<Row> list = listMap.get(billnumberNo);
                if (null != list) {
                    list.add(row);
                } else {
                    LinkedList<Row> rowList = new LinkedList<>();
                    rowList.addLast(row);
                    listMap.put(billnumberNo, rowList);
                }
            }
        }
        return listMap;
    }

    /**
     * A null string or an encoding failure gives 0, so the length check then passes.
     */
    private static int getStringGBKLength(String str) {
        int length;
        try {
            length = str.getBytes("GBK").length;
        } catch (Exception e) {
            length = 0;
        }
        return length;
    }

    /**
     * 开票文件导入时，返回处理结果
     * @throws IOException
     */
    public static void showBatchFileImportResult(Workbook workbook, String fileName, IFormView view, int okRwo, int
        failRow, Map<String, String> errMap) throws IOException {

        // The workbook, now carrying the error comments, is written to bytes and saved in the temp
        // file cache to get a download URL for the result form.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        byte[] bookByteAry = out.toByteArray();
        InputStream in = new ByteArrayInputStream(bookByteAry);
        String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>();
        // The row total is the last row index minus one, e.g. a last row index of 11 gives 10.
        customParams.put("totalline", workbook.getSheetAt(0).getLastRowNum() - 1);
        customParams.put("successline", okRwo);
        customParams.put("failline", failRow);
        customParams.put("url", urls);
        customParams.put("errMap", errMap);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("sim_inv_import_result");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }


    /**
     * Builds a three-character flag: the tax-included value, then "1" if quantity and price are
     * both blank, then "1" if the amount is blank. "000"/"001" give amount = price × quantity, and
     * "010" uses the given amount, both tax-exclusive with tax = amount × rate. "100"/"101" and
     * "110" treat the total as tax-inclusive and divide it by 1 + rate. Any other flag or any
     * exception sets errMsg only. On success the map holds errCode "0000" plus amount and tax,
     * both at scale 2.
     */
    public static Map<String, Object> countTaxMount(String taxincludedNo, String quantityNo, String taxrateNo, String
        priceNo, String amountmoneyNo, String invoicenature) {
        Map<String, Object> resultMap = new HashMap<>();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("是否含税:%s,数量:%s,税率:%s,单价:%s,金额:%s,发票行性质;%s", taxincludedNo, quantityNo, taxrateNo, priceNo, amountmoneyNo, invoicenature));
        }
        String qString = "0";
        String aString = "0";
        if (StringUtils.isBlank(quantityNo) && StringUtils.isBlank(priceNo)) {
            qString = "1";
        }
        if (StringUtils.isBlank(amountmoneyNo)) {
            aString = "1";
        }
        // For example, tax-included "1" with price, quantity and amount all given yields "100", so
        // the given amount is ignored and price × quantity is used.
        String flag = taxincludedNo + qString + aString;
        try {
            BigDecimal price = new BigDecimal(StringUtils.isBlank(priceNo) ? "0" : priceNo).setScale(8, ROUND_HALF_UP);
            BigDecimal quantity = new BigDecimal(StringUtils.isBlank(quantityNo) ? "0" : quantityNo).setScale(8,
                ROUND_HALF_UP);
            BigDecimal taxrate = new BigDecimal(taxrateNo).setScale(4, ROUND_HALF_UP);
            BigDecimal amountmoney = new BigDecimal("0");
            BigDecimal taxamount = new BigDecimal("0");
            Boolean isFlag = Boolean.TRUE;
            // A discount line (nature "1") must carry a negative amount and is then always
            // computed from that amount; a non-negative amount sets an error and suppresses the
            // result.
            if (invoicenature.equals("1")) {
                if (amountmoneyNo.trim().startsWith("-")) {
                    flag = taxincludedNo + "10";
                } else {
                    resultMap.put("errMsg", ResManager.loadKDString("折扣行税额计算出错，数据状态非法。", "InvoiceBatchFileImportUtil_6", "imc-sim-service"));
                    isFlag = Boolean.FALSE;
                }
            }
            if (flag.equals("000") || flag.equals("001")) {
                // Tax-exclusive example: price 10, quantity 3, rate 0.13 gives amount 30 and tax
                // 3.90.
                amountmoney = price.multiply(quantity);
                taxamount = amountmoney.multiply(taxrate).setScale(2, ROUND_HALF_UP);
            } else if (flag.equals("010")) {
                amountmoney = new BigDecimal(amountmoneyNo);
                taxamount = amountmoney.multiply(taxrate).setScale(2, ROUND_HALF_UP);
            } else if (flag.equals("100") || flag.equals("101")) {
                BigDecimal money = quantity.multiply(price);
                // Tax-inclusive example with flag "110": 113 / 1.13 = 100.00 as the amount, and
                // tax is 113 - 100.00 = 13.00.
                amountmoney = money.divide((taxrate.add(new BigDecimal("1"))), 2, BigDecimal.ROUND_HALF_UP);
                taxamount = money.subtract(amountmoney).setScale(2, ROUND_HALF_UP);
            } else if (flag.equals("110")) {
                BigDecimal money = new BigDecimal(amountmoneyNo);
                amountmoney = money.divide((taxrate.add(new BigDecimal("1"))), 2, BigDecimal.ROUND_HALF_UP);
                taxamount = money.subtract(amountmoney).setScale(2, ROUND_HALF_UP);
            } else {
                resultMap.put("errMsg", ResManager.loadKDString("税额计算出错，数据状态非法。", "InvoiceBatchFileImportUtil_7", "imc-sim-service"));
                isFlag = Boolean.FALSE;
            }
            if (isFlag) {
                resultMap.put("errCode", "0000");
                resultMap.put("amount", amountmoney.setScale(2, ROUND_HALF_UP));
                resultMap.put("tax", taxamount);
            }
        } catch (Exception e) {
            resultMap.put("errMsg", ResManager.loadKDString("税额计算出错，数据状态非法。", "InvoiceBatchFileImportUtil_7", "imc-sim-service"));
            LOGGER.error("税额计算出错：", e);
        }
        return resultMap;
    }

    /**
     * 判断字符串中是否包含汉字
     */
    public static Boolean isContainChinese(String str) {
        // Matches any single character from U+4E00 to U+9FA5, so one such character anywhere is
        // enough for find() to return true.
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询当前组织的商品信息，按税收分类编码分组.
     * @return Map<String, Map < String, String>> 查询结果
     */
    public static Map<String, Map<String, String>> queryTaxNumber() {
        Map<String, Map<String, String>> result = new HashMap<>();
        String field = "id,taxcode.number,taxcode.mergecode,specifications,price,unit,taxrate,privilegeflag,privilegetype";
        QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(RequestContext.get().getOrgId());
        DynamicObject[] goodsInfo = BusinessDataServiceHelper.load("bdm_goods_info", field, new QFilter[]{orgFilter});
        if (goodsInfo.length > 0) {
            for (DynamicObject object : goodsInfo) {
                Map<String, String> map = new HashMap<>(8);
                map.put("id", object.getString("id"));
                map.put("goodscode", object.getString("taxcode.mergecode"));
                map.put("specification", object.getString("specifications"));
                map.put("unitprice", object.getString("price"));
                map.put("unit", object.getString("unit"));
                map.put("taxrate", object.getString("taxrate"));
                map.put("taxpremark", object.getString("privilegeflag"));
                map.put("zzstsgl", object.getString("privilegetype"));
                map.put("success", "0");
                result.put(object.getString("taxcode.mergecode"), map);
            }
        }
        return result;
    }

    /**
     * rowIndex is zero-based, and the field code must be present in fieldMap. The message goes
     * into a comment on the cell and into errMap under a row/column label. Rows 1–9 are
     * zero-padded, e.g. rowIndex 4 shows as row "05", and the column label comes from
     * excelColIndexToStr of the one-based column. A later error on the same cell replaces the
     * earlier one.
     */
    public static void setErrorMessage(Row row, Integer rowIndex, Map<String, String> errMap, Map<String,
        FileField> fieldMap, String errMsg, String field) {


        Integer numCell = fieldMap.get(field).getColIndex() - 1;
        ExcelHelper.setCellErrorComment(row.getCell(numCell), errMsg, row, numCell);
        String prefixRow = rowIndex + 1 < 10 ? "0" : "";
        errMap.put(String.format(ResManager.loadKDString("第%1$s%2$s行%3$s列", "InvoiceBatchFileImportUtil_8", "imc-sim-service"),
            prefixRow, (rowIndex + 1), ExcelHelper.excelColIndexToStr(numCell + 1)), errMsg);
    }

    /**
     * Same labelling as setErrorMessage but takes the row number from the Row itself; getRowNum()
     * < 9 is the same as a displayed row below 10.
     */
    public static void setBaseErrorMessage(Row row, FileField field, Map<String, String> errMap, String errMsg){
        int index = field.getColIndex() - 1;
        String prefix = row.getRowNum() < 9 ? "0" : "";
        ExcelHelper.setCellErrorComment(row.getCell(index), errMsg, row, index);
        errMap.put(String.format(ResManager.loadKDString("第%1$s%2$s行%3$s列", "InvoiceBatchFileImportUtil_8", "imc-sim-service"),
                prefix, (row.getRowNum() + 1), ExcelHelper.excelColIndexToStr(index + 1)), errMsg);
    }
}
