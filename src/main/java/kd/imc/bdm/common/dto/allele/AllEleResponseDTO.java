/*
 * Generic response from the all-electronic invoice interface: error code, description, typed data,
 * and a flag marking responses that came from the virtual channel.
 */
package kd.imc.bdm.common.dto.allele;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 数电票接口响应
 */
public class AllEleResponseDTO<T> {
    /** 错误码，0000 为成功 */
    private String errcode;
    /** 描述 */
    private String description;
    /** 响应数据 */
    private T data;
    /** 是否由虚拟（模拟）通道返回 */
    private boolean virtual;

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    /**
     * errcode is the argument to equals, so a null errcode gives false instead of throwing; the
     * result is a boxed Boolean and is never null.
     */
    public Boolean getSuccess() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }
}
