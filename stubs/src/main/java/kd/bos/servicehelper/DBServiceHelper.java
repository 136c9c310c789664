// Stand-in for the Kingdee Cosmic platform (kd.bos): database services: global ids from a counter, members this app calls only.
package kd.bos.servicehelper;

import kd.bos.host.DataStore;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.nextId();
    }
}
