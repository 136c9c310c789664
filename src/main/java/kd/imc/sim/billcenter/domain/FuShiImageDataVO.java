/*
 * Mutable bean for one bill: serial ID, bill number, seller tax ID, trade time as unparsed text,
 * and its line items as a list of FuShiImageDetailVO.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 富士影像的账单
 */
public class FuShiImageDataVO {

    /** 流水号 */
    private String id;
    /** 账单编号 */
    private String noticeSn;
    /** 销方税号 */
    private String sellerTaxId;
    /** 交易时间 */
    private String tradeTime;
    /** 明细 */
    private List<FuShiImageDetailVO> details;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNoticeSn() {
        return noticeSn;
    }

    public void setNoticeSn(String noticeSn) {
        this.noticeSn = noticeSn;
    }

    public String getSellerTaxId() {
        return sellerTaxId;
    }

    public void setSellerTaxId(String sellerTaxId) {
        this.sellerTaxId = sellerTaxId;
    }

    /**
     * Raw text with no format imposed here; any parsing into a date is left to the caller.
     */
    public String getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through it alter this
     * object; null when unset.
     */
    public List<FuShiImageDetailVO> getDetails() {
        return details;
    }

    public void setDetails(List<FuShiImageDetailVO> details) {
        this.details = details;
    }
}
