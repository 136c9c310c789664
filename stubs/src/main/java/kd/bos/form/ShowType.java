// Stand-in for the Kingdee Cosmic platform (kd.bos): how a form is opened, in memory, members this app calls only.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
