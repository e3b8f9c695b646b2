// Stand-in for the platform: a control of a view, with its listeners by kind.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private IFormView view;
    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    protected void addListener(Class<?> kind, Object listener) {
        listeners.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
    }

    public <T> List<T> getListeners(Class<T> kind) {
        List<T> result = new ArrayList<>();
        listeners.getOrDefault(kind, new ArrayList<>()).forEach(l -> result.add(kind.cast(l)));
        return result;
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }

    public void click() {
        for (ClickListener l : getListeners(ClickListener.class)) {
            l.click(new EventObject(this));
        }
    }
}
