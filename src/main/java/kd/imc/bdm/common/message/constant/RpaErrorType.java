/*
 * Maps RPA invoicing error codes to clearer user prompts. Callers test a code with containError
 * and fetch the localized prompt with getMessageByCode.
 */
package kd.imc.bdm.common.message.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * RPA开票的错误码及更易理解的提示
 */
public enum RpaErrorType {
    NOT_LOGIN("rpa1001", "数电账号未登录或登录已失效，请重新登录后再开票"),
    NEED_AUTH("rpa1002", "数电账号需要进行身份认证，请完成认证后再开票");

    private final String code;
    private final String message;

    RpaErrorType(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Scans the constants in order. A null code returns false, because equals is called on each
     * constant's own code.
     */
    public static boolean containError(String code) {
        for (RpaErrorType type : values()) {
            if (type.code.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an unknown code, so check containError first or test the result.
     */
    public static String getMessageByCode(String code) {
        for (RpaErrorType type : values()) {
            if (type.code.equals(code)) {
                return ResManager.loadKDString(type.message, "RpaErrorType_" + type.name(), "imc-bdm-common");
            }
        }
        return null;
    }
}
