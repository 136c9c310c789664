/*
 * Keeps the request path of each fully digital invoice interface, covering red confirmation, order
 * query, credit quota, file download, async result query, issuing and login check. Each path
 * starts with /allele, and getRequestPath returns it as stored.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * 数电票接口：请求路径
 */
public enum AllEleInterfaceTypeEnum {
    /** 红字确认单申请 */
    RED_CONFIRM_BILL_APPLY("/allele/redconfirm/apply"),
    /** 按订单号查询发票 */
    QUERY_INVOICE_BY_ORDERNO("/allele/invoice/querybyorderno"),
    /** 查询授信额度 */
    QUERY_CREDIT_QUOTA("/allele/creditquota/query"),
    /** 发票文件下载 */
    DOWN_FILE("/allele/file/down"),
    /** 异步开票结果查询 */
    ASYNC_ISSUE_INVOICE_QUERY("/allele/invoice/asyncissuequery"),
    ISSUE_INVOICE("/allele/invoice/issue"),
    LOGIN_CHECK("/allele/login/check");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
