// Stand-in for the platform: the host that opens forms from their metadata, raises their events and runs operations.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;

public final class FormHost {
    static {
        McServer.start();
    }

    private FormHost() {
    }

    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        return open(parameter, null);
    }

    // Opens the list of an entity: a ListView with its grid billlistap and the list plug-ins of the entity's metadata.
    public static ListView openList(String entityId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityId);
        ListView view = new ListView(parameter);
        ((FormView) view).root.getItems().add(add(view, new BillList("billlistap")));
        return (ListView) build(view, FormMetadata.get(entityId), "listPlugins", null);
    }

    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (!FormMetadata.exists(parameter.getFormId())) {
            FormView view = new FormView(parameter, parent);
            SessionManager.getCurrent().register(view);
            return view;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        return build(new FormView(parameter, parent), FormMetadata.get(parameter.getFormId()), "plugins", pk);
    }

    private static FormView build(FormView view, FormMetadata meta, String pluginKey, Object pk) {
        for (Object c : meta.getArray("controls")) {
            view.root.getItems().add(createControl(view, (JSONObject) c));
        }
        for (IDataEntityProperty p : meta.getEntityType().getAllFields().values()) {
            if (p instanceof FieldProp && !view.controls.containsKey(p.getName()) && !inRange(view, p.getName())) {
                String type = ((FieldProp) p).getType();
                FieldEdit edit = "combo".equals(type) ? new ComboEdit(p.getName())
                    : p instanceof BasedataProp ? new BasedataEdit(p.getName())
                    : type.endsWith("text") ? new TextEdit(p.getName()) : new FieldEdit(p.getName());
                add(view, edit);
                view.root.getItems().add(edit);
            }
            if (p.getParent() instanceof EntryType && !view.controls.containsKey(p.getParent().getName())) {
                view.root.getItems().add(add(view, new EntryGrid(p.getParent().getName())));
            }
        }
        // Each edit, plain or range, starts with its property's must-input flag.
        Map<String, IDataEntityProperty> fields = meta.getEntityType().getAllFields();
        for (Control c : view.controls.values()) {
            String field = c instanceof DateRangeEdit ? ((DateRangeEdit) c).getStartDateFieldKey()
                : c instanceof FieldEdit ? ((FieldEdit) c).getFieldKey() : null;
            if (fields.get(field) instanceof FieldProp) {
                ((FieldEdit) c).setMustInput(((FieldProp) fields.get(field)).isMustInput());
            }
        }
        for (Object cls : meta.getArray(pluginKey)) {
            view.plugins.add(createPlugin((String) cls, view));
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs();
        view.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.cancelMessage = pre.getCancelMessage();
            return view;
        }
        // The platform calls each plug-in's initialize before registerListener; this host skips
        // that event.
        view.fire(p -> p.registerListener(view.event()));
        DynamicObject data = pk == null ? null : OrmStore.load(meta.getEntityType().getName(), pk);
        if (data == null) {
            BizDataEventArgs args = new BizDataEventArgs();
            view.fire(p -> p.createNewData(args));
            data = args.getDataEntity() == null ? new DynamicObject(meta.getEntityType()) : args.getDataEntity();
        }
        view.model = new FormModel(view, meta.getEntityType(), data, new RuleContainer<>(meta.getArray("rules")));
        if (pk == null) {
            view.fire(p -> p.afterCreateNewData(view.event()));
        }
        view.model.raiseInitialized();
        view.fire(p -> p.beforeBindData(view.event()));
        view.fire(p -> p.afterBindData(view.event()));
        SessionManager.getCurrent().register(view);
        return view;
    }

    // A field that a date or time range edit shows has no edit of its own.
    private static boolean inRange(FormView view, String field) {
        for (Control c : view.controls.values()) {
            if (c instanceof DateRangeEdit && (field.equals(((DateRangeEdit) c).getStartDateFieldKey())
                || field.equals(((DateRangeEdit) c).getEndDateFieldKey()))) {
                return true;
            }
        }
        return false;
    }

    static IFormPlugin createPlugin(String className, FormView view) {
        try {
            IFormPlugin plugin = (IFormPlugin) TypesContainer.createInstance(className);
            plugin.setView(view);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Control add(FormView view, Control control) {
        control.setView(view);
        view.controls.put(control.getKey(), control);
        return control;
    }

    private static Control createControl(FormView view, JSONObject c) {
        String key = c.getString("key");
        if (c.getString("type") == null && view.controls.containsKey(key)) {
            return view.controls.get(key);
        }
        Control control;
        switch (String.valueOf(c.getString("type"))) {
            case "container": control = new Container(key); break;
            case "tab": control = new Tab(key); break;
            case "toolbar": control = new Toolbar(key); break;
            case "button": control = new Button(key); break;
            case "codeedit": control = new CodeEdit(key); break;
            case "html": control = new Html(key); break;
            case "timeline": control = new Timeline(key); break;
            case "transfer": control = new TransferContainer(key); break;
            case "billlist": control = new BillList(key); break;
            case "entrygrid": control = new EntryGrid(key); break;
            case "textedit": control = new TextEdit(key); break;
            case "combo": control = new ComboEdit(key); break;
            case "daterange": control = new DateRangeEdit(key, c.getString("start"), c.getString("end")); break;
            case "timerange": control = new TimeRangeEdit(key, c.getString("start"), c.getString("end")); break;
            default: control = new Control(key);
        }
        add(view, control);
        if (control instanceof Container) {
            for (Object item : c.getJSONArray("items") == null ? new JSONArray() : c.getJSONArray("items")) {
                ((Container) control).getItems().add(createControl(view, (JSONObject) item));
            }
        }
        return control;
    }

    // The view's operation: beforeDoOperation, then the operation itself, then afterDoOperation.
    static boolean invokeOperation(FormView view, String operateKey) {
        JSONObject meta = FormMetadata.get(view.getFormShowParameter().getFormId()).getOperation(operateKey);
        String type = meta == null || meta.getString("type") == null ? operateKey : meta.getString("type");
        AbstractOperate operate = "save".equals(type) ? new Save(operateKey, type)
            : "newentry".equals(type) ? new NewEntry(operateKey, type)
            : "donothing".equals(type) ? new Donothing(operateKey, type) : new FormOperate(operateKey, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        // Only save and submit reach the operation service here, and newentry and deleteentry
        // change the model; any other type, such as delete or audit, raises just the two events,
        // where the platform runs the operation itself.
        if ("save".equals(type) || "submit".equals(type)) {
            String error = executeOperate(view.getFormShowParameter().getFormId(), operateKey,
                view.model.getDataEntity());
            if (error != null) {
                view.showErrorNotification(error);
                return false;
            }
        } else if ("newentry".equals(type)) {
            view.model.createNewEntryRow(meta.getString("entry"));
        } else if ("deleteentry".equals(type)) {
            EntryGrid grid = view.getControl(meta.getString("entry"));
            int[] rows = grid.getSelectRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                view.model.deleteEntryRow(meta.getString("entry"), rows[i]);
            }
        }
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate)));
        return true;
    }

    // Runs a save or submit of the form's data entities: the operation's plug-ins, then the store.
    // Returns the message of a KDBizException that fails it, or null.
    public static String executeOperate(String formId, String operateKey, DynamicObject... dataEntities) {
        JSONObject meta = FormMetadata.get(formId).getOperation(operateKey);
        String type = meta == null ? operateKey : meta.getString("type");
        boolean save = "save".equals(type) || "submit".equals(type);
        for (DynamicObject d : dataEntities) {
            // A save gives new data entities their primary keys before the plug-ins run.
            if (save && (d.getPkValue() == null || "0".equals(d.getPkValue().toString()))) {
                d.set("id", DB.genGlobalLongId());
            }
        }
        try {
            // Each operation plug-in gets only onPreparePropertys and beginOperationTransaction
            // here; the platform also raises onAddValidators, beforeExecuteOperationTransaction,
            // endOperationTransaction and afterExecuteOperationTransaction.
            for (Object cls : meta == null || !meta.containsKey("plugins") ? new JSONArray() : meta.getJSONArray("plugins")) {
                AbstractOperationServicePlugIn plugin =
                    (AbstractOperationServicePlugIn) TypesContainer.createInstance((String) cls);
                plugin.setOperateMeta(new HashMap<>(meta));
                plugin.onPreparePropertys(new PreparePropertysEventArgs());
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, dataEntities));
            }
        } catch (KDBizException e) {
            return e.getMessage();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (save) {
            OrmStore.save(dataEntities);
        }
        return null;
    }
}
