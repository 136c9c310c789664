// Stand-in for the Kingdee Cosmic platform (kd.bos): a text field (also multi-language text), in memory, members this app calls only.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    private final int maxLenth;

    public TextProp(String name, String type, int maxLenth) {
        super(name, type, null);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
