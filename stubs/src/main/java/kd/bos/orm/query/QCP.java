// Stand-in for the Kingdee Cosmic platform (kd.bos): the compare operators of a QFilter, members this app calls only.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
