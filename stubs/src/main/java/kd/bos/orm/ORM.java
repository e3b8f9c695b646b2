// Stand-in for the platform: the ORM entry point.
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.OrmStore;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * The fields argument is ignored here, unlike the platform.
     */
    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = OrmStore.query(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
