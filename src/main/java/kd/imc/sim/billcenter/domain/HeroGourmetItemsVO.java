/*
 * Mutable bean for one consumed item, with quantity, unit price and total all kept as unparsed
 * Strings and the category nested as a HeroGourmetDepartmentVO.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 餐饮系统的消费明细
 */
public class HeroGourmetItemsVO {

    /** 商品名称 */
    private String name;
    /** 数量 */
    private String qty;
    /** 单价 */
    private String unitPrice;
    /** 总金额 */
    private String total;
    /** 产品大类 */
    private HeroGourmetDepartmentVO department;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * The total is stored as given and is never computed here from qty and unitPrice.
     */
    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    /**
     * The category code sits two levels down, getDepartment().getCode(), and the department may be
     * null.
     */
    public HeroGourmetDepartmentVO getDepartment() {
        return department;
    }

    public void setDepartment(HeroGourmetDepartmentVO department) {
        this.department = department;
    }
}
