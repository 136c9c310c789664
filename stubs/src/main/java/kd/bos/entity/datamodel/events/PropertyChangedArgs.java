// Stand-in for the Kingdee Cosmic platform (kd.bos): a field's value was changed on the form, in memory, members this app calls only.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private final ChangeData[] changeSet;
    /** 值改变的字段 */
    private IDataEntityProperty property;

    public PropertyChangedArgs(ChangeData[] changeSet) {
        this.changeSet = changeSet;
    }

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        this(changeSet);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
