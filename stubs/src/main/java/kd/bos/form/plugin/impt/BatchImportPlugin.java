// Stand-in for the Kingdee Cosmic platform (kd.bos): the batch import of an entity from an Excel file (sheet 0, the first row holds the field keys, one bill a row), in memory, members this app calls only.
package kd.bos.form.plugin.impt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.HostModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class BatchImportPlugin {

    /** the plug-in's check of the rows read: rows it removes from the list are not saved */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * What the platform does when a user imports a file into the entity: reads the rows as text, hands them to
     * beforeSave and saves the rest; returns {total, success, logs}.
     */
    public JSONObject importFile(String entity, String file) throws IOException {
        List<ImportBillData> billdatas = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new File(file), null, true)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row keys = sheet.getRow(0);
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                JSONObject data = new JSONObject(true);
                for (int c = 0; c < keys.getLastCellNum(); c++) {
                    data.put(formatter.formatCellValue(keys.getCell(c)), formatter.formatCellValue(row.getCell(c)));
                }
                billdatas.add(new ImportBillData(data, i));
            }
        }
        int total = billdatas.size();
        ImportLogger logger = new ImportLogger();
        beforeSave(billdatas, logger);
        List<DynamicObject> bills = new ArrayList<>(billdatas.size());
        for (ImportBillData billdata : billdatas) {
            DynamicObject bill = HostModel.newData(entity);
            billdata.getData().forEach((key, value) -> {
                if (bill.getDataEntityType().getProperty(key) != null) {
                    bill.set(key, value);
                }
            });
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        JSONObject result = new JSONObject(true);
        result.put("total", total);
        result.put("success", bills.size());
        result.put("logs", logger.getLogs());
        return result;
    }
}
