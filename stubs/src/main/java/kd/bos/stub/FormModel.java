// Stand-in for the platform: the data model of an open form: header, entry and sub-entry rows, current rows and rules.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.rule.FormRuleExecuteContext;

public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final RuleContainer<FormRuleExecuteContext> ruleContainer;
    private final IDefValueProvider defValueProvider = (model, org, change) -> {
        String source = org.getOrgRelation().get(0).getOrg().getNumber();
        DynamicObject row = change.getDataEntity();
        return row != null && row.containsProperty(source) ? row.get(source) : model.getValue(source);
    };

    public FormModel(FormView view, MainEntityType type, DynamicObject data, RuleContainer<FormRuleExecuteContext> rules) {
        this.view = view;
        this.type = type;
        this.data = data;
        this.ruleContainer = rules;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.getAllFields().get(name);
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    public Object getValue(String name, int row) {
        return getValue(name, row, -1);
    }

    public Object getValue(String name, int row, int parentRow) {
        // "entry.field" reads a field of the entry's row.
        int dot = name.indexOf('.');
        IDataEntityType entry = dot < 0 ? null : entryType(name.substring(0, dot));
        DynamicObject obj = rowOf(entry != null ? entry : getProperty(name).getParent(), row, parentRow);
        return obj == null ? null : obj.get(entry != null ? name.substring(dot + 1) : name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    public void setValue(String name, Object value, int row) {
        setValue(name, value, row, -1);
    }

    public void setValue(String name, Object value, int row, int parentRow) {
        IDataEntityProperty prop = getProperty(name);
        DynamicObject obj = rowOf(prop.getParent(), row, parentRow);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = OrmStore.load(((BasedataProp) prop).getBaseEntityId(), value);
        }
        value = value instanceof CharSequence ? value.toString() : value;
        Object old = obj.get(name);
        obj.set(name, value);
        if (!Objects.equals(old, value)) {
            obj.getDataEntityState().setBizChanged(true);
            int index = obj == data ? 0 : obj.getParent().getDynamicObjectCollection(obj.getDataEntityType().getName()).indexOf(obj);
            view.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(index, obj, old, value)}));
            ruleContainer.raise(name, rows -> new FormRuleExecuteContext(view, java.util.Arrays.asList(rows),
                RaiseEventType.FieldChanged), new RowDataEntity(index, obj));
        }
    }

    // Each rule runs once with Initialized when the data is created or loaded.
    void raiseInitialized() {
        ruleContainer.raiseAll(field -> rowsOf(getProperty(field).getParent()).toArray(new RowDataEntity[0]),
            rows -> new FormRuleExecuteContext(view, java.util.Arrays.asList(rows), RaiseEventType.Initialized));
    }

    // All rows of the header, an entry or a sub-entry, each with its index in its collection.
    private List<RowDataEntity> rowsOf(IDataEntityType owner) {
        List<RowDataEntity> rows = new ArrayList<>();
        if (!(owner instanceof EntryType)) {
            rows.add(new RowDataEntity(0, data));
            return rows;
        }
        for (RowDataEntity parent : rowsOf(owner.getParent())) {
            DynamicObjectCollection entry = parent.getDataEntity().getDynamicObjectCollection(owner.getName());
            for (int i = 0; i < entry.size(); i++) {
                rows.add(new RowDataEntity(i, entry.get(i)));
            }
        }
        return rows;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    public Object getService(Class<?> serviceClass) {
        if (serviceClass == RuleContainer.class) {
            return ruleContainer;
        }
        return serviceClass == IDefValueProvider.class ? defValueProvider : null;
    }

    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        return row;
    }

    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, row);
        return row;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        currentRows.remove(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityType entry = entryType(entryKey);
        DynamicObject owner = entry == null ? data : rowOf(entry.getParent(), -1, -1);
        return owner == null ? null : owner.getDynamicObjectCollection(entryKey);
    }

    private IDataEntityType entryType(String entryKey) {
        for (IDataEntityProperty p : type.getAllFields().values()) {
            if (p.getParent().getName().equals(entryKey)) {
                return p.getParent();
            }
        }
        return null;
    }

    // The object that holds a field of the given type: the header, an entry row or a sub-entry row;
    // a negative row means the entry's current row.
    private DynamicObject rowOf(IDataEntityType owner, int row, int parentRow) {
        if (!(owner instanceof EntryType)) {
            return data;
        }
        DynamicObject parent = rowOf(owner.getParent(), parentRow, -1);
        DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(owner.getName());
        int index = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
        return rows == null || index < 0 || index >= rows.size() ? null : rows.get(index);
    }
}
