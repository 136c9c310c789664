// Stand-in for the Kingdee Cosmic platform (kd.bos): files uploaded through a control (their temp-file urls), in memory, members this app calls only.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** the temp-file urls (TempFileCache) of the uploaded files */
    public Object[] getUrls() {
        return urls;
    }
}
