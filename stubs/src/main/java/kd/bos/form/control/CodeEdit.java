// Stand-in for the platform: a code editor with its text, selection and hint listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.CodeEditListener;

public class CodeEdit extends Control {
    private final List<CodeEditListener> listeners = new ArrayList<>();
    private String text;
    private String selectionText;

    public CodeEdit(String key) {
        super(key);
    }

    public void addCustomHintsListerner(CodeEditListener listener) {
        listeners.add(listener);
    }

    public List<CodeEditListener> getCustomHintsListeners() {
        return listeners;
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
