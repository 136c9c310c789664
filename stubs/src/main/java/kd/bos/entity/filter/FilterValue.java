// Stand-in for the Kingdee Cosmic platform (kd.bos): one value of a filter row (read from the filter's JSON), members this app calls only.
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
