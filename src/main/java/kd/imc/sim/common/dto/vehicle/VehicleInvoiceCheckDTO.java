/*
 * Carries the shared state of one vehicle-invoice import check: where the check came from, the set
 * of tax-disk device numbers kept for the organization, and the overall pass flag that the check
 * writes back.
 */
package kd.imc.sim.common.dto.vehicle;

import java.util.Set;

/**
 * 机动车发票导入的整体校验信息
 */
public class VehicleInvoiceCheckDTO {

    /** 校验来源 */
    private From from;
    /** 组织维护的金税盘设备编号 */
    private Set<String> jspEquipmentNoSet;
    /** 整体校验是否通过 */
    private boolean checkSuccess;

    /**
     * 校验来源
     */
    public enum From {
        /** 开票 */
        ISSUE
    }

    public From getFrom() {
        return from;
    }

    public Set<String> getJspEquipmentNoSet() {
        return jspEquipmentNoSet;
    }

    /**
     * Stores the given set reference as it is, so later changes to that set are seen through the
     * getter.
     */
    public void setJspEquipmentNoSet(Set<String> jspEquipmentNoSet) {
        this.jspEquipmentNoSet = jspEquipmentNoSet;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        this.checkSuccess = checkSuccess;
    }
}
