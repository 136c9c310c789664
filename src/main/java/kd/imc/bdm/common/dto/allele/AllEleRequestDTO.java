/*
 * Base for all-electronic invoice requests, carrying the interface path and account that
 * subclasses such as AllEleQueryUrlDTO inherit.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电票接口请求：请求路径、数电账号（经JSON发送，故有取值方法）
 */
public class AllEleRequestDTO {
    /** 接口请求路径 */
    private String request_path;
    /** 数电账号 */
    private String account;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
