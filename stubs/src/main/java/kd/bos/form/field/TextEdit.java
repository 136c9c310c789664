// Stand-in for the Kingdee Cosmic platform (kd.bos): the editor of a text field, in memory, members this app calls only.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class TextEdit extends FieldEdit {
    public TextEdit(String key, IFormView view) {
        super(key, view);
    }
}
