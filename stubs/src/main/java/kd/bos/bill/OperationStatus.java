// Stand-in for the Kingdee Cosmic platform (kd.bos): the status a bill form is opened in, in memory, members this app calls only.
package kd.bos.bill;

public enum OperationStatus {
    EDIT, VIEW
}
