// Stand-in for the Kingdee Cosmic platform (kd.bos): base class of a list plug-in, in memory, members this app calls only.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(kd.bos.form.events.SetFilterEvent e) {
    }
}
