/*
 * Bundles seller name, tax number, bank and account, and address and phone into one value that is
 * set only through the constructor, since the class has no setters.
 */
package kd.imc.bdm.common.dto;

/**
 * 销方名称、税号、开户行及账号、地址电话
 */
public class SaleAddrAndPayeeDTO {
    /** 销方名称 */
    private String saleName;
    /** 销方税号 */
    private String saleTaxNo;
    /** 开户行及账号 */
    private String openUserBank;
    /** 地址电话 */
    private String invoiceAddr;

    public String getSaleName() {
        return saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public String getOpenUserBank() {
        return openUserBank;
    }

    public String getInvoiceAddr() {
        return invoiceAddr;
    }

    /**
     * Argument order is name, tax number, bank, address; all four are Strings, so swapping two
     * still compiles.
     */
    public SaleAddrAndPayeeDTO(String saleName, String saleTaxNo, String openUserBank, String invoiceAddr) {
        this.saleName = saleName;
        this.saleTaxNo = saleTaxNo;
        this.openUserBank = openUserBank;
        this.invoiceAddr = invoiceAddr;
    }
}
