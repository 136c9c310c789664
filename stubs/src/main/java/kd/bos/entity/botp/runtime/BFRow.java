// Stand-in for the Kingdee Cosmic platform (kd.bos): one conversion link: a target row (id) made from a source row (sId), members this app calls only.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
