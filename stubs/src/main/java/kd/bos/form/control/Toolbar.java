// Stand-in for the platform: a toolbar; its item clicks go to the item click listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(ItemClickListener.class, listener);
    }

    public void itemClick(String itemKey) {
        for (ItemClickListener l : getListeners(ItemClickListener.class)) {
            l.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
