// Stand-in for the platform: one changed value: row, row entity, old and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    // The index of the row's parent row in its entry, or -1 when the parent is no entry row.
    public int getParentRowIndex() {
        DynamicObject parent = dataEntity == null ? null : dataEntity.getParent();
        DynamicObject owner = parent == null ? null : parent.getParent();
        if (owner == null) {
            return -1;
        }
        return owner.getDynamicObjectCollection(parent.getDataEntityType().getName()).indexOf(parent);
    }

    public Object getNewValue() {
        return newValue;
    }
}
