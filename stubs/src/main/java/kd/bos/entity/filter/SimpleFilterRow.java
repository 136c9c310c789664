// Stand-in for the Kingdee Cosmic platform (kd.bos): one row of a filter condition (read from the filter's JSON), members this app calls only.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private List<FilterValue> value = new ArrayList<>();

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
