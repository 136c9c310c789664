/*
 * Records one link from a source bill's detail line to a target bill's detail line, together with
 * the amount, tax, quantity and unit price carried in that link. An instance is built through
 * either constructor or filled field by field through setters. The accessors with a lowercase
 * letter after get or set (getsBillId, gettBillId) pair with the s- and t- field prefixes.
 * taxDeviation starts at zero rather than null and pushZero starts false, so a relation built
 * without them reports no tail difference and a non-zero push.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * 单据关系：源单据（s）明细到目标单据（t）明细，及本次关联的金额、税额、数量
 */
public class BillRelationDTO {
    /** 源单据id */
    private Long sBillId;
    /** 源单据编号 */
    private String sBillNo;
    /** 源单据明细id */
    private Long sDetailId;
    /** 目标单据id */
    private Long tBillId;
    /** 目标单据编号 */
    private String tBillNo;
    /** 目标单据明细id */
    private Long tDetailId;
    /** 金额（不含税） */
    private BigDecimal amount;
    /** 税额 */
    private BigDecimal tax;
    /** 数量 */
    private BigDecimal num;
    /** 单价 */
    private BigDecimal price;
    /** 目标单据实体 */
    private String tTable;
    /** 下推类型 1 开票 -1 红字信息表/确认单 */
    private String pushType;
    /** 组织 */
    private Long orgId;
    /** 尾差 */
    private BigDecimal taxDeviation = BigDecimal.ZERO;
    /** 是否0金额下推 */
    private boolean pushZero;

    /**
     * Leaves every field null except taxDeviation (zero) and pushZero (false), so callers fill the
     * rest through the setters.
     */
    public BillRelationDTO() {
    }

    /**
     * Sets the eleven link and value fields only; pushType and orgId stay null, and taxDeviation
     * keeps its zero default.
     */
    public BillRelationDTO(Long sBillId, String sBillNo, Long sDetailId, Long tBillId, String tBillNo, Long tDetailId,
                           BigDecimal amount, BigDecimal tax, BigDecimal num, BigDecimal price, String tTable) {
        this.sBillId = sBillId;
        this.sBillNo = sBillNo;
        this.sDetailId = sDetailId;
        this.tBillId = tBillId;
        this.tBillNo = tBillNo;
        this.tDetailId = tDetailId;
        this.amount = amount;
        this.tax = tax;
        this.num = num;
        this.price = price;
        this.tTable = tTable;
    }

    /**
     * Calls the eleven-argument constructor first so the shared fields are set in one place, then
     * adds push type and organization; taxDeviation still starts at zero.
     */
    public BillRelationDTO(Long sBillId, String sBillNo, Long sDetailId, Long tBillId, String tBillNo, Long tDetailId,
                           BigDecimal amount, BigDecimal tax, BigDecimal num, BigDecimal price, String tTable,
                           String pushType, Long orgId) {
        this(sBillId, sBillNo, sDetailId, tBillId, tBillNo, tDetailId, amount, tax, num, price, tTable);
        this.pushType = pushType;
        this.orgId = orgId;
    }

    /**
     * The lowercase s or t after get and set mirrors the field prefix; renaming these accessors
     * changes the property names that any accessor-based mapper sees.
     */
    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getsBillNo() {
        return sBillNo;
    }

    public void setsBillNo(String sBillNo) {
        this.sBillNo = sBillNo;
    }

    public Long getsDetailId() {
        return sDetailId;
    }

    public void setsDetailId(Long sDetailId) {
        this.sDetailId = sDetailId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public Long gettDetailId() {
        return tDetailId;
    }

    public void settDetailId(Long tDetailId) {
        this.tDetailId = tDetailId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String gettTable() {
        return tTable;
    }

    public void settTable(String tTable) {
        this.tTable = tTable;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    /** 关系经页面缓存（JSON）往返时保留组织 */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns zero rather than null until a setter replaces it, so callers can add it to a tax
     * figure without a null check; passing null to the setter removes that guarantee.
     */
    public BigDecimal getTaxDeviation() {
        return taxDeviation;
    }

    public void setTaxDeviation(BigDecimal taxDeviation) {
        this.taxDeviation = taxDeviation;
    }

    /** 关系经页面缓存（JSON）往返时保留0金额标记 */
    public boolean isPushZero() {
        return pushZero;
    }

    public void setPushZero(boolean pushZero) {
        this.pushZero = pushZero;
    }
}
