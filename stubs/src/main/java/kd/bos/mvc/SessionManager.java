// Stand-in for the platform: the open views by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void unregister(IFormView view) {
        views.remove(view.getPageId());
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }
}
