/*
 * Carries one invoice-request detail line: goods identity, tax classification, quantities and
 * prices as strings, money amounts as BigDecimal, discount and preferential-policy data, and the
 * values of name, code, unit, specification, quantity and price from before matching. Many
 * accessors use names that differ from the fields they touch, such as getQuantity for num and
 * getTaxAmount for tax. The no-argument constructor leaves every field unset so it can be filled
 * one field at a time. The second constructor builds a complete discount line whose amount, tax
 * and total are all zero or negative and agree with each other.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 开票申请单明细。字段名与单据明细（sim_original_bill_item）的字段标识一致，以便按字段名与单据互转
 */
public class BillDetailVo {
    /** 明细行号 */
    private int detailRowNo;
    /** 行性质 2 正常行 1 折扣行 0 被折扣行 */
    private int rowtype;
    /** 明细编号（来源明细id） */
    private String billSourceId;
    /** 商品名称 */
    private String goodsName;
    /** 商品编码 */
    private String goodsCode;
    /** 商品编码id */
    private Long goodsId;
    /** 税收分类编码id */
    private Long taxCodeId;
    /** 税收分类编码 */
    private String revenueCode;
    /** 税收分类简称 */
    private String revenueName;
    /** 规格型号 */
    private String specification;
    /** 计量单位 */
    private String unit;
    /** 数量 */
    private String num;
    /** 单价 */
    private String unitprice;
    /** 含税单价 */
    private String taxunitprice;
    /** 剩余可开数量 */
    private String remainValidNum;
    /** 剩余可开金额 */
    private BigDecimal remainValidAmount;
    /** 剩余可开税额 */
    private BigDecimal remainValidTax;
    /** 计量单位换算率 */
    private String modelnumrate;
    /** 税率 */
    private String taxRate;
    /** 金额 */
    private BigDecimal amount;
    /** 税额 */
    private BigDecimal tax;
    /** 价税合计 */
    private BigDecimal taxamount;
    /** 折扣金额 */
    private BigDecimal discountAmount;
    /** 折扣税额 */
    private BigDecimal discountTaxAmount;
    /** 折扣率 */
    private String discountRate;
    /** 是否享受优惠政策 1 是 0 否 */
    private Integer policylogo;
    /** 优惠政策内容 */
    private String policycontants;
    /** 行备注 */
    private String remark;
    /** 煤炭种类编码 */
    private String coalTypeCode;
    /** 是否赠品 */
    private Boolean gift;
    /** 物料分类 */
    private String materialType;
    /** 原蓝票明细序号 */
    private Integer originalSeq;
    /** 匹配前的商品名称 */
    private String oriGoodsName;
    /** 匹配前的商品编码 */
    private String oriGoodsCode;
    /** 匹配前的计量单位 */
    private String oriUnit;
    /** 匹配前的规格型号 */
    private String oriSpecification;
    /** 匹配前的数量 */
    private String oriNum;
    /** 原始单价 */
    private String oriUnitPrice;

    public void setDetailRowNo(int detailRowNo) {
        this.detailRowNo = detailRowNo;
    }

    /**
     * Returns rowtype, which has no setter: the discount constructor sets it to 1, and otherwise
     * it keeps the int default of 0.
     */
    public int getLineProperty() {
        return rowtype;
    }

    public String getBillSourceId() {
        return billSourceId;
    }

