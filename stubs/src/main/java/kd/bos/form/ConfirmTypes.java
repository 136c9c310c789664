// Stand-in for the Kingdee Cosmic platform (kd.bos): kind of a confirm box, in memory, members this app calls only.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
