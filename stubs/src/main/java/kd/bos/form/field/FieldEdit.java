// Stand-in for the Kingdee Cosmic platform (kd.bos): the editor of a field, keeps its caption, in memory, members this app calls only.
package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** 字段的属性：表头或分录上同名的字段 */
    public IDataEntityProperty getProperty() {
        DynamicObject data = getModel().getDataEntity();
        return find(data.getDataEntityType(), getKey());
    }

    private static IDataEntityProperty find(DynamicObjectType type, String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty entry : type.getProperties()) {
            DynamicObjectType rowType = ((DynamicProperty) entry).getItemType();
            if (rowType != null && (p = find(rowType, key)) != null) {
                return p;
            }
        }
        return null;
    }
}
