// Stand-in for the Kingdee Cosmic platform (kd.bos): a hyperlink field (of a row) was clicked, in memory, members this app calls only.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
