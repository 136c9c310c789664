package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 红字确认单下载请求
 */
public class AllEleRedConfirmDownLoadRequestDTO {

    /** 组织id */
    private Long orgId;
    /** 身份：0-销方，1-购方 */
    private String identity;
    /** 对方名称 */
    private String otherSideName;
    /** 对方税号 */
    private String otherSideTaxNo;
    /** 确认单状态 */
    private String redConfirmBillStatus;
    /** 录入日期起 */
    private String startDate;
    /** 录入日期止 */
    private String endDate;
    /** 原蓝票代码 */
    private String originalInvoiceCode;
    /** 原蓝票号码 */
    private String originalInvoiceNo;
    /** 红字确认单编号 */
    private String redConfirmBillNo;
    /** 页码 */
    private int page;
    /** 每页条数 */
    private int pageSize;
    /** 只更新已存在的确认单 */
    private Boolean onlyUpdate;
    /** 只更新表头，不新增 */
    private boolean updateHead;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getOtherSideName() {
        return otherSideName;
    }

    public void setOtherSideName(String otherSideName) {
        this.otherSideName = otherSideName;
    }

    public String getOtherSideTaxNo() {
        return otherSideTaxNo;
    }

    public void setOtherSideTaxNo(String otherSideTaxNo) {
        this.otherSideTaxNo = otherSideTaxNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Boolean getOnlyUpdate() {
        return onlyUpdate;
    }

    public void setOnlyUpdate(Boolean onlyUpdate) {
        this.onlyUpdate = onlyUpdate;
    }

    public boolean getUpdateHead() {
        return updateHead;
    }

    public void setUpdateHead(boolean updateHead) {
        this.updateHead = updateHead;
    }
}
