// Stand-in for the Kingdee Cosmic platform (kd.bos): a bill row in a conversion link (bill id and entry row id), members this app calls only.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
