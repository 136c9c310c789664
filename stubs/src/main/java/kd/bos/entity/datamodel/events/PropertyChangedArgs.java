// Stand-in for the Kingdee Cosmic platform (kd.bos): a field's value was changed on the form, in memory, members this app calls only.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(ChangeData[] changeSet) {
        this.changeSet = changeSet;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
