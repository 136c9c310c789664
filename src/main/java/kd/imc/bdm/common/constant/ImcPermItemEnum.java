/*
 * Binds each invoice-related action, such as red reversal, resending, export, download, printing,
 * voiding, editing and deleting, to its permission item id. getPermId returns that id exactly as
 * stored, in lower case with underscores.
 */
package kd.imc.bdm.common.constant;

/**
 * 权限项
 */
public enum ImcPermItemEnum {
    /** 红冲 */
    SIM_RED("sim_red"),
    /** 重新发送 */
    BTN_RE_SEND("btn_re_send"),
    /** 引出 */
    SIM_BDM_DERIVE("sim_bdm_derive"),
    /** 下载 */
    BTN_DOWNLOAD("btn_download"),
    /** 发票打印 */
    INVOICE_PRINT("invoice_print"),
    /** 清单打印 */
    PRINT_LIST("print_list"),
    /** 作废 */
    INV_ABOLISH("inv_abolish"),
    /** 修改 */
    ITEM_EDIT("item_edit"),
    /** 删除 */
    ITEM_DELETE("item_delete");

    private final String permId;

    ImcPermItemEnum(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
