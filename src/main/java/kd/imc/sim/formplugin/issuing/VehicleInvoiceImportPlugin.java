/*
 * Screens vehicle invoice rows before the batch import saves them. Each bill is checked with
 * VehicleImportHelper against one shared VehicleInvoiceCheckDTO, and bills that fail commonCheck
 * are removed so only the rest are saved.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.formplugin.issuing.helper.VehicleImportHelper;

/**
 * 机动车销售统一发票引入（sim_vatinvoice_vehicles）：保存前逐张校验已开票信息与机动车信息，不通过的不引入
 */
public class VehicleInvoiceImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        VehicleInvoiceCheckDTO totalCheckDto = new VehicleInvoiceCheckDTO();
        // The equipment-number set for the current organization's tax number is loaded once and
        // shared by the checks of every bill.
        totalCheckDto.setJspEquipmentNoSet(VehicleImportHelper.getJspSet(VehicleImportHelper.getCurrentOrgTaxNo(), null));
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            AsyncCheckDTO checkDto = new AsyncCheckDTO();
            // Each bill starts with its own check object marked as successful.
            checkDto.setSuccess(true);
            VehicleImportHelper.issuedCheck(logger, billData, checkDto, totalCheckDto);
            // No result of issuedCheck is read here; only commonCheck decides removal, and it gets
            // the same checkDto and totalCheckDto.
            if (!VehicleImportHelper.commonCheck(logger, billData, checkDto, totalCheckDto)) {
                // Removing through the iterator lets the list shrink during the loop without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }
}
