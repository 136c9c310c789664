// Stand-in for the Kingdee Cosmic platform (kd.bos): the ORM's data-set queries, run on the in-memory store, members this app calls only.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int from, int length) {
        return new DataSet(Query.query(entityName, selectFields, filters, orderBy, from, length));
    }
}
