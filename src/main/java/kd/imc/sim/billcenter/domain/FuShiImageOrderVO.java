/*
 * Mutable response envelope holding an error code string, a message and a list of FuShiImageDataVO
 * bills.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 富士影像的返回结果
 */
public class FuShiImageOrderVO {

    /** 错误码：0-成功 */
    private String err_no;
    /** 信息 */
    private String message;
    /** 账单数据 */
    private List<FuShiImageDataVO> data;

    /**
     * Success is the text "0" per the field comment; the accessor names keep the underscore from
     * err_no.
     */
    public String getErr_no() {
        return err_no;
    }

    public void setErr_no(String err_no) {
        this.err_no = err_no;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<FuShiImageDataVO> getData() {
        return data;
    }

    public void setData(List<FuShiImageDataVO> data) {
        this.data = data;
    }
}
