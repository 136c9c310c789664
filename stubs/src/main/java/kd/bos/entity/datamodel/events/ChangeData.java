// Stand-in for the Kingdee Cosmic platform (kd.bos): one changed value of a field (row, old and new value), in memory, members this app calls only.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object oldValue;
    private final Object newValue;
    /** 分录字段所在行，表头字段为 -1 */
    private int rowIndex = -1;

    public ChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ChangeData(int rowIndex, Object oldValue, Object newValue) {
        this(oldValue, newValue);
        this.rowIndex = rowIndex;
    }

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
