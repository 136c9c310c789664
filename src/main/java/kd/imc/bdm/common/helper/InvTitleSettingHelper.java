/*
 * Reads an org's invoice-title mapping setting, loading only the two switch fields named by the
 * enum codes plus forcemapping and iscomplete. The enum ties each mapping switch to its field
 * name, so the loaded field list and any read of a switch use the same names.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票方抬头映射设置（bdm_invtitle_setting），每个组织一条
 */
public class InvTitleSettingHelper {

    /**
     * 组织的抬头映射设置，未配置时返回null
     */
    public static DynamicObject getInvTitleSetting(Long orgId) {
        // The filter is on org alone; loadSingle yields null when no row matches.
        return BusinessDataServiceHelper.loadSingle("bdm_invtitle_setting",
                String.join(",", InvTitleMappingEnum.TIT_MAPP_BILL_IMPORT.getCode(),
                        InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode(), "forcemapping", "iscomplete"),
                new QFilter("org", "=", orgId).toArray());
    }

    /**
     * 抬头映射开关：code为设置上的开关字段
     */
    public enum InvTitleMappingEnum {
        /** 单据导入时映射抬头 */
        TIT_MAPP_BILL_IMPORT("titmappbillimport"),
        /** 单据推送时映射抬头 */
        TIT_MAPP_BILL_PUSH("titmappbillpush");

        private final String code;

        InvTitleMappingEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
