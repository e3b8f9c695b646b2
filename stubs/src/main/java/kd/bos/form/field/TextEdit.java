// Stand-in for the platform: a text edit, whose button has click listeners.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public TextEdit(String key) {
        super(key);
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
