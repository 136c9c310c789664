// Stand-in for the Kingdee Cosmic platform (kd.bos): who is told when a control is clicked, in memory, members this app calls only.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
