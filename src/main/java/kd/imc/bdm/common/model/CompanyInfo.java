/*
 * Holder for a company lookup result returned to the page: the company name and its taxpayer
 * identification number. Both are null until set.
 */
package kd.imc.bdm.common.model;

/**
 * 发票云企业抬头查询结果（返回给页面）
 */
public class CompanyInfo {
    /** 企业名称 */
    private String name;
    /** 纳税人识别号 */
    private String taxNo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }
}
