// Stand-in for the Kingdee Cosmic platform (kd.bos): a form is about to open, in memory, members this app calls only.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }
}
