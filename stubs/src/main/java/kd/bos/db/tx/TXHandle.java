// Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction handle (no-op: the in-memory store has no transactions), members this app calls only.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    /** nothing to undo: the in-memory store keeps what was saved */
    public void markRollback() {
    }

    /**
     * This is empty here; the platform's handle commits on close unless markRollback was called.
     */
    @Override
    public void close() {
    }
}
