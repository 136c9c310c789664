// Stand-in for the Kingdee Cosmic platform (kd.bos): one item of a combo editor, in memory, members this app calls only.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private String value;
    private String imageKey;
    private LocaleString caption;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
