// Stand-in for the platform: closed tabs.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class TabCloseEvent extends EventObject {
    private final List<String> tabKeys;

    public TabCloseEvent(Object source, List<String> tabKeys) {
        super(source);
        this.tabKeys = tabKeys;
    }

    public List<String> getTabKeys() {
        return tabKeys;
    }
}
