/*
 * Holds one page of a red confirmation bill listing together with its paging values.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.List;

/**
 * 红字确认单列表
 */
public class RedConfirmDownloadHeadResponse {

    /** 确认单 */
    private List<RedConfirmDownloadHeadItem> list;

    /** 页码 */
    private int pageNumber;

    /** 每页条数 */
    private int pageSize;

    /** 总数 */
    private long total;

    public List<RedConfirmDownloadHeadItem> getList() {
        return list;
    }

    public void setList(List<RedConfirmDownloadHeadItem> list) {
        this.list = list;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * total counts every matching bill across pages, while list holds only this page; for example,
     * total 45 at pageSize 20 spans three pages of 20, 20 and 5 rows.
     */
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
