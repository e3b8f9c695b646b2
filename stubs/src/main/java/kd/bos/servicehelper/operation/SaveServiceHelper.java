// Stand-in for the platform: saves business data into the ORM store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.OrmStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(IDataEntityType type, DynamicObject[] objs) {
        OrmStore.save(objs);
        return objs;
    }
}
