/*
 * Carries one invoice request (original bill) header with its detail lines and optional
 * special-industry sections. Field names follow the entity's field keys, while many accessors use
 * other English names: getIncludeTaxFlag reads hsbz and getBillDetail reads
 * sim_original_bill_item. Code that maps by field name and code that calls accessors therefore use
 * different identifiers for the same value. Primitive int and boolean fields start at 0 or false
 * when a source omits them, while strings, amounts, lists and nested sections start as null.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;

/**
 * 开票申请单（原始单据）：开放接口推送与校验时使用。字段名与单据实体（sim_original_bill）的字段标识一致，以便按字段名与单据互转
 */
public class BillVo {
    /** 组织 */
    private Long orgId;
    /** 单据编号 */
    private String billNo;
    /** 单据日期 yyyy-MM-dd */
    private String billDate;
    /** 单据来源 */
    private String billSource;
    /** 系统来源 */
    private String systemSource;
    /** 发票类型 */
    private String invoiceType;
    /** 特殊票种 */
    private String specialType;
    /** 是否数电纸票 */
    private String isElePaper;
    /** 征税方式 */
    private String taxationStyle;
    /** 单据性质 1 蓝字 -1 红字 */
    private int billproperties;
    /** 是否自动开票 1 是 0 否 */
    private int autoInvoice;
    /** 含税标志 1 含税 0 不含税 */
    private int hsbz;
    /** 优先级 */
    private int priority;
    /** 数电账号 */
    private String account;
    /** 往来类型 */
    private String asstactType;
    /** 往来单位编码 */
    private String asstact;
    /** 购方名称 */
    private String buyerName;
    /** 购方税号 */
    private String buyertaxno;
    /** 购方编码 */
    private String buyerCode;
    /** 购方性质 */
    private int buyerProperty;
    /** 购方地址电话 */
    private String buyeraddr;
    /** 购方开户行及账号 */
    private String buyerbank;
    /** 收票人邮箱 */
    private String buyeremail;
    /** 收票人手机 */
    private String buyerphone;
    /** 购方证件类型 */
    private String cardType;
    /** 销方税号 */
    private String salertaxno;
    /** 销方名称 */
    private String salername;
    /** 销方地址电话 */
    private String saleraddr;
    /** 销方开户行及账号 */
    private String salerbank;
    /** 开票人 */
    private String drawer;
    /** 收款人 */
    private String payee;
    /** 复核人 */
    private String reviewer;
    /** 发票备注 */
    private String invoiceremark;
    /** 单据备注 */
    private String billremark;
    /** 合同号 */
    private String contractNo;
    /** 报关单汇率日期 */
    private String exchangeDate;
    /** 合同日期 */
    private String contractDate;
    /** 采购方名称 */
    private String purchaserName;
    /** 采购方联系人 */
    private String purchaserContact;
    /** 采购方联系电话 */
    private String purchaserPhone;
    /** 扩展文本字段2 */
    private String textField2;
    /** 合计金额 */
    private BigDecimal invoiceamount;
    /** 合计税额 */
    private BigDecimal totaltax;
    /** 价税合计 */
    private BigDecimal totalamount;
    /** 原始价税合计 */
    private BigDecimal originalIncludeTaxAmount;
    /** 差额扣除额 */
    private BigDecimal deduction;
    /** 红字单据：原蓝票类型 */
    private String blueInvoiceType;
    /** 红字单据：原蓝票代码 */
    private String blueinvoiceCode;
    /** 红字单据：原蓝票号码 */
    private String blueinvoiceNo;
    /** 红字单据：原蓝票开票日期 */
    private String originalIssueTime;
    /** 红冲原因 */
    private String redReason;
    /** 减按征税类型 */
    private String reductionTaxType;
    /** 商品编码匹配规则 */
    private String pushMatchRules;
    /** 商品编码回填规则 */
    private String fillValueRule;
    /** 是否校验正常行 */
    private boolean normalRowCheck;
    /** 是否校验金额误差0.01 */
    private boolean checkAmountDiff;
    /** 是否不校验税额误差 */
    private boolean notCheckTaxDiff;
    /** 明细 */
    private List<BillDetailVo> sim_original_bill_item;
    /** 差额扣除凭证 */
    private List<BillDeductionItemVo> deductionItems;
    /** 货物运输明细 */
    private List<BillFreightItemVo> freightItems;
    /** 旅客运输明细 */
    private List<Map<String, Object>> travelerList;
    /** 车船税明细 */
    private List<Map<String, Object>> vehicheVesselShipList;
    /** 建筑服务信息 */
    private BillBuildInfoVo buildInfo;
    /** 不动产经营租赁信息 */
    private BillEstateLeaseInfoVo estateLeaseInfo;
    /** 不动产销售信息 */
    private BillEstateSaleInfoVo estateSaleInfo;
    /** 不动产销售多发生地 */
    private List<BillEstateSaleItemVo> estateSaleItems;
    /** 是否有共同购买方 */
    private String coBuyerFlag;
    /** 共同购买方 */
    private List<BillCoBuyerItemVo> coBuyerItems;

