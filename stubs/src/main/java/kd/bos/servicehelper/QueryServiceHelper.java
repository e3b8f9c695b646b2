// Stand-in for the platform: queries the ORM store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.OrmStore;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !OrmStore.query(entity, filters, null).isEmpty();
    }

    /**
     * Here the stored object itself comes back, not the platform's new row of just the listed
     * fields.
     */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = OrmStore.query(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : OrmStore.query(entity, filters, orderBy)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : fields.split(",")) {
                row.put(field.trim().toLowerCase(), obj.get(field.trim()));
            }
            rows.add(row);
        }
        return new ListDataSet(rows);
    }
}
