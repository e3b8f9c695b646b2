// Stand-in for the platform: the view of an open form: its controls and plug-ins, the user's actions, and what it shows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final FormView parentView;
    final Map<String, Control> controls = new LinkedHashMap<>();
    final Container root;
    final List<IFormPlugin> plugins = new ArrayList<>();
    FormModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<String> clientActions = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private String confirmMessage;
    private Object returnData;
    private boolean closed;
    String cancelMessage;

    public FormView(FormShowParameter parameter, FormView parentView) {
        this.parameter = parameter;
        this.parentView = parentView;
        this.root = new Container(parameter.getFormId());
        root.setView(this);
    }

    // --- what the plug-ins call

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public Control getRootControl() {
        return root;
    }

    public IDataModel getModel() {
        return model;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }

            public String getBigObject(String key) {
                return pageCache.get(key);
            }

            public void putBigObject(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    public void showTipNotification(String msg) {
        notifications.add("tip: " + msg);
    }

    public void showErrorNotification(String msg) {
        notifications.add("error: " + msg);
    }

    public void showSuccessNotification(String msg) {
        notifications.add("success: " + msg);
    }

    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(FormHost.open(parameter, this));
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public void close() {
        closed = true;
        SessionManager.getCurrent().unregister(this);
        if (parentView != null && parameter.getCloseCallBack() != null) {
            parentView.request().current(parameter.getCloseCallBack().getPlugin()).closedCallBack(
                new ClosedCallBackEvent(parameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    public Object getService(Class<?> serviceClass) {
        if (serviceClass == FormViewPluginProxy.class) {
            return new FormViewPluginProxy(plugins);
        }
        return serviceClass == IClientViewProxy.class ? new IClientViewProxy() {
            public void addAction(String action, Object param) {
                clientActions.add(action + " " + com.alibaba.fastjson.JSON.toJSONString(param));
            }

            public void invokeControlMethod(String key, String method, Object... args) {
                clientActions.add(key + "." + method + " " + com.alibaba.fastjson.JSON.toJSONString(args));
            }
        } : null;
    }

    public IFormView getParentView() {
        return parentView;
    }

    /**
     * The body is empty in this stub, unlike the platform, where this call sends the given view's
     * pending updates to the client.
     */
    public void sendFormAction(IFormView view) {
    }

    /**
     * The message box options and confirm types are ignored in this stub: nothing is shown, and
     * only the message and listener are kept until answerConfirm is called. The platform, by
     * contrast, shows a confirmation box to the user.
     */
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirmMessage = msg;
        pendingConfirm = listener;
    }

    public void invokeOperation(String operateKey) {
        FormHost.invokeOperation(this, operateKey);
    }

    // --- the user's actions; a view whose opening was cancelled never shows and takes none

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        if (shows()) {
            request().model.setValue(key, value, row, parentRow);
        }
    }

    public void click(String key) {
        request().controls.get(key).click();
    }

    public void itemClick(String toolbarKey, String itemKey) {
        ((Toolbar) request().controls.get(toolbarKey)).itemClick(itemKey);
    }

    public void selectRows(String entryKey, int... rows) {
        Control grid = controls.get(entryKey);
        if (!shows()) {
            return;
        }
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).setSelectRows(rows);
        }
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    public void typeCode(String key, String text, String selection) {
        CodeEdit edit = getControl(key);
        edit.setText(text);
        edit.setSelectionText(selection);
    }

    public void closeTabs(String tabKey, String... tabKeys) {
        ((Tab) request().controls.get(tabKey)).closeTabs(Arrays.asList(tabKeys));
    }

    public void clickTimelineOption(String key, String optionKey) {
        ((Timeline) request().controls.get(key)).optionClick(optionKey);
    }

    public boolean runOperation(String operateKey) {
        return shows() && FormHost.invokeOperation(request(), operateKey);
    }

    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (shows()) {
            request().current(listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
        }
    }

    public void closeWith(Object returnData) {
        if (shows()) {
            this.returnData = returnData;
            close();
        }
    }

    protected boolean shows() {
        return cancelMessage == null;
    }

    // --- what the view shows

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public FormView getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<String> getClientActions() {
        return clientActions;
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    // Each request of the user gets new plug-in instances, as on the platform; they register
    // their listeners anew. A view that did not open (no model) keeps its plug-ins.
    FormView request() {
        if (model != null) {
            List<IFormPlugin> fresh = new ArrayList<>();
            plugins.forEach(p -> fresh.add(FormHost.createPlugin(p.getClass().getName(), this)));
            plugins.clear();
            plugins.addAll(fresh);
            controls.values().forEach(Control::clearListeners);
            fire(p -> p.registerListener(event()));
        }
        return this;
    }

    private IFormPlugin current(IFormPlugin plugin) {
        for (IFormPlugin p : plugins) {
            if (p.getClass() == plugin.getClass()) {
                return p;
            }
        }
        return plugin;
    }

    void propertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    EventObject event() {
        return new EventObject(this);
    }

    @Override
    public String toString() {
        return parameter.toString();
    }
}
