/*
 * Wraps a typed response from the invoicing component with its error code and description.
 */
package kd.imc.bdm.common.dto;

/**
 * 开票组件响应：errcode 为 0 表示成功
 */
public class ComponentResponse<T> {
    /** 错误码 */
    private String errcode;
    /** 描述 */
    private String description;
    /** 响应数据 */
    private T response;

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

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    /**
     * Only the exact string "0" counts as success; null, "00" or " 0" all give false, and putting
     * the literal first means a null errcode does not throw.
     */
    public boolean isSucess() {
        return "0".equals(errcode);
    }
}
