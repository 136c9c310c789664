// Stand-in for the Kingdee Cosmic platform (kd.bos): a confirm box has closed, in memory, members this app calls only.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final MessageBoxResult result;
    /** 确认框的回调标识 */
    private String callBackId;

    public MessageBoxClosedEvent(Object source, MessageBoxResult result) {
        super(source);
        this.result = result;
    }

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        this(source, result);
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
