// Stand-in for the Kingdee Cosmic platform (kd.bos): a custom event sent by a custom control of the page, in memory, members this app calls only.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String eventName, String eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }

    /** 发出事件的控件 */
    public String getKey() {
        return getSource() instanceof kd.bos.form.control.Control ? ((kd.bos.form.control.Control) getSource()).getKey() : null;
    }
}
