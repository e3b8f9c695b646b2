// Stand-in for the platform: the rows of an entry; it knows its row type and owner.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final DynamicObject owner;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject owner) {
        this.type = type;
        this.owner = owner;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(owner);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.setParent(owner);
        super.add(index, row);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
