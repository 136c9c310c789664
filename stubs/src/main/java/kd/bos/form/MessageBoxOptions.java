// Stand-in for the Kingdee Cosmic platform (kd.bos): buttons of a message box, in memory, members this app calls only.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
