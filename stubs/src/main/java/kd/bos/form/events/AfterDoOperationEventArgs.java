// Stand-in for the Kingdee Cosmic platform (kd.bos): an operation (save, submit ...) has run, in memory, members this app calls only.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }
}
