/*
 * Wraps a platform reply as a code, a description and an untyped data payload.
 */
package kd.imc.bdm.lqpt.model.response;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 乐企接口返回：errcode 0000 成功；开票结果查询另有 01 处理中、02 失败、03 结果未知
 */
public class LqptResponse {

    private String errcode;

    private String description;

    private Object data;

    /**
     * Calls equals on the constant's code, so a null errcode gives false, and in-progress codes
     * such as 01 also count as not successful.
     */
    public boolean success() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
