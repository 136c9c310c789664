/*
 * Query parameters for downloading red confirmation bills: organisation, own identity,
 * counterparty, status, entry-date range, original invoice, bill number, paging, and two update
 * switches. Only the organisation, identity, dates and paging have setters, and the other criteria
 * are exposed through getters only.
 */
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

    /**
     * The organisation ID is a boxed Long, so it is null until set.
     */
    public Long getOrgId() {
        return orgId;
    }

    public String getIdentity() {
        return identity;
    }

    public String getOtherSideName() {
        return otherSideName;
    }

    public String getOtherSideTaxNo() {
        return otherSideTaxNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    /**
     * Both dates are strings, and nothing here checks that startDate is not after endDate.
     */
    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    /**
     * page and pageSize are primitive ints that read 0 until set, so set both before running a
     * paged download.
     */
    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * onlyUpdate is a boxed Boolean, so it is null when unset, and unboxing it to boolean would
     * throw NullPointerException; check for null first.
     */
    public Boolean getOnlyUpdate() {
        return onlyUpdate;
    }

    /**
     * updateHead is a primitive boolean, so it reads false when it was never set.
     */
    public boolean getUpdateHead() {
        return updateHead;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
