// Stand-in for the platform: loads business data from the ORM store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.OrmStore;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /**
     * The fields argument is ignored here; the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return OrmStore.query(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : OrmStore.query(entity, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return OrmStore.load(entity, pk);
    }
}
