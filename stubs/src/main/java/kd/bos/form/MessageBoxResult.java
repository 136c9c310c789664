// Stand-in for the Kingdee Cosmic platform (kd.bos): the button a message box was closed with, in memory, members this app calls only.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
