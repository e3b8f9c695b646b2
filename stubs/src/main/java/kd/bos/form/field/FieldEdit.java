// Stand-in for the platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;
    private boolean fireEvtUp;

    public FieldEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return getKey();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isFireEvtUp() {
        return fireEvtUp;
    }

    public void setFireEvtUp(boolean fireEvtUp) {
        this.fireEvtUp = fireEvtUp;
    }
}
