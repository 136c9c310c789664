// Stand-in for the Kingdee Cosmic platform (kd.bos): one changed value of a field (row, old and new value), in memory, members this app calls only.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object oldValue;
    private final Object newValue;
    private int rowIndex;

    public ChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ChangeData(int rowIndex, Object oldValue, Object newValue) {
        this(oldValue, newValue);
        this.rowIndex = rowIndex;
    }

    /** the entry row of the changed value (0 for a head field) */
    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
