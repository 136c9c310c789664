/*
 * Carries the flag that tells bill checks whether they run during automatic invoicing; the flag is
 * a Boolean and may be null.
 */
package kd.imc.bdm.common.dto;

/**
 * 单据校验过程参数
 */
public class BillCheckProcessDto {
    /** 是否为开票（自动开票）时的校验 */
    private Boolean autoInvoice;

    public Boolean getAutoInvoice() {
        return autoInvoice;
    }

    public BillCheckProcessDto(Boolean autoInvoice) {
        this.autoInvoice = autoInvoice;
    }
}
