// Stand-in for the Kingdee Cosmic platform (kd.bos): the editor of a combo field, keeps the items set to it, in memory, members this app calls only.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
