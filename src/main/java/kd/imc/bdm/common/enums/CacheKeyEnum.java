/*
 * Each constant pairs a config type with a config key, and together they identify one setting.
 * Several constants share a type: three use sim_invoice, five use employee_depart and two use
 * bdm_merge_bill. The type alone is therefore not enough to find a value.
 */
package kd.imc.bdm.common.enums;

/**
 * 发票云参数配置项（bdm_imc_config）：配置类型 + 配置键
 */
public enum CacheKeyEnum {
    /** 卷票是否生成PDF */
    VOLUME_INVOICE_CREATE_PDF("sim_invoice", "volume_invoice_create_pdf"),
    /** 红字确认单是否更新明细 */
    UPDATE_REDCONFIRM_BILL_ITEM("sim_red_confirm_bill", "update_redconfirm_bill_item"),
    /** 单据转发票的明细字段映射 */
    SIM_BILL_2_INV_ITEMS_MAPPING("sim_bill_2_inv", "items_mapping"),
    /** 红冲匹配单是否发送邮件短信 */
    MATCH_RED_INV_SEND_MSG("sim_invoice", "match_red_inv_send_msg"),
    /** 购方红字信息的发票取系统来源 */
    INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO("sim_invoice", "systemsource_from_buyer_red_info"),
    /** 员工部门外部库：驱动 */
    EMPLOYEE_DEPART_DRIVER("employee_depart", "driver"),
    /** 员工部门外部库：连接地址 */
    EMPLOYEE_DEPART_LINK("employee_depart", "link"),
    /** 员工部门外部库：用户 */
    EMPLOYEE_DEPART_USER("employee_depart", "user"),
    /** 员工部门外部库：密码 */
    EMPLOYEE_DEPART_PWD("employee_depart", "pwd"),
    /** 员工部门外部库：视图 */
    EMPLOYEE_DEPART_VIEW("employee_depart", "view"),
    /** 账单中心红冲回写 */
    BILL_CENTER_RED_BACK("sim_bill_center", "red_back"),
    /** 合并单据的表头字段 */
    BDM_MERGE_BILL_HEAD_FIELD("bdm_merge_bill", "head_field"),
    /** 合并单据的明细字段 */
    BDM_MERGE_BILL_DETAIL_FIELD("bdm_merge_bill", "detail_field"),
    /** 批量下载的文件数上限 */
    BDM_DOWNLOAD_LIMIT_FILE_NUM("bdm_download", "limit_file_num");

    /**
     * Both parts are needed. For example, EMPLOYEE_DEPART_LINK and EMPLOYEE_DEPART_USER share
     * "employee_depart" and differ only by key.
     */
    private final String configType;
    private final String configKey;

    CacheKeyEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
