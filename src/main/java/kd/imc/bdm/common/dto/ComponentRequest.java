/*
 * Holds one request to the invoicing component: an operation type, a string map of business data,
 * an untyped batch payload and an extension number, with invoice_type set separately after
 * construction.
 */
package kd.imc.bdm.common.dto;

import java.util.Map;

/**
 * 开票组件请求（经JSON发送给组件，故有取值方法）
 */
public class ComponentRequest {
    /** 操作类型 */
    private String czlx;
    /** 业务数据 */
    private Map<String, String> sjd;
    /** 批量数据 */
    private Object data;
    /** 分机号 */
    private String hxbzdh;
    /** 发票种类（税控编码） */
    private String invoice_type;

    public String getCzlx() {
        return czlx;
    }

    public Map<String, String> getSjd() {
        return sjd;
    }

    public Object getData() {
        return data;
    }

    public String getHxbzdh() {
        return hxbzdh;
    }

    public String getInvoice_type() {
        return invoice_type;
    }

    /**
     * The constructor leaves this field null, so it stays null in the request until this setter is
     * called.
     */
    public void setInvoice_type(String invoice_type) {
        this.invoice_type = invoice_type;
    }

    public ComponentRequest(String czlx, Map<String, String> sjd, Object data, String hxbzdh) {
        this.czlx = czlx;
        this.sjd = sjd;
        this.data = data;
        this.hxbzdh = hxbzdh;
    }
}
