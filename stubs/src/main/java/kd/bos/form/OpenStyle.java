// Stand-in for the Kingdee Cosmic platform (kd.bos): how a form is opened, in memory, members this app calls only.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
