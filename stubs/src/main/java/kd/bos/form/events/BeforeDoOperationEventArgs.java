// Stand-in for the Kingdee Cosmic platform (kd.bos): an operation (save, submit ...) is about to run, in memory, members this app calls only.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    /** 插件取消了操作 */
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
