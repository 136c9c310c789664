/*
 * Reads an uploaded Excel workbook of invoices and invoice lines, turns each valid row into a
 * field map for the sim_vatinvoice entity, and saves it, either as a new record or by refreshing a
 * few fields of a stored record with the same invoice code and number. parseTaxFile opens the
 * workbook and resolveExcel sorts its sheets by name and parses them with JSON templates.
 * resolveExcel keeps only valid rows and attaches the detail rows to their invoice. fullValue then
 * derives codes, numbers and flags, and save splits the maps into updates and inserts. The total
 * and success counters and the orgMap cache are instance fields filled during a run; parseTaxFile
 * compares the counters afterwards to pick the message it shows.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.model.RowValue;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class TaxInvoiceImportUtil {

    private static final Log LOGGER = LogFactory.getLog(TaxInvoiceImportUtil.class);

    /**
     * Folder passed to ExcelHelper.readTemplate; the template files inside are named TaxInvoice_
     * plus a sheet-type key plus .json.
     */
    private String TEMPLATE_DIR = "excel_templates";

    /**
     * Sheet-type keys: they pick the template file and key the map of parsed rows in resolveExcel.
     */
    private String INVOICE_SHEET = "INVOICE";
    private String DETAIL_SHEET = "DETAIL";

    /**
     * The only fields copied onto an invoice that is already stored when the same invoice is
     * imported again.
     */
    private String[] UPDATE_FIELD = new String[]{"invoicetype", "invoicestatus", "issuetime"};

    /**
     * Cache from seller tax number to organisation id, created lazily and kept for the life of
     * this instance; 0 marks a tax number with no organisation.
     */
    private Map<String, Long> orgMap = null;

    /**
     * total is set by getRigthMap from the invoice sheet and success by save; both keep their
     * values across calls on the same instance.
     */
    private int total = 0;
    private int success = 0;

    /**
     * Opens the stored attachment at filepath as a workbook and delegates to the workbook
     * overload, returning the number of saved invoices or 0 when anything throws.
     */
    public int parseTaxFile(AbstractFormPlugin formPlugin, String filepath, String fileName) {
        LOGGER.info("销项税局文件导入，开始:{}", fileName);
        long start = System.currentTimeMillis();
        FileService service = FileServiceFactory.getAttachmentFileService();
        // Try-with-resources closes both the workbook and the stream, including when parsing
        // fails.
        try (InputStream inputStream = service.getInputStream(filepath);
             Workbook workbook = WorkbookFactory.create(inputStream)) {
            LOGGER.info("销项税局文件导入，开始解析文件:{}", fileName);
            int count = parseTaxFile(formPlugin, workbook, fileName);
            LOGGER.info("销项税局文件导入，总耗时:{}", System.currentTimeMillis() - start);
            return count;
        } catch (KDException e) {
            // KDException carries user-facing text, such as the missing-invoice or
            // missing-organisation errors thrown below, so it is shown as is; any other failure is
            // logged and shown with the request trace id.
            formPlugin.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            LOGGER.error("文件处理失败", e);
            formPlugin.getView().showErrorNotification(String.format(ResManager.loadKDString("文件处理失败,请求id:%1$s",
                    "TaxInvoiceImportUtil_0", "imc-sim-service", new Object[0]), RequestContext.get().getTraceId()));
        }
        LOGGER.info("销项税局文件导入，总耗时:{}", System.currentTimeMillis() - start);
        return 0;
    }

    /**
     * Parses, saves and then reports to the form; with a null formPlugin nothing is shown and only
     * the saved count is returned.
     */
    public int parseTaxFile(AbstractFormPlugin formPlugin, Workbook workbook, String fileName) {
        long start = System.currentTimeMillis();

        Map<String, String> errMap = new HashMap<>();
        List<Map<String, Object>> excelInvoiceList = resolveExcel(workbook, errMap);
        LOGGER.info("销项税局文件导入，文件解析耗时:{}", System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        save(excelInvoiceList);
        LOGGER.info("销项税局文件导入，数据保存耗时:{}", System.currentTimeMillis() - start);

        if (formPlugin != null) {
            // Any shortfall shows the per-row error result built from errMap. Rows dropped as
            // total or summary lines are left out of total, so they do not count as failures.
            if (success < total) {
                ExcelHelper.showErrorResult(workbook, total, success, errMap, fileName, formPlugin, "sim_original_bill_import", "sim_inv_import_result");
            } else {
                //提示导入成功
                formPlugin.getView().showSuccessNotification(ResManager.loadKDString("处理成功",
                        "TaxInvoiceImportUtil_1", "imc-sim-service", new Object[0]));
            }
        }
        return success;
    }

    /**
     * Splits the prepared maps into updates of stored invoices and new records, saves each group
     * in one call, and counts both groups as successes.
     */
    private void save(List<Map<String, Object>> excelInvoiceList) {

        Map<String, DynamicObject> existsMap = queryExistsInvoice(excelInvoiceList);
        List<DynamicObject> updateList = new ArrayList<>(16);
        List<DynamicObject> addList = new ArrayList<>(16);
        String batchbelong = UUID.getBatchNumber();
        for (Map<String, Object> invoice : excelInvoiceList) {
            // The key is built after setInvoiceNo, so an invoice whose 20-character number was
            // moved into invoiceno matches on an empty code plus that number.
            DynamicObject obj = existsMap.get(nullToEmpty(invoice.get("invoicecode")) + nullToEmpty(invoice.get("invoiceno")));
            if (obj != null) {
                DynamicObject newobj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                DynamicObjectUtil.map2DynamicObject(invoice, newobj);
                // Only the UPDATE_FIELD values reach the stored object; the other imported values
                // in newobj are discarded.
                setUpdateValue(obj, newobj);
                updateList.add(obj);
            } else {
                obj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                DynamicObjectUtil.map2DynamicObject(invoice, obj);
                // Only new invoices get the remaining red amount, the discount info and the shared
                // batch number; every invoice inserted in one run carries the same batchbelong.
                IssueInvoiceService.setBlueInvoiceRemainRedAmount(obj);
                IssueInvoiceService.updateDiscountInfo(obj);
                obj.set("batchbelong", batchbelong);
                addList.add(obj);
            }
        }
        if (!updateList.isEmpty()) {
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
        if (!addList.isEmpty()) {
            SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
        }
        success = updateList.size() + addList.size();
    }

    /**
     * Copies each UPDATE_FIELD value onto the stored object unless the imported value is null, so
     * an empty cell keeps the stored value.
     */
    private void setUpdateValue(DynamicObject oldobj, DynamicObject newobj) {
        for (String field : UPDATE_FIELD) {
            if (newobj.get(field) != null) {
                oldobj.set(field, newobj.get(field));
            }
        }

    }

    /**
     * 根据发票代码 发票号码 查询已存在的发票
     *
     * @param list
     * @return 发票代码+发票号码字符串 -> 发票DO的map
     */
    private Map<String, DynamicObject> queryExistsInvoice(List<Map<String, Object>> list) {
        List<String> invoiceNoList = new ArrayList<>(list.size());
        Set<String> keySet = new HashSet<>(list.size());
        Set<String> taxSet = new HashSet<>(list.size());
        for (Map<String, Object> map : list) {
            invoiceNoList.add((String) map.get("invoiceno"));
            taxSet.add((String) map.get("salertaxno"));
            keySet.add(nullToEmpty(map.get("invoicecode")) + nullToEmpty(map.get("invoiceno")));
        }
        // Both filters are IN lists, so the query can also return records that pair one row's
        // number with another row's tax number; the key check below removes most of those.
        QFilter filter1 = new QFilter("invoiceno", "in", invoiceNoList);
        QFilter filter2 = new QFilter("salertaxno", "in", taxSet);
        DynamicObjectCollection collect = QueryServiceHelper.query("sim_vatinvoice",
                "id,invoicecode,invoiceno", new QFilter[]{filter1, filter2});
        List<Long> idList = new ArrayList<>(collect.size());
        collect.forEach(
                obj -> {
                    // keySet.add returns false when the key is already present, which here means a
                    // record whose code and number match an imported row; only those ids are
                    // loaded in full.
                    if (!keySet.add(nullToEmpty(obj.getString("invoicecode")) + nullToEmpty(obj.getString("invoiceno")))) {
                        idList.add(obj.getLong("id"));
                    }
                }
        );
        // If two loaded records share a key, the later one overwrites the earlier one in the map.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        Map<String, DynamicObject> map = new HashMap<>(invoices.length);
        for (DynamicObject obj : invoices) {
            map.put(nullToEmpty(obj.getString("invoicecode")) + nullToEmpty(obj.getString("invoiceno")), obj);
        }
        return map;
    }

    /**
     * Merges the rows of every recognised sheet by type, attaches the detail rows to their invoice
     * rows as items, and fills derived values.
     */
    private List<Map<String, Object>> resolveExcel(Workbook workbook, Map<String, String> errMap) {
        Iterator<Sheet> it = workbook.sheetIterator();
        Map<String, List<RowValue>> map = new HashMap<>(4);

        while (it.hasNext()) {
            Sheet sheet = it.next();
            int lastRowNum = sheet.getLastRowNum();
            // A last row index below 1 means the sheet has at most one row, taken here as the
            // header, so the sheet is skipped.
            if (lastRowNum < 1) {
                continue;
            }
            String sheetType = getSheetType(sheet.getSheetName());
            if (sheetType != null) {
                List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, "TaxInvoice_" + sheetType + ".json");
                // Errors found while parsing go into errMap, which parseTaxFile later hands to
                // ExcelHelper.showErrorResult.
                List<RowValue> result = ExcelHelper.doParseAndWriteError(sheet, fileFieldList, 1, errMap);
                List<RowValue> oldresult = map.get(sheetType);
                // Several sheets can map to the same type, for example two detail sheets; their
                // rows are appended into one list.
                if (oldresult != null) {
                    if (!result.isEmpty()) {
                        oldresult.addAll(result);
                    }
                    map.put(sheetType, oldresult);
                } else {
                    map.put(sheetType, result);
                }
            }
        }
        //发票数据
        List<RowValue> list = map.get(INVOICE_SHEET);
        // An import without any parsed invoice rows stops here, and parseTaxFile shows the
        // message.
        if (list == null || list.isEmpty()) {
            throw new KDException(ResManager.loadKDString("未解析到发票数据，请核对后再上传", "TaxInvoiceImportUtil_3",
                    "imc-sim-service", new Object[0]));
        }
        List<Map<String, Object>> invoiceList = getRigthMap(map.get(INVOICE_SHEET), INVOICE_SHEET);
        //发票明细数据
        List<Map<String, Object>> detailList = getRigthMap(map.get(DETAIL_SHEET), DETAIL_SHEET);
        // Details are grouped by code, number and all-electronic number before fullValue runs
        // setInvoiceNo, so the key matches the invoice rows' original values.
        Map<Object, List<Map<String, Object>>> detail = detailList.stream().collect(Collectors.groupingBy(mapObject ->
                nullToEmpty(mapObject.get("invoicecode")) + nullToEmpty(mapObject.get("invoiceno")) + nullToEmpty(mapObject.get("alletaxinvoiceno")), HashMap::new, Collectors.toList()));
        invoiceList.forEach(mapObject -> {
            String invoiceKey = nullToEmpty(mapObject.get("invoicecode")) + nullToEmpty(mapObject.get("invoiceno")) + nullToEmpty(mapObject.get("alletaxinvoiceno"));
            // An invoice without matching details gets null items, which fullDetailValue skips and
            // setSpecialtype treats as code 00.
            mapObject.put("items", detail.get(invoiceKey));
        });
        fullValue(invoiceList);

        return invoiceList;
    }

    /**
     * Derives the invoice-level fields for each map in list order; setOrg throws for an unknown
     * seller tax number, which aborts the whole import before anything is saved.
     */
    private void fullValue(List<Map<String, Object>> invoiceList) {
        // The bill number is 300_, the current time as yyyyMMddHHmmss, and a three-digit index.
        // After 999 invoices the time value goes up by one and the index restarts, so the 1000th
        // invoice gets 300_<time+1>_001.
        Long batch = Long.parseLong(DateUtils.format(new Date(), "yyyyMMddHHmmss"));
        int index = 0;
        DecimalFormat decimalFormat = new DecimalFormat("000");
        for (Map<String, Object> map : invoiceList) {
            if (index >= 999) {
                batch = batch + 1;
                index = 0;
            }
            index++;

            List<Map<String, Object>> detail = (List<Map<String, Object>>) map.get("items");
            // A negative total marks a red invoice; its negative lines are then not treated as
            // discount rows.
            boolean negative = BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(map.get("totalamount"))) > 0;
            fullDetailValue(detail, negative);
            map.put("orderno", UUID.randomUUID());
            map.put("buyertype", "8");
            map.put("issuestatus", "0");
            if (StringUtils.isEmpty(nullToEmpty(map.get("buyertaxno")))) {
                map.put("buyerproperty", "1");
            } else {
                map.put("buyerproperty", "0");
            }
            String remark = nullToEmpty(map.get("remark"));
            // Remarks are cut to their first 230 characters.
            if (remark.length() > 230) {
                map.put("remark", remark.substring(0, 230));
            }
            map.put("hsbz", "0");
            map.put("billno", "300_" + batch + "_" + decimalFormat.format(index));
            map.put("taxedtype", TaxedTypeEnum.normal.getValue());
            setInvoiceType(map);
            setInvoiceNo(map);
            // setInvoiceNo runs first, so an invoice whose code it cleared gets inventorymark 0.
            // Otherwise the mark is 1 only with an invoice code and more than 8 lines.
            String invoiceCode = nullToEmpty(map.get("invoicecode"));
            if (StringUtils.isNotEmpty(invoiceCode) && detail != null && detail.size() > 8) {
                map.put("inventorymark", "1");
            } else {
                map.put("inventorymark", "0");
            }
            setInvoiceStatus(map);
            setOrg(map);
            setSpecialtype(map);
            setIssuType(map);
        }
    }

    /**
     * Resolves the seller tax number to an organisation id and stores it as orgid; an empty or
     * unknown tax number throws a KDException naming it.
     */
    private void setOrg(Map<String, Object> map) {
        Long orgId = getOrgId(nullToEmpty(map.get("salertaxno")));
        if (orgId <= 0) {
            throw new KDException(String.format(ResManager.loadKDString("税号[%1$s]未配置组织，请先在企业信息中维护组织",
                    "TaxInvoiceImportUtil_4", "imc-sim-service", new Object[0]),
                    nullToEmpty(map.get("salertaxno"))));
        }
        map.put("orgid", orgId);
    }


    /**
     * Returns the cached id, looking it up once per tax number. A failed lookup is cached as 0 so
     * it is not retried, and an empty tax number returns 0 without a lookup.
     */
    private Long getOrgId(String taxNo) {
        if (StringUtils.isEmpty(taxNo)) {
            return 0L;
        }
        if (orgMap == null) {
            orgMap = new HashMap<>(2);
        }
        if (orgMap.get(taxNo) == null) {
            try {
                DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
                orgMap.put(taxNo, orgDynamicObject.getLong("id"));
            } catch (Exception e) {
                orgMap.put(taxNo, 0L);
            }
        }
        return orgMap.get(taxNo);
    }

    /**
     * Maps status text by keywords: 废 wins first, then 红 with 部 gives 2 and without it 3, so a
     * status of 部分红冲 becomes 2 and any other text becomes 0.
     */
    private void setInvoiceStatus(Map<String, Object> map) {
        String status = nullToEmpty(map.get("invoicestatus"));
        //发票状态 0：正常 2：部分红冲 3：全额红冲 6：作废
        if (status.indexOf("废") >= 0) {
            status = "6";
        } else if (status.indexOf("红") >= 0) {
            if (status.indexOf("部") >= 0) {
                status = "2";
            } else {
                status = "3";
            }
        } else {
            status = "0";
        }
        map.put("invoicestatus", status);
    }

    private void setInvoiceType(Map<String, Object> map) {
        String type = nullToEmpty(map.get("invoicetype"));
        // 数电 is tested before 电 because it contains 电; in the reverse order an all-electronic
        // invoice would be typed as an ordinary electronic one.
        if (type.indexOf("数电") >= 0) {
            if (type.indexOf("专用") >= 0) {
                type = InvoiceType.ALL_E_SPECIAL.getTypeCode();
            } else {
                type = InvoiceType.ALL_E_NORMAL.getTypeCode();
            }
        } else if (type.indexOf("电") >= 0) {
            if (type.indexOf("专用") >= 0) {
                type = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
            } else {
                type = InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode();
            }
        } else if (type.indexOf("专用") >= 0) {
            type = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
        } else {
            type = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
        }
        map.put("invoicetype", type);
    }

    /**
     * When invoiceno is empty and alletaxinvoiceno has exactly 20 characters, that value becomes
     * the invoice number and both code and all-electronic number are cleared.
     */
    private void setInvoiceNo(Map<String, Object> detail) {
        String eInvoiceNo = nullToEmpty(detail.get("alletaxinvoiceno"));
        String invoiceNo = nullToEmpty(detail.get("invoiceno"));
        if ((eInvoiceNo != null && eInvoiceNo.length() == 20) && StringUtils.isEmpty(invoiceNo)) {
            detail.put("invoiceno", eInvoiceNo);
            detail.put("invoicecode", "");
            detail.put("alletaxinvoiceno", "");
        }
    }

    /**
     * Normalises each line: the tax rate goes from percent to decimal, the row type is derived,
     * the tax-inclusive amount and unit price are computed, and seq is set to the zero-based row
     * index.
     */
    private void fullDetailValue(List<Map<String, Object>> detailList, boolean negative) {
        if (detailList != null) {
            List<Integer> deducIndex = new ArrayList<>(8);
            for (int i = 0; i < detailList.size(); i++) {
                Map<String, Object> map = detailList.get(i);
                String taxRate = TaxRateUtil.percent2Point((String) map.get("taxrate"));
                map.put("taxrate", taxRate);
                boolean detailnegative = BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(map.get("amount"))) > 0;
                map.put("rowtype", "0");
                //Excel中出现负数项时，须明确该负数项是折扣行还是被折扣的应税行
                //行性质：正常行=0，折扣行=1，被折扣行=2
                if (!negative && detailnegative) {
                    map.put("rowtype", "1");
                    deducIndex.add(i - 1);
                }
                map.put("taxpremark", "0");
                // taxamount holds the tax-inclusive amount, amount plus tax, e.g. 100 + 13 = 113,
                // and it feeds the unit price below.
                map.put("taxamount", BigDecimalUtil.transDecimal(map.get("amount")).add(BigDecimalUtil.transDecimal(map.get("tax"))));
                try {
                    BigDecimal num = BigDecimalUtil.transDecimal(map.get("num"));
                    BigDecimal taxamount = BigDecimalUtil.transDecimal(map.get("taxamount"));
                    BigDecimal unitPrice = BigDecimalUtil.transDecimal(map.get("unitprice"));
                    BigDecimal taxUnit = UnitPriceHelper.getTaxUnitPriceByBHS(BigDecimalUtil.transDecimal(taxRate), num, taxamount, unitPrice);
                    map.put("taxunitprice", taxUnit);
                } catch (Exception e) {
                }
                map.put("seq", i);
            }
            // Discounted rows are marked after the first pass, so a row followed by a discount row
            // ends as 2 even if it was marked 1 itself.
            for (Integer index : deducIndex) {
                Map<String, Object> map = detailList.get(index);
                map.put("rowtype", "2");
            }
        }
    }

    /**
     * Also trims, so blank cells and whitespace-only text both compare as empty.
     */
    private String nullToEmpty(Object obj) {
        if (obj == null) {
            return "";
        }
        return obj.toString().trim();
    }

    /**
     * Turns valid parsed rows into field-code to value maps, dropping rows whose cellSeq contains
     * 合计 or whose goodsname contains 详见销货清单.
     */
    private List<Map<String, Object>> getRigthMap(List<RowValue> list, String type) {
        List<Map<String, Object>> returnlist = new ArrayList<>(8);
        int count = 0;
        if (list != null) {
            for (RowValue val : list) {
                //只取正确的数据
                if (val.isRight()) {
                    Map<String, Object> valMap = new HashMap<String, Object>(8);
                    val.getCellList().forEach(e -> {
                        valMap.put(e.getFieldCode(), e.getFieldValue());
                    });
                    //合计行不要
                    String seq = nullToEmpty(valMap.get("cellSeq"));
                    if (seq.indexOf("合计") >= 0) {
                        continue;
                    }
                    String goodsname = nullToEmpty(valMap.get("goodsname"));
                    if (goodsname.indexOf("详见销货清单") >= 0) {
                        continue;
                    }
                    returnlist.add(valMap);
                }
                // Invalid rows and kept rows are counted, but dropped total and summary rows are
                // not, because continue skips this increment.
                count++;
            }
        }
        // Only the invoice sheet sets total, so detail rows never affect the success comparison.
        if (INVOICE_SHEET.equals(type)) {
            total = count;
        }
        return returnlist;
    }

    /**
     * A negative total makes a red invoice and any other total, zero included, a blue one.
     */
    private void setIssuType(Map<String, Object> invoice) {
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("totalamount"))) > 0) {
            invoice.put("issuetype", IssueType.RED_INVOICE.getTypeCode());
        } else {
            invoice.put("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        }
    }

    /**
     * Takes the special type from the first line's text only, matching keywords in a fixed order
     * and falling back to 00 when nothing matches or there are no lines.
     */
    private void setSpecialtype(Map<String, Object> invoice) {
        List<Map<String, Object>> item = (List<Map<String, Object>>) invoice.get("items");
        if (item != null && !item.isEmpty()) {
            String specialTypeName = nullToEmpty(item.get(0).get("specialtype"));
            String specialType = null;
            if (specialTypeName.indexOf("建筑服务") >= 0) {
                specialType = "E03";
            } else if (specialTypeName.indexOf("货物") >= 0) {
                specialType = "E04";
            } else if (specialTypeName.indexOf("旅客") >= 0) {
                specialType = "E09";
            } else if (specialTypeName.indexOf("农") >= 0) {
                specialType = "02";
            } else {
                specialType = "00";
            }
            if (specialType != null) {
                invoice.put("specialtype", specialType);
            }
        } else {
            invoice.put("specialtype", "00");
        }
    }

    /**
     * Classifies a sheet by keywords in its name. The keyword must not start the name, since
     * indexOf must be above 0, and 汇总 is checked before 基础.
     */
    private String getSheetType(String sheetName) {
        if (sheetName.indexOf("汇总") > 0) {
            return DETAIL_SHEET;
        } else if (sheetName.indexOf("基础") > 0) {
            return INVOICE_SHEET;
        }
        return null;
    }

}
