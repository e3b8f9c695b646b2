// Stand-in for the platform: an entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String displayName) {
        super(name, displayName);
    }
}
