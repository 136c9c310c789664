/*
 * Issue statuses with codes "0" to "5" and default Chinese names. Names are localized through
 * ResManager, and the static lookups scan every constant in either direction: code to name, or
 * name to code.
 */
package kd.imc.bdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开票状态
 */
public enum IssueStatusEnum {
    ok("0", "已开票"),
    failed("1", "开票失败"),
    none("2", "未开票"),
    underway("3", "开票中"),
    submit("4", "已提交"),
    timeout("5", "开票超时");

    private final String code;
    private final String name;

    IssueStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Builds the resource id from the constant name, for example "IssueStatusEnum_failed" for
     * failed, and uses the stored name as the default text.
     */
    private String text() {
        return ResManager.loadKDString(name, "IssueStatusEnum_" + name(), "imc-bdm-common");
    }

    /** 状态编码对应的名称，未知编码返回空串 */
    public static String getName(String code) {
        for (IssueStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.text();
            }
        }
        return "";
    }

    /** 状态名称对应的编码，未知名称返回空串 */
    public static String getCode(String name) {
        for (IssueStatusEnum status : values()) {
            if (status.text().equals(name)) {
                return status.code;
            }
        }
        return "";
    }
}
