/*
 * Holds an organization's seller details: the organization id, seller name and tax number, and the
 * default invoicing device and extension number. All fields are null until set.
 */
package kd.imc.bdm.common.model;

/**
 * 组织的销方信息
 */
public class SaleInfo {
    /** 组织 */
    private Long orgId;
    /** 销方名称 */
    private String saleName;
    /** 销方税号 */
    private String saleTaxNo;
    /** 默认开票设备 */
    private String defaultDev;
    /** 默认分机号 */
    private String defaultTerminal;

    /**
     * The id is a boxed Long, so an unset id is null rather than 0.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getDefaultDev() {
        return defaultDev;
    }

    public void setDefaultDev(String defaultDev) {
        this.defaultDev = defaultDev;
    }

    /**
     * The extension number is kept as a string, so leading zeros survive.
     */
    public String getDefaultTerminal() {
        return defaultTerminal;
    }

    public void setDefaultTerminal(String defaultTerminal) {
        this.defaultTerminal = defaultTerminal;
    }
}
