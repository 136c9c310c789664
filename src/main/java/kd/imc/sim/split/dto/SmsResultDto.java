/*
 * Reports the outcome of one split request: whether the request as a whole succeeded and why not,
 * how many bills were asked for and how many were split, the per-bill results, and the invoices
 * produced. It is a mutable holder with no checks, so the producer must set each field.
 */
package kd.imc.sim.split.dto;

import java.util.List;

/**
 * 拆票结果
 */
public class SmsResultDto {

    /** 请求是否处理成功 */
    private boolean success;

    /** 请求失败原因 */
    private String errorMsg;

    /** 请求单据数 */
    private int totals;

    /** 拆分成功单据数 */
    private int doSucc;

    /** 各单据拆分结果 */
    private List<BillDealResultDto> bdrList;

    /** 拆分后的发票 */
    private List<InvoiceSubjectDto> invoiceSList;

    /**
     * This is false unless set, so a result left unfilled reads as a failed request.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getTotals() {
        return totals;
    }

    public void setTotals(int totals) {
        this.totals = totals;
    }

    public int getDoSucc() {
        return doSucc;
    }

    public void setDoSucc(int doSucc) {
        this.doSucc = doSucc;
    }

    public List<BillDealResultDto> getBdrList() {
        return bdrList;
    }

    public void setBdrList(List<BillDealResultDto> bdrList) {
        this.bdrList = bdrList;
    }

    /**
     * The list is returned by reference and is null until set, so callers check for null before
     * iterating.
     */
    public List<InvoiceSubjectDto> getInvoiceSList() {
        return invoiceSList;
    }

    public void setInvoiceSList(List<InvoiceSubjectDto> invoiceSList) {
        this.invoiceSList = invoiceSList;
    }
}
