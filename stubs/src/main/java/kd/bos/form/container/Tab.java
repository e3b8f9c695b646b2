// Stand-in for the platform: a tab control; its pages can be closed and activated.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;

public class Tab extends Container {
    private String activeTab;

    public Tab(String key) {
        super(key);
    }

    public void addTabCloseListener(TabCloseListener listener) {
        addListener(TabCloseListener.class, listener);
    }

    public void activeTab(String tabKey) {
        activeTab = tabKey;
    }

    public String getActiveTab() {
        return activeTab;
    }

    public void closeTabs(List<String> tabKeys) {
        for (TabCloseListener l : getListeners(TabCloseListener.class)) {
            l.tabClose(new TabCloseEvent(this, tabKeys));
        }
    }
}
