// Stand-in for the Kingdee Cosmic platform (kd.bos): the page calls back the plug-in after addClientCallBack, in memory.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
