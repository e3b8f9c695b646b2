// Stand-in for the platform: a basedata edit; its F7 offers the base entity's rows that the listeners' filters allow.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.OrmStore;

public class BasedataEdit extends FieldEdit {
    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }

    /**
     * Unlike the platform's F7, which opens a list to pick from, this stub returns all matching
     * rows.
     */
    public List<DynamicObject> openF7() {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent();
        for (BeforeF7SelectListener l : getListeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(evt);
        }
        String entity = ((BasedataProp) getView().getModel().getProperty(getFieldKey())).getBaseEntityId();
        return OrmStore.query(entity, evt.getCustomQFilters().toArray(new QFilter[0]), null);
    }
}
