// Stand-in for the platform: a text edit, whose button has click listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private final List<ClickListener> buttonClickListeners = new ArrayList<>();

    public TextEdit(String key) {
        super(key);
    }

    public void addButtonClickListener(ClickListener listener) {
        buttonClickListeners.add(listener);
    }

    @Override
    public void click() {
        super.click();
        for (ClickListener l : buttonClickListeners) {
            l.click(new EventObject(this));
        }
    }
}
