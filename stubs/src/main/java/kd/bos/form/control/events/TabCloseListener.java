// Stand-in for the platform: a listener of closed tabs.
package kd.bos.form.control.events;

public interface TabCloseListener {
    void tabClose(TabCloseEvent evt);
}