    public void setBillSourceId(String billSourceId) {
        this.billSourceId = billSourceId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public Long getTaxCodeId() {
        return taxCodeId;
    }

    public void setTaxCodeId(Long taxCodeId) {
        this.taxCodeId = taxCodeId;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getRevenueName() {
        return revenueName;
    }

    public void setRevenueName(String revenueName) {
        this.revenueName = revenueName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    /**
     * Backed by the field unit.
     */
    public String getUnits() {
        return unit;
    }

    public void setUnits(String units) {
        this.unit = units;
    }

    /**
     * Backed by num; the quantity is a string, so no numeric check is made here.
     */
    public String getQuantity() {
        return num;
    }

    public void setQuantity(String quantity) {
        this.num = quantity;
    }

    /**
     * Backed by unitprice, the price without tax; getIncludeTaxPrice reads taxunitprice, which has
     * no setter in this class.
     */
    public String getPrice() {
        return unitprice;
    }

    public void setPrice(String price) {
        this.unitprice = price;
    }

    public String getIncludeTaxPrice() {
        return taxunitprice;
    }

    /**
     * Writes remainValidNum, the remaining quantity that can still be invoiced.
     */
    public void setRemainQuantity(String remainQuantity) {
        this.remainValidNum = remainQuantity;
    }

    public void setModelnumrate(String modelnumrate) {
        this.modelnumrate = modelnumrate;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Backed by tax, while getIncludeTaxAmount reads taxamount, the tax-inclusive total; the two
     * names are close, so check which one a change needs.
     */
    public BigDecimal getTaxAmount() {
        return tax;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.tax = taxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return taxamount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.taxamount = includeTaxAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getDiscountTaxAmount() {
        return discountTaxAmount;
    }

    public void setDiscountTaxAmount(BigDecimal discountTaxAmount) {
        this.discountTaxAmount = discountTaxAmount;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    /**
     * Backed by policylogo: 1 when a preferential policy applies, 0 when not.
     */
    public Integer getPrivilegeFlag() {
        return policylogo;
    }

    public void setPrivilegeFlag(Integer privilegeFlag) {
        this.policylogo = privilegeFlag;
    }

    /**
     * Backed by policycontants, the text of the preferential policy.
     */
    public String getPrivilegeContent() {
        return policycontants;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.policycontants = privilegeContent;
    }

    /**
     * Backed by remark.
     */
    public String getLineRemark() {
        return remark;
    }

    public void setLineRemark(String lineRemark) {
        this.remark = lineRemark;
    }

    public String getCoalTypeCode() {
        return coalTypeCode;
    }

    public Boolean getGift() {
        return gift;
    }

    public String getMaterialType() {
        return materialType;
    }

    public Integer getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(Integer originalSeq) {
        this.originalSeq = originalSeq;
    }

    public String getOriGoodsName() {
        return oriGoodsName;
    }

    public void setOriGoodsName(String oriGoodsName) {
        this.oriGoodsName = oriGoodsName;
    }

    public String getOriGoodsCode() {
        return oriGoodsCode;
    }

    public void setOriGoodsCode(String oriGoodsCode) {
        this.oriGoodsCode = oriGoodsCode;
    }

    public String getOriUnit() {
        return oriUnit;
    }

    public void setOriUnit(String oriUnit) {
        this.oriUnit = oriUnit;
    }

    public void setOriSpecification(String oriSpecification) {
        this.oriSpecification = oriSpecification;
    }

    public void setOriNum(String oriNum) {
        this.oriNum = oriNum;
    }

    public void setOriUnitPrice(String oriUnitPrice) {
        this.oriUnitPrice = oriUnitPrice;
    }

    /**
     * Leaves every field unset; rowtype and detailRowNo start at 0.
     */
    public BillDetailVo() {
    }

    /**
     * 折扣行：由被折扣行的折扣金额、折扣税额生成，金额、税额为负数
     *
     * @param includeTaxFlag 折扣金额是否含税 1 含税 0 不含税
     */
    public BillDetailVo(String goodsName, BigDecimal discountAmount, String taxRate, BigDecimal discountTaxAmount,
                        String revenueCode, String revenueName, Integer privilegeFlag, String privilegeContent,
                        int includeTaxFlag) {
        // Marks the line as a discount line.
        this.rowtype = 1;
        this.goodsName = goodsName;
        this.taxRate = taxRate;
        this.revenueCode = revenueCode;
        this.revenueName = revenueName;
        this.policylogo = privilegeFlag;
        this.policycontants = privilegeContent;
        // Forces the discount to be negative whatever sign the caller passes, so 10 and -10 both
        // become -10.
        BigDecimal discount = discountAmount.abs().negate();
        // The rate may be a decimal such as "0.13" or a percent such as "13%"; the percent sign is
        // removed and the value divided by 100, so both give 0.13. A null or non-numeric rate
        // throws.
        BigDecimal rate = new BigDecimal(taxRate.replace("%", "").trim());
        if (taxRate.contains("%")) {
            // Dividing by 100 always gives a finite decimal, so divide without a scale cannot
            // throw here.
            rate = rate.divide(new BigDecimal("100"));
        }
        BigDecimal discountTax;
        // A supplied discount tax takes precedence and is also forced negative.
        if (discountTaxAmount != null) {
            discountTax = discountTaxAmount.abs().negate();
        } else if (includeTaxFlag == 1) {
            // For a tax-inclusive discount, tax = total × rate / (1 + rate), rounded to 2 places;
            // for example -113 at 0.13 gives -14.69 / 1.13 = -13.00.
            discountTax = discount.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        } else {
            // For a tax-exclusive discount, tax = amount × rate; for example -100 at 0.13 gives
            // -13.00 before the rounding below.
            discountTax = discount.multiply(rate);
        }
        // Every tax path is rounded half-up to 2 places here, so a supplied tax of -1.005 becomes
        // -1.01.
        this.tax = discountTax.setScale(2, RoundingMode.HALF_UP);
        // Any flag other than 1 is handled as tax-exclusive.
        if (includeTaxFlag == 1) {
            // The total is the rounded discount and the amount comes from subtraction, so amount +
            // tax equals the total exactly; -113 with tax -13.00 gives an amount of -100.00.
            this.taxamount = discount.setScale(2, RoundingMode.HALF_UP);
            this.amount = this.taxamount.subtract(this.tax);
        } else {
            // The amount is the rounded discount and the total is amount + tax; for example
            // -100.00 + -13.00 = -113.00.
            this.amount = discount.setScale(2, RoundingMode.HALF_UP);
            this.taxamount = this.amount.add(this.tax);
        }
    }

    public void setRemainValidAmount(BigDecimal remainValidAmount) {
        this.remainValidAmount = remainValidAmount;
    }

    public void setRemainValidTax(BigDecimal remainValidTax) {
        this.remainValidTax = remainValidTax;
    }
}
