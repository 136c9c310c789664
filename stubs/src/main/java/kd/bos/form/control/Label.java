// Stand-in for the Kingdee Cosmic platform (kd.bos): a label of a page, keeps its text, in memory, members this app calls only.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {
    private String text;

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
