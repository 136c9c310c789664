// Stand-in for the Kingdee Cosmic platform (kd.bos): how the push of one source bill went, members this app calls only.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
