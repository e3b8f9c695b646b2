// Stand-in for the platform: a property that holds the rows of an entry.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(DynamicObjectType itemType) {
        this.itemType = itemType;
        init(itemType.getName(), itemType.getDisplayName() == null ? null : itemType.getDisplayName().toString(), null, 0,
            false);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
