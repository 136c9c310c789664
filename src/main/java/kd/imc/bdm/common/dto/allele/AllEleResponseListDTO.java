/*
 * Paged list response from the all-electronic invoice interface: error code, description, the
 * current page's items, and the page number, page size and total count.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

/**
 * 数电票接口分页列表响应
 */
public class AllEleResponseListDTO<T> {
    /** 错误码，0000 为成功 */
    private String errcode;
    /** 描述 */
    private String description;
    /** 本页数据 */
    private List<T> data;
    /** 页码 */
    private int pageNo;
    /** 每页条数 */
    private int pageSize;
    /** 总条数 */
    private long totalElement;

    /**
     * This class has no success helper, so callers compare errcode against the success code
     * themselves.
     */
    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null when the response carried no list, so callers test it before iterating.
     */
    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Declared long, unlike pageNo and pageSize, so the total can exceed int range; cast with care
     * when mixing it with the page fields.
     */
    public long getTotalElement() {
        return totalElement;
    }

    public void setTotalElement(long totalElement) {
        this.totalElement = totalElement;
    }
}
