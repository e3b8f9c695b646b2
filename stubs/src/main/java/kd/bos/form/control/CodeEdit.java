// Stand-in for the platform: a code editor with its text, selection and hint listeners.
package kd.bos.form.control;

import kd.bos.form.field.events.CodeEditListener;

public class CodeEdit extends Control {
    private String text;
    private String selectionText;

    public CodeEdit(String key) {
        super(key);
    }

    public void addCustomHintsListerner(CodeEditListener listener) {
        addListener(CodeEditListener.class, listener);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSelectionText() {
        return selectionText;
    }

    public void setSelectionText(String selectionText) {
        this.selectionText = selectionText;
    }
}
