/*
 * Loads a tax classification code record with all properties, either by code text or by primary
 * key. Blank input or id 0 returns null without querying.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 税收分类编码（er_taxclasscode）查询：19 位合并编码按 mergecode 查，否则按编码 number 查
 */
public class TaxClassCodeCheckHelper {

    private static final String TAX_CLASS_CODE = "er_taxclasscode";

    private static final int MERGE_CODE_LENGTH = 19;

    private TaxClassCodeCheckHelper() {
    }

    /** 按税收分类编码查询，不存在时为 null */
    public static DynamicObject geTaxCode(Object code) {
        if (code == null || code.toString().trim().isEmpty()) {
            return null;
        }
        String value = code.toString().trim();
        // The trimmed length decides the field. A 19-character value is looked up in mergecode and
        // an 11-character one in number; anything of 19 or more goes to mergecode.
        String field = value.length() >= MERGE_CODE_LENGTH ? "mergecode" : "number";
        return BusinessDataServiceHelper.loadSingle(TAX_CLASS_CODE, PropertieUtil.getAllPropertiesSplitByComma(TAX_CLASS_CODE),
                new QFilter(field, "=", value).toArray());
    }

    /** 按主键查询，不存在时为 null */
    public static DynamicObject geTaxCodeById(long id) {
        if (id == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(TAX_CLASS_CODE, PropertieUtil.getAllPropertiesSplitByComma(TAX_CLASS_CODE),
                new QFilter("id", "=", id).toArray());
    }
}
