/*
 * Holds the print-type codes for invoice, list and vehicle-invoice printing, read through getType.
 */
package kd.imc.bdm.common.constant;

/**
 * 打印类型：发票打印、清单打印、机动车发票打印
 */
public enum PrintTypeEnum {
    INVOICE_PRINT("0"),
    QD_PRINT("1"),
    VEHICLE_PRINT("2");

    private final String type;

    PrintTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
