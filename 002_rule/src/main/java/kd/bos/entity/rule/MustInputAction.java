/*
 * Base for rule actions that change whether a field is required: it holds the target property key
 * and the dependency field keys, and finds the UI control behind a key. Lookup first asks the view
 * directly; if that fails, it walks the container tree from the root. In that walk, a time or date
 * range editor whose start key matches is returned, and its end key is appended to the caller's
 * list so the caller can copy settings onto the end field. Subclasses implement execute and call
 * getControl and setDependFieldsFireEvtUp.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;

/**
 * 字段设置为必录/非必录
 */
public abstract class MustInputAction extends BRAction {
    /**
     * Key of the field whose required state the action changes; read by subclasses and used as the
     * control lookup key.
     */
    private String propertyName;
    /**
     * Keys of fields the required condition depends on; null when the parameter map has no
     * "dependencyFields" entry.
     */
    private Set<String> dependenyFields;

    public static final String BOS_ENTITY_BUSINESS = "bos-entity-business";

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Set<String> getDependenyFields() {
        return dependenyFields;
    }

    public void setDependenyFields(Set<String> dependenyFields) {
        this.dependenyFields = dependenyFields;
    }

    /**
     * The map keys differ from the field names ("propertyname" lower-case, "dependencyFields"
     * spelled fully); an absent key leaves the field null.
     */
    public void setParameter(Map<String, Object> action) {
        this.propertyName = (String) action.get("propertyname");
        this.dependenyFields = (Set<String>) action.get("dependencyFields");
    }

    /**
     * 查找上下文UI控件,根据是否时间区间控件,需要进行字段同步配置
     *
     * @param formView
     * @param propertyName
     * @param dateRangeField
     * @return
     */
    protected Control getControl(IFormView formView, String propertyName, List<String> dateRangeField) {
        // The tree walk runs only when this direct lookup returns null, so dateRangeField stays
        // empty whenever the view knows the key.
        Control propControl = formView.getControl(propertyName);
        if (propControl != null) {
            return propControl;
        } else {
            Control rootControl = formView.getRootControl();
            if (rootControl instanceof Container) {
                // The visited set is shared across the whole recursive walk so a container
                // reachable twice is scanned once.
                Set<Container> containerSet = new HashSet<>();
                return getMapperControl((Container) rootControl, propertyName, dateRangeField, containerSet);
            }
        }
        return null;
    }

    /**
     * 递归查找上下文,是否包含特定控件
     *
     * @param container
     * @param propertyName
     * @param dateRangeField
     * @param containerSet
     * @return
     */
    protected Control getMapperControl(Container container, String propertyName, List<String> dateRangeField, Set<Container> containerSet) {
        // A container already scanned yields no match, which also ends cycles in the tree.
        if (containerSet.contains(container)) {
            return null;
        }
        containerSet.add(container);
        List<Control> controlList = container.getItems();
        // Depth-first in item order; the first matching control wins and later items are not
        // checked.
        for (int i = 0; i < controlList.size(); i++) {
            Control control = controlList.get(i);
            if (control instanceof TimeRangeEdit) {
                if (propertyName.equals(((TimeRangeEdit) control).getStartDateFieldKey())) {
                    // Only a match on the start key counts, so a key that is a range's end field
                    // is not found here; the end key goes to the caller's list.
                    dateRangeField.add(((TimeRangeEdit) control).getEndDateFieldKey());
                    return control;
                }
            } else if (control instanceof DateRangeEdit) {
                if (propertyName.equals(((DateRangeEdit) control).getStartDateFieldKey())) {
                    dateRangeField.add(((DateRangeEdit) control).getEndDateFieldKey());
                    return control;
                }
            } else if (control instanceof Container) {
                Control returnControl = getMapperControl((Container) control, propertyName, dateRangeField, containerSet);
                if (returnControl != null) {
                    return returnControl;
                }
                // Returns the same null that running off the end of the loop would give when the
                // last item is a container without a match.
                if (i == controlList.size() - 1) {
                    return null;
                }
            } else if (control instanceof FieldEdit) {
                if (propertyName.equals(((FieldEdit) control).getFieldKey())) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * 动态表单：字段值改变，更改前置字段是否向上传递事件的属性
     *
     * @param formView
     */
    protected void setDependFieldsFireEvtUp(IFormView formView) {
        // A null or empty dependency set leaves every control untouched.
        if (getDependenyFields() != null && getDependenyFields().size() != 0) {
            //查找发射链字段的UI控件，是否向上发射事件设置为True
            for (String dependField : getDependenyFields()) {
                // Each lookup gets a fresh end-key list that is thrown away; only FieldEdit
                // results are changed.
                Control control = getControl(formView, dependField, new ArrayList<>());
                if (control instanceof FieldEdit) {
                    ((FieldEdit) control).setFireEvtUp(true);
                }
            }
        }
    }

}
