// Stand-in for the platform: a field of an entity, with its kind and must-input settings.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private String type;
    private boolean mustInput;
    private String mustInputCondition;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getMustInputCondition() {
        return mustInputCondition;
    }

    public void setMustInputCondition(String mustInputCondition) {
        this.mustInputCondition = mustInputCondition;
    }

    @Override
    public Object getDefaultValue() {
        if ("checkbox".equals(type)) {
            return Boolean.FALSE;
        }
        return "integer".equals(type) ? Integer.valueOf(0) : null;
    }
}
