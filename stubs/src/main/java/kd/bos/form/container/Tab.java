// Stand-in for the Kingdee Cosmic platform (kd.bos): a tab container, keeps the active tab page, in memory, members this app calls only.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
