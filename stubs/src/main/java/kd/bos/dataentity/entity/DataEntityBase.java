// Stand-in for the Kingdee Cosmic platform (kd.bos): the base of data entities (primary key access), in memory, members this app calls only.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
