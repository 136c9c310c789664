// Stand-in for the Kingdee Cosmic platform (kd.bos): a combo (drop-down) field, its items and default value, in memory, members this app calls only.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems;
    /** 元数据中的默认值（新建数据时带出），没有为 null */
    private final String defValue;

    public ComboProp(String name, List<ValueMapItem> comboItems, String defValue) {
        super(name, "combo", null);
        this.comboItems = comboItems;
        this.defValue = defValue;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** host: the default value of the field */
    public String getDefValue() {
        return defValue;
    }
}
