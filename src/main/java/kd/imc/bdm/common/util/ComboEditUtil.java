/*
 * Makes sure a combo field holds one of its options. When the value is missing or not among the
 * options, the first option is used.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 下拉框默认值
 */
public class ComboEditUtil {

    private ComboEditUtil() {
    }

    /**
     * 字段值为空或不在下拉选项中时，取第一个选项
     */
    public static void setComboEditDefault(AbstractFormPlugin plugin, String key) {
        ComboEdit comboEdit = plugin.getView().getControl(key);
        List<String> values = new ArrayList<>();
        // Options set on the control at runtime take priority. The options defined on the field's
        // property are read only when the control has none.
        if (comboEdit.getComboItems() != null) {
            for (ComboItem item : comboEdit.getComboItems()) {
                values.add(item.getValue());
            }
        } else {
            for (ValueMapItem item : ((ComboProp) comboEdit.getProperty()).getComboItems()) {
                values.add(item.getValue());
            }
        }
        Object value = plugin.getView().getModel().getValue(key);
        // When there are no options at all, nothing is set. The value is compared by its string
        // form.
        if (!values.isEmpty() && (value == null || !values.contains(value.toString()))) {
            plugin.getView().getModel().setValue(key, values.get(0));
        }
    }
}
