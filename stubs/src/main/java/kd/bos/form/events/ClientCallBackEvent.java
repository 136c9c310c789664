// Stand-in for the Kingdee Cosmic platform (kd.bos): the page calls back the plug-in after addClientCallBack, in memory, members this app calls only.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private String name;

    public ClientCallBackEvent(Object source) {
        super(source);
    }

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    /** addClientCallBack 时的回调名 */
    public String getName() {
        return name;
    }
}
