/*
 * Names the forms that risk control covers and, for each, maps risk-record field names to that
 * form's field names. The lookup runs from form id to constant.
 */
package kd.imc.bdm.common.constant.table;

import com.google.common.collect.ImmutableMap;

/**
 * 风控范围：适用的单据（表单标识），及风控记录字段 -> 单据字段的对应
 * （bizno 业务编号、bizorg 组织、buyername 购方名称、buyertaxno 购方税号、totalamount 金额）
 */
public enum RiskControlRangeEnum {
    /** 原始单据 */
    SIM_ORIGINAL_BILL("sim_original_bill", "orgid"),
    /** 待开发票 */
    SIM_INVOICE_WAIT("sim_invoice_wait", "orgid"),
    /** 发票 */
    SIM_VAT_INVOICE("sim_vatinvoice", "orgid"),
    /** 红字确认单 */
    SIM_RED_CONFIRM_BILL("sim_red_confirm_bill", "org");

    private final String formId;
    private final ImmutableMap<String, String> recordMap;

    RiskControlRangeEnum(String formId, String orgField) {
        this.formId = formId;
        // All four maps are the same except for bizorg, which reads "org" on the red confirm bill
        // and "orgid" elsewhere. ImmutableMap.of keeps insertion order and rejects duplicate keys.
        this.recordMap = ImmutableMap.of("bizno", "billno", "bizorg", orgField, "buyername", "buyername",
                "buyertaxno", "buyertaxno", "totalamount", "totalamount");
    }

    public ImmutableMap<String, String> getRecordMap() {
        return recordMap;
    }

    /**
     * Returns null for an unknown or null form id.
     */
    public static RiskControlRangeEnum getRiskControlRangeEnumByFormId(String formId) {
        for (RiskControlRangeEnum range : values()) {
            if (range.formId.equals(formId)) {
                return range;
            }
        }
        return null;
    }
}