    public Long getOrgId() {
        return orgId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillDate() {
        return billDate;
    }

    /**
     * Kept as text in the field's yyyy-MM-dd form; this setter neither parses nor checks the
     * format.
     */
    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getBillSource() {
        return billSource;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSpecialType() {
        return specialType;
    }

    public String getIsElePaper() {
        return isElePaper;
    }

    public String getTaxationStyle() {
        return taxationStyle;
    }

    public void setTaxationStyle(String taxationStyle) {
        this.taxationStyle = taxationStyle;
    }

    /**
     * Reads the field billproperties; an omitted value leaves it 0, which matches neither blue (1)
     * nor red (-1), so a branch on those two values sees neither.
     */
    public int getBillProperty() {
        return billproperties;
    }

    public void setBillProperty(int billProperty) {
        this.billproperties = billProperty;
    }

    /**
     * Defaults to 0, which the field's 1/0 scheme reads as no automatic invoicing.
     */
    public int getAutoInvoice() {
        return autoInvoice;
    }

    public void setAutoInvoice(int autoInvoice) {
        this.autoInvoice = autoInvoice;
    }

    /**
     * Reads hsbz; when no value is set it is 0, which the field's 1/0 scheme reads as amounts
     * excluding tax.
     */
    public int getIncludeTaxFlag() {
        return hsbz;
    }

    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.hsbz = includeTaxFlag;
    }

    /**
     * Primitive int, so an omitted priority reads as 0 rather than null.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public String getAsstact() {
        return asstact;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /**
     * Maps to buyertaxno; the entity key and this accessor name differ, so a rename must cover
     * both.
     */
    public String getBuyerTaxpayerId() {
        return buyertaxno;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyertaxno = buyerTaxpayerId;
    }

    public String getBuyerCode() {
        return buyerCode;
    }

    /**
     * Primitive int, so an unset buyer property is indistinguishable from an explicit 0.
     */
    public int getBuyerProperty() {
        return buyerProperty;
    }

    /**
     * This accessor and the three buyer pairs after it map to buyeraddr, buyerbank, buyeremail and
     * buyerphone in turn.
     */
    public String getBuyerAddressAndTel() {
        return buyeraddr;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyeraddr = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerbank;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerbank = buyerBankAndAccount;
    }

    public String getBuyerRecipientMail() {
        return buyeremail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyeremail = buyerRecipientMail;
    }

    public String getBuyerRecipientPhone() {
        return buyerphone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerphone = buyerRecipientPhone;
    }

    public String getCardType() {
        return cardType;
    }

    /**
     * Maps to salertaxno; this accessor and the other seller accessors below read fields spelled
     * with saler (salername, saleraddr, salerbank), and by-field conversion uses that spelling.
     */
    public String getSellerTaxpayerId() {
        return salertaxno;
    }

    public String getSellerName() {
        return salername;
    }

    public void setSellerName(String sellerName) {
        this.salername = sellerName;
    }

    public String getSellerAddressAndTel() {
        return saleraddr;
    }

    public void setSellerAddressAndTel(String sellerAddressAndTel) {
        this.saleraddr = sellerAddressAndTel;
    }

    public String getSellerBankAndAccount() {
        return salerbank;
    }

    public void setSellerBankAndAccount(String sellerBankAndAccount) {
        this.salerbank = sellerBankAndAccount;
    }

    public String getDrawer() {
        return drawer;
    }

    public String getPayee() {
        return payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    /**
     * getRemark returns invoiceremark (invoice remark) and getNote returns billremark (bill
     * remark); the two are separate fields and easy to swap.
     */
    public String getRemark() {
        return invoiceremark;
    }

    public void setRemark(String remark) {
        this.invoiceremark = remark;
    }

    public String getNote() {
        return billremark;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setExchangeDate(String exchangeDate) {
        this.exchangeDate = exchangeDate;
    }

    public String getContractDate() {
        return contractDate;
    }

    public void setContractDate(String contractDate) {
        this.contractDate = contractDate;
    }

    public String getPurchaserName() {
        return purchaserName;
    }

    public String getPurchaserContact() {
        return purchaserContact;
    }

    public String getPurchaserPhone() {
        return purchaserPhone;
    }

    public void setTextField2(String textField2) {
        this.textField2 = textField2;
    }

    /**
     * Despite the name, returns invoiceamount, the total excluding tax; the tax-inclusive total
     * comes from getIncludeTaxAmount, which reads the field named totalamount. A bill holding 100
     * excluding tax and 113 including tax returns 100 here and 113 there.
     */
    public BigDecimal getTotalAmount() {
        return invoiceamount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.invoiceamount = totalAmount;
    }

    /**
     * Reads totaltax; none of the total setters recompute the others, so callers keep amount, tax
     * and tax-inclusive total consistent themselves.
     */
    public BigDecimal getTotalTaxAmount() {
        return totaltax;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totaltax = totalTaxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return totalamount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.totalamount = includeTaxAmount;
    }

    /**
     * Held apart from totalamount, so changing the current tax-inclusive total leaves this
     * original figure untouched.
     */
    public BigDecimal getOriginalIncludeTaxAmount() {
        return originalIncludeTaxAmount;
    }

    public void setOriginalIncludeTaxAmount(BigDecimal originalIncludeTaxAmount) {
        this.originalIncludeTaxAmount = originalIncludeTaxAmount;
    }

    /**
     * Setting the deduction does not adjust any total in this class.
     */
    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    /**
     * The blue-invoice fields from here through originalIssueTime are marked for red bills in
     * their field comments; nothing in this class checks them against billproperties.
     */
    public String getBlueInvoiceType() {
        return blueInvoiceType;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.blueInvoiceType = blueInvoiceType;
    }

    public String getBlueinvoiceCode() {
        return blueinvoiceCode;
    }

    public void setBlueinvoiceCode(String blueinvoiceCode) {
        this.blueinvoiceCode = blueinvoiceCode;
    }

    public String getBlueinvoiceNo() {
        return blueinvoiceNo;
    }

    public void setBlueinvoiceNo(String blueinvoiceNo) {
        this.blueinvoiceNo = blueinvoiceNo;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getReductionTaxType() {
        return reductionTaxType;
    }

    public String getPushMatchRules() {
        return pushMatchRules;
    }

    public void setPushMatchRules(String pushMatchRules) {
        this.pushMatchRules = pushMatchRules;
    }

    public String getFillValueRule() {
        return fillValueRule;
    }

    /**
     * The three validation switches default to false: normal-row checking off, the 0.01
     * amount-difference check off, and tax-difference checking on, because the last flag is
     * negated and false means not skipping it.
     */
    public boolean isNormalRowCheck() {
        return normalRowCheck;
    }

    public void setNormalRowCheck(boolean normalRowCheck) {
        this.normalRowCheck = normalRowCheck;
    }

    public boolean isCheckAmountDiff() {
        return checkAmountDiff;
    }

    public void setCheckAmountDiff(boolean checkAmountDiff) {
        this.checkAmountDiff = checkAmountDiff;
    }

    public boolean isNotCheckTaxDiff() {
        return notCheckTaxDiff;
    }

    public void setNotCheckTaxDiff(boolean notCheckTaxDiff) {
        this.notCheckTaxDiff = notCheckTaxDiff;
    }

    /**
     * Returns the list held in the field itself, so a caller's changes show in this bill; null
     * until set.
     */
    public List<BillDetailVo> getBillDetail() {
        return sim_original_bill_item;
    }

    public void setBillDetail(List<BillDetailVo> billDetail) {
        this.sim_original_bill_item = billDetail;
    }

    public List<BillDeductionItemVo> getDeductionItems() {
        return deductionItems;
    }

    public void setDeductionItems(List<BillDeductionItemVo> deductionItems) {
        this.deductionItems = deductionItems;
    }

    public List<BillFreightItemVo> getFreightItems() {
        return freightItems;
    }

    public void setFreightItems(List<BillFreightItemVo> freightItems) {
        this.freightItems = freightItems;
    }

    /**
     * Traveler and vehicle/vessel rows are untyped maps, so callers read each entry by key and
     * cast the value.
     */
    public List<Map<String, Object>> getTravelerList() {
        return travelerList;
    }

    public List<Map<String, Object>> getVehicheVesselShipList() {
        return vehicheVesselShipList;
    }

    /**
     * Each special-industry section below is null unless set, so callers test for null before
     * reading its fields.
     */
    public BillBuildInfoVo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(BillBuildInfoVo buildInfo) {
        this.buildInfo = buildInfo;
    }

    public BillEstateLeaseInfoVo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(BillEstateLeaseInfoVo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    public BillEstateSaleInfoVo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(BillEstateSaleInfoVo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    public List<BillEstateSaleItemVo> getEstateSaleItems() {
        return estateSaleItems;
    }

    public void setEstateSaleItems(List<BillEstateSaleItemVo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }

    /**
     * The co-buyer flag is a String, separate from the co-buyer list; setting one does not change
     * the other.
     */
    public String getCoBuyerFlag() {
        return coBuyerFlag;
    }

    public void setCoBuyerFlag(String coBuyerFlag) {
        this.coBuyerFlag = coBuyerFlag;
    }

    public List<BillCoBuyerItemVo> getCoBuyerItems() {
        return coBuyerItems;
    }

    public void setCoBuyerItems(List<BillCoBuyerItemVo> coBuyerItems) {
        this.coBuyerItems = coBuyerItems;
    }
}
