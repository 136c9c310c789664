// Stand-in for the Kingdee Cosmic platform (kd.bos): the rows of a query (as DynamicObjects), members this app calls only.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements AutoCloseable {
    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    /** host: the rows */
    public DynamicObjectCollection rows() {
        return rows;
    }

    @Override
    public void close() {
    }
}
