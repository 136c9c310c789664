// Stand-in for the Kingdee Cosmic platform (kd.bos): turns a data set into DynamicObjects, members this app calls only.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        return ds.rows();
    }
}
