// Stand-in for the Kingdee Cosmic platform (kd.bos): transactions (no-op handles), members this app calls only.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
