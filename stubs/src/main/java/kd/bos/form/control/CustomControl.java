// Stand-in for the Kingdee Cosmic platform (kd.bos): a custom (html) control of a page, keeps the data sent to it, in memory, members this app calls only.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class CustomControl extends Control {
    private final List<Object> data = new ArrayList<>();

    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    public void setData(Object value) {
        data.add(value);
    }

    /** 发给控件的数据，按发送顺序 */
    public List<Object> getData() {
        return data;
    }
}
