/*
 * Maps taxation methods to string codes and offers three predicates that compare exact strings
 * against the constants' values. Tax-control and all-electronic invoices share "0" but otherwise
 * accept different codes.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式
 * 税控发票：0普通征税,1减按计增,2差额征税；数电票：0普通征税,01差额征税-全额开票,02差额征税-差额开票,3减按征税
 */
public enum TaxedTypeEnum {
    normal("0"),
    subtract("1"),
    deduction("2"),
    all_e_deduction_full("01"),
    all_e_deduction("02"),
    all_e_reduced_tax("3");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 数电票支持的征税方式 */
    public static boolean alleTaxedType(String taxedType) {
        // "0" is valid for both families, while "1" and "2" are valid only for tax-control
        // invoices. "01" and "1" are distinct strings, so "1" returns false here.
        return normal.value.equals(taxedType) || all_e_deduction_full.value.equals(taxedType)
                || all_e_deduction.value.equals(taxedType) || all_e_reduced_tax.value.equals(taxedType);
    }

    /** 数电票的差额征税(全额开票/差额开票) */
    public static boolean alleTaxedTypeDeduction(String taxedType) {
        // True only for "01" and "02". Null gives false, because the constant's value is the
        // receiver of equals.
        return all_e_deduction_full.value.equals(taxedType) || all_e_deduction.value.equals(taxedType);
    }

    /** 税控发票支持的征税方式 */
    public static boolean taxControlTaxedType(String taxedType) {
        return normal.value.equals(taxedType) || subtract.value.equals(taxedType)
                || deduction.value.equals(taxedType);
    }
}
