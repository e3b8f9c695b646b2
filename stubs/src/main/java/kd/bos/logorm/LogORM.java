// Stand-in for the platform: the log ORM over the same store.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.OrmStore;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int top, int start) {
        List<DynamicObject> rows = OrmStore.query(entity, filters, null);
        DynamicObjectCollection result = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        // The fields argument is ignored here and whole stored objects come back, where the
        // platform returns only the listed fields.
        result.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + top, rows.size())));
        return result;
    }
}
