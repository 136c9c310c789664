/*
 * Maps each open-API result to a fixed numeric code string and a default Chinese message. getCode
 * returns the code as stored, while getMsg resolves the message through ResManager.loadKDString,
 * passing the stored text as the default and a resource key built from the constant's name.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开放接口错误码
 */
public enum ApiErrCodeEnum {
    /**
     * Code 0000 is success and 9999 the generic failure; all other constants use codes from 1001
     * to 1016.
     */
    OK("0000", "成功"),
    ERROR("9999", "处理失败"),
    BILL_PUSH_NO_DATA("1001", "单据信息未传入"),
    BILL_PUSH_BILL_ERROR("1002", "单据信息不合法"),
    BILL_PUSH_BUYER_ERROR("1003", "购方信息不合法"),
    BILL_PUSH_SELLER_ERROR("1004", "销方信息不合法"),
    BILL_PUSH_TAXPAYERID_ERROR("1005", "销方纳税人识别号不能为空"),
    BILL_PUSH_ITEM_ERROR("1006", "单据明细不合法"),
    BILL_PUSH_ITEM_DETAILID_ERROR("1007", "单据明细编号或备注不合法"),
    BILL_PUSH_BUYERRPHONE_ERROR("1008", "收票人手机号不合法"),
    BILL_PUSH_BUYERREMAIL_ERROR("1009", "收票人邮箱不合法"),
    INVOICE_OPEN_EMAIL_OR_PHONE_NEW("1010", "收票人手机号与邮箱不能同时为空"),
    REDUCTIONTAXTYPE_ERROR("1011", "减按征税类型只能为01、02、03、04、05、51、52、53"),
    REDUCTIONTAXTYPE_ERROR2("1012", "减按征税时特定业务类型只能为不动产经营租赁服务(E06)"),
    NON_INV_CODE_NUM("1013", "原发票不可红冲"),
    BILL_WITHDRAW_PROCESS_NULL("1014", "单据正在开票或处理中，请稍后再试"),
    BILL_RISK_CONTROL("1015", "单据被风控拦截"),
    BILL_RISK_UNLOCK_FAIL("1016", "风控记录解锁失败");

    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        // For BILL_RISK_CONTROL the key is "ApiErrCodeEnum_BILL_RISK_CONTROL" in project
        // imc-bdm-common, so renaming a constant changes its key.
        return ResManager.loadKDString(msg, "ApiErrCodeEnum_" + name(), "imc-bdm-common");
    }
}
